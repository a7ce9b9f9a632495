// Stand-in of mezz.jei.api.constants.RecipeTypes for the mod's build and run; not the game's code.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {
    public static final RecipeType<CraftingRecipe> CRAFTING = RecipeType.create("minecraft", "crafting", CraftingRecipe.class);
    public static final RecipeType<SmeltingRecipe> SMELTING = RecipeType.create("minecraft", "furnace", SmeltingRecipe.class);
    public static final RecipeType<IJeiFuelingRecipe> FUELING = RecipeType.create("minecraft", "fuel", IJeiFuelingRecipe.class);

    private RecipeTypes() {
    }
}
