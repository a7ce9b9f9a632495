// Stand-in of net.minecraft.world.SimpleContainer for the mod's build and run; not the game's code.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return size; }

    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int taken = Math.min(count, stack.m_41613_());
        ItemStack result = stack.m_255036_(taken);
        stack.m_41774_(taken);
        if (stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return result;
    }

    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        items.set(slot, stack);
        m_6596_();
    }

    @Override public void m_6596_() {
    }

    @Override public void m_6211_() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.f_41583_);
        m_6596_();
    }
}
