// Stand-in of net.minecraft.world.entity.player.Inventory for the mod's build and run; not the game's code.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armor (feet to head), 40 offhand. */
public class Inventory implements net.minecraft.world.Container {
    public static final int SLOT_OFFHAND = 40;

    public final List<ItemStack> f_35974_ = emptyList(36);
    public final List<ItemStack> f_35975_ = emptyList(4);
    public final List<ItemStack> f_35976_ = emptyList(1);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
        return Arrays.asList(items);
    }

    /** Which list and index an inventory slot number lands in. */
    private List<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        if (slot == 40) return f_35976_;
        return null;
    }

    private static int indexFor(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : 0;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override public int m_6643_() { return 41; }

    @Override public boolean m_7983_() {
        for (int i = 0; i < 41; i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        List<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexFor(slot));
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexFor(slot), stack);
    }

    @Override public ItemStack m_7407_(int slot, int count) {
        List<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.f_41583_;
        ItemStack stack = list.get(indexFor(slot));
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int taken = Math.min(count, stack.m_41613_());
        ItemStack result = stack.m_255036_(taken);
        stack.m_41774_(taken);
        if (stack.m_41619_()) list.set(indexFor(slot), ItemStack.f_41583_);
        return result;
    }

    @Override public ItemStack m_8016_(int slot) {
        List<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.f_41583_;
        ItemStack stack = list.get(indexFor(slot));
        list.set(indexFor(slot), ItemStack.f_41583_);
        return stack;
    }

    @Override public void m_6596_() { timesChanged++; }

    @Override public void m_6211_() {
        for (int i = 0; i < 41; i++) m_6836_(i, ItemStack.f_41583_);
    }

    private boolean stacksWith(ItemStack held, ItemStack stack) {
        return !held.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41741_() > 1
            && held.m_41613_() < held.m_41741_() && held.m_41613_() < m_6893_();
    }

    /** getSlotWithRemainingSpace: selected slot, offhand, then the 36 main slots. */
    public int m_36050_(ItemStack stack) {
        if (stacksWith(m_8020_(f_35977_), stack)) return f_35977_;
        if (stacksWith(m_8020_(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < 36; i++) if (stacksWith(f_35974_.get(i), stack)) return i;
        return -1;
    }

    /** getFreeSlot */
    public int m_36062_() {
        for (int i = 0; i < 36; i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** add: puts as much of the stack as fits, shrinking it; true if anything went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = m_36050_(stack);
            if (slot >= 0) {
                ItemStack held = m_8020_(slot);
                int move = Math.min(stack.m_41613_(), Math.min(held.m_41741_(), m_6893_()) - held.m_41613_());
                held.m_41769_(move);
                stack.m_41774_(move);
                continue;
            }
            slot = m_36062_();
            if (slot < 0) break;
            int move = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            m_6836_(slot, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        // The game's add also handles a creative player: it empties the stack and returns true
        // even when nothing fit. This stub gives no player that case, so a full inventory returns
        // false and leaves the stack as it was.
        boolean added = stack.m_41613_() < before;
        if (added) m_6596_();
        return added;
    }

    /** placeItemBackInInventory: what does not fit is dropped at the player's feet. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** tick: each stack's inventoryTick, as the game runs it every tick. */
    public void m_36068_() {
        // The game passes selected as true for any slot whose index within its own list equals the
        // selected number, so an armor or offhand stack can count as selected. Here only the
        // hotbar slot with that number ever gets true.
        for (int i = 0; i < 41; i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_())
                stack.m_41666_(f_35978_.m_9236_(), f_35978_, i < 36 ? i : indexFor(i), i == f_35977_);
        }
    }

    /** save: every non-empty slot as a compound with its Slot byte (armor from 100, offhand 150). */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < 41; i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            int saved = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            tag.m_128344_("Slot", (byte) saved);
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    /** load */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int saved = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (saved < 36) m_6836_(saved, stack);
            else if (saved >= 100 && saved < 104) m_6836_(36 + saved - 100, stack);
            else if (saved == 150) m_6836_(SLOT_OFFHAND, stack);
        }
    }
}
