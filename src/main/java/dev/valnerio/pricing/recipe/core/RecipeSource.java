package dev.valnerio.pricing.recipe.core;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

/// Reads normalized value recipes from the game's recipe manager and registries.
@FunctionalInterface
public interface RecipeSource {
    /**
     * Returns accepted recipes along with counts and reasons for the recipes that were skipped.
     */
    RecipeScan scan(RecipeManager recipes, RegistryAccess registries);
}
