// Stand-in of net.minecraft.world.inventory.TransientCraftingContainer for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid that tells its menu whenever a cell changes. */
public class TransientCraftingContainer implements CraftingContainer {
    private final List<ItemStack> items;
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.menu = menu;
        this.width = width;
        this.height = height;
        this.items = new ArrayList<>(width * height);
        for (int i = 0; i < width * height; i++) items.add(ItemStack.f_41583_);
    }

    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
    @Override public int m_6643_() { return items.size(); }

    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        // A negative index gives empty here, where the game's grid throws.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (!stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int taken = Math.min(count, stack.m_41613_());
        ItemStack result = stack.m_255036_(taken);
        stack.m_41774_(taken);
        if (stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        menu.m_6199_(this);
        return result;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        menu.m_6199_(this);
    }

    @Override public void m_6596_() {
    }

    @Override public void m_6211_() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
    }
}
