// Stand-in of net.minecraft.world.item.crafting.CraftingRecipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<net.minecraft.world.inventory.CraftingContainer> {
    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}
