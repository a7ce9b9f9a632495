// Stand-in of net.minecraftforge.common.crafting.IShapedRecipe for the mod's build and run; not the game's code.
package net.minecraftforge.common.crafting;

public interface IShapedRecipe<T extends net.minecraft.world.Container> extends net.minecraft.world.item.crafting.Recipe<T> {
    int getRecipeWidth();

    int getRecipeHeight();
}
