/*
 * Summarises one recipe scan as total and accepted counts, per-reason skip counts and the reason
 * recorded for each skipped recipe id, with both maps copied into unmodifiable snapshots.
 */
package dev.valnerio.pricing.recipe.core;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record RecipeScanReport(int totalRecipes, int acceptedRecipes,
                               Map<RecipeSkipReason, Integer> skippedCounts,
                               Map<ResourceLocation, RecipeSkipReason> skippedRecipes) {
    public RecipeScanReport {
        // Accepted may not exceed total, so the skipped count below is never negative.
        if (totalRecipes < 0 || acceptedRecipes < 0 || acceptedRecipes > totalRecipes) {
            throw new IllegalArgumentException("Invalid recipe scan counts");
        }
        // EnumMap iterates in RecipeSkipReason declaration order whatever the source map's order,
        // and rejects null keys.
        var counts = new EnumMap<RecipeSkipReason, Integer>(RecipeSkipReason.class);
        counts.putAll(skippedCounts);
        skippedCounts = Collections.unmodifiableMap(counts);
        skippedRecipes = Collections.unmodifiableMap(new LinkedHashMap<>(skippedRecipes));
    }

    /**
     * Derived from the two totals rather than the maps: 120 scanned with 100 accepted gives 20.
     */
    public int skippedRecipesCount() {
        return totalRecipes - acceptedRecipes;
    }
}
