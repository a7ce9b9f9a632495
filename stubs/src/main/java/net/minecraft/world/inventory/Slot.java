// Stand-in of net.minecraft.world.inventory.Slot for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container f_40218_;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** onQuickCraft(new, old): reports how many the quick move took. */
    public void m_40234_(ItemStack moved, ItemStack original) {
        int taken = original.m_41613_() - moved.m_41613_();
        if (taken > 0) m_7169_(original, taken);
    }

    /** onQuickCraft(stack, amount) */
    protected void m_7169_(ItemStack stack, int amount) {
    }

    /** onSwapCraft */
    protected void m_6405_(int amount) {
    }

    /** checkTakeAchievements */
    protected void m_5845_(ItemStack stack) {
    }

    /** onTake */
    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) { return true; }

    /** getItem */
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }

    /** hasItem */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    /** setByPlayer */
    public void m_269060_(ItemStack stack) { m_5852_(stack); }

    /** set */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setChanged */
    public void m_6654_() { f_40218_.m_6596_(); }

    /** getMaxStackSize */
    public int m_6641_() { return f_40218_.m_6893_(); }

    /** getMaxStackSize(stack) */
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }

    /** remove */
    public ItemStack m_6201_(int amount) { return f_40218_.m_7407_(slot, amount); }

    /** mayPickup */
    public boolean m_8010_(Player player) { return true; }

    /** isActive */
    public boolean m_6659_() { return true; }

    /** getContainerSlot */
    public int m_150661_() { return slot; }

    /** tryRemove */
    public Optional<ItemStack> m_150641_(int count, int decrement, Player player) {
        if (!m_8010_(player)) return Optional.empty();
        if (!m_150651_(player) && decrement < m_7993_().m_41613_()) return Optional.empty();
        ItemStack removed = m_6201_(Math.min(count, decrement));
        if (removed.m_41619_()) return Optional.empty();
        if (m_7993_().m_41619_()) m_269060_(ItemStack.f_41583_);
        return Optional.of(removed);
    }

    /** safeTake */
    public ItemStack m_150647_(int count, int decrement, Player player) {
        Optional<ItemStack> removed = m_150641_(count, decrement, player);
        removed.ifPresent(stack -> m_142406_(player, stack));
        return removed.orElse(ItemStack.f_41583_);
    }

    /** safeInsert(stack, increment): moves what fits from the stack into the slot; returns the rest. */
    public ItemStack m_150656_(ItemStack stack, int increment) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack held = m_7993_();
        int move = Math.min(Math.min(increment, stack.m_41613_()), m_5866_(stack) - held.m_41613_());
        if (move <= 0) return stack;
        if (held.m_41619_()) {
            m_269060_(stack.m_255036_(move));
            stack.m_41774_(move);
        } else if (ItemStack.m_150942_(held, stack)) {
            stack.m_41774_(move);
            held.m_41769_(move);
            m_269060_(held);
        }
        return stack;
    }

    /** allowModification */
    public boolean m_150651_(Player player) { return m_8010_(player) && m_5857_(m_7993_()); }
}
