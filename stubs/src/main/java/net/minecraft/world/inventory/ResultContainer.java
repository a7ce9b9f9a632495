// Stand-in of net.minecraft.world.inventory.ResultContainer for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/** The one-slot output of a crafting grid, remembering the recipe that made it. */
public class ResultContainer implements net.minecraft.world.Container {
    private ItemStack result = ItemStack.f_41583_;
    private Recipe<?> recipeUsed;

    @Override public int m_6643_() { return 1; }
    @Override public boolean m_7983_() { return result.m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return slot == 0 ? result : ItemStack.f_41583_; }

    /** removeItem: a result is always taken whole. */
    @Override public ItemStack m_7407_(int slot, int count) { return m_8016_(slot); }

    @Override public ItemStack m_8016_(int slot) {
        if (slot != 0) return ItemStack.f_41583_;
        ItemStack taken = result;
        result = ItemStack.f_41583_;
        return taken;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { if (slot == 0) result = stack; }
    @Override public void m_6596_() { }
    @Override public void m_6211_() { result = ItemStack.f_41583_; }

    /** setRecipeUsed */
    public void m_6029_(Recipe<?> recipe) { recipeUsed = recipe; }

    /** setRecipeUsed(level, player, recipe): records the recipe; every recipe is allowed here (no limited crafting). */
    public boolean m_40135_(Level level, ServerPlayer player, Recipe<?> recipe) {
        m_6029_(recipe);
        return true;
    }
}
