// Stand-in of net.minecraft.world.item.crafting.Recipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends net.minecraft.world.Container> {
    /** matches */
    boolean m_5818_(C container, Level level);

    /** assemble: a fresh result stack for these inputs */
    ItemStack m_5874_(C container, RegistryAccess registries);

    /** canCraftInDimensions */
    boolean m_8004_(int width, int height);

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registries);

    /** getRemainingItems: per slot, what the ingredient leaves behind (a milk bucket leaves a bucket). */
    default List<ItemStack> m_7457_(C container) {
        List<ItemStack> remaining = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            remaining.add(stack.hasCraftingRemainingItem() ? stack.getCraftingRemainingItem() : ItemStack.f_41583_);
        }
        return remaining;
    }

    /** getIngredients */
    default List<Ingredient> m_7527_() {
        return new ArrayList<>();
    }

    /** isSpecial: made by code rather than listed ingredients */
    default boolean m_5598_() {
        return false;
    }

    /** getId */
    ResourceLocation m_6423_();

    /** getSerializer */
    RecipeSerializer<?> m_7707_();

    /** getType */
    RecipeType<?> m_6671_();
}
