// Stand-in of net.minecraft.world.inventory.ResultSlot for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** The crafting output: taking it uses up one of each grid ingredient and leaves the recipe's remainders. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean m_5857_(ItemStack stack) { return false; }

    @Override public ItemStack m_6201_(int amount) {
        if (m_6657_()) removeCount += Math.min(amount, m_7993_().m_41613_());
        return super.m_6201_(amount);
    }

    @Override protected void m_7169_(ItemStack stack, int amount) {
        removeCount += amount;
        m_5845_(stack);
    }

    @Override protected void m_6405_(int amount) { removeCount += amount; }

    /**
     * Unlike the game, taking a result here neither fires Forge's crafting event nor unlocks the
     * used recipe for the player; only onCraftedBy runs.
     */
    @Override protected void m_5845_(ItemStack stack) {
        if (removeCount > 0) stack.m_41678_(player.m_9236_(), player, removeCount);
        removeCount = 0;
    }

    @Override public void m_142406_(Player player, ItemStack stack) {
        m_5845_(stack);
        Level level = player.m_9236_();
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, craftSlots, level);
        List<ItemStack> remaining = recipe.isPresent() ? recipe.get().m_7457_(craftSlots) : null;
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            ItemStack inGrid = craftSlots.m_8020_(i);
            ItemStack remainder = remaining == null ? ItemStack.f_41583_ : remaining.get(i);
            if (!inGrid.m_41619_()) {
                craftSlots.m_7407_(i, 1);
                inGrid = craftSlots.m_8020_(i);
            }
            if (remainder.m_41619_()) continue;
            if (inGrid.m_41619_()) craftSlots.m_6836_(i, remainder);
            else if (ItemStack.m_150942_(inGrid, remainder)) {
                remainder.m_41769_(inGrid.m_41613_());
                craftSlots.m_6836_(i, remainder);
            } else if (!player.m_150109_().m_36054_(remainder)) player.m_36176_(remainder, false);
        }
    }
}
