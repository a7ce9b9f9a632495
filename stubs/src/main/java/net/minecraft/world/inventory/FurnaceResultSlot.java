// Stand-in of net.minecraft.world.inventory.FurnaceResultSlot for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A furnace output: nothing can be put in; taking from it counts as smelting. */
public class FurnaceResultSlot extends Slot {
    private final Player player;
    private int removeCount;

    public FurnaceResultSlot(Player player, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
    }

    @Override public boolean m_5857_(ItemStack stack) { return false; }

    @Override public ItemStack m_6201_(int amount) {
        if (m_6657_()) removeCount += Math.min(amount, m_7993_().m_41613_());
        return super.m_6201_(amount);
    }

    @Override public void m_142406_(Player player, ItemStack stack) {
        m_5845_(stack);
        super.m_142406_(player, stack);
    }

    @Override protected void m_7169_(ItemStack stack, int amount) {
        removeCount += amount;
        m_5845_(stack);
    }

    /**
     * Unlike the game, no furnace experience is paid out here; only the crafted hook runs.
     */
    @Override protected void m_5845_(ItemStack stack) {
        if (removeCount > 0) stack.m_41678_(player.m_9236_(), player, removeCount);
        removeCount = 0;
    }
}
