/*
 * Summarises one price derivation run as six non-negative counts plus five sets of recipe or item
 * ids flagged along the way. The constructor rejects any negative count and snapshots every set
 * into an unmodifiable copy that keeps the caller's iteration order. derivedItemCount works the
 * number of recipe-derived items out from two of the counts.
 */
package dev.valnerio.pricing.recipe.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record PriceDerivationReport(int anchorCount, int recipeCount, int evaluatedRecipeCount,
                                    int contributingRecipeCount, int exactResolvedItemCount, int publishedItemCount,
                                    Set<ResourceLocation> unresolvedRecipeIds,
                                    Set<ResourceLocation> cyclicCandidateRecipeIds,
                                    Set<ResourceLocation> anchorUndercutRecipeIds,
                                    Set<ResourceLocation> belowMinimumItemIds,
                                    Set<ResourceLocation> aboveMaximumItemIds) {
    public PriceDerivationReport {
        if (anchorCount < 0 || recipeCount < 0 || evaluatedRecipeCount < 0 || contributingRecipeCount < 0
                || exactResolvedItemCount < 0 || publishedItemCount < 0) {
            throw new IllegalArgumentException("Derivation report counts cannot be negative");
        }
        // Copying through LinkedHashSet keeps the caller's order, and later changes to the
        // caller's set do not show here; a null set fails inside the LinkedHashSet constructor.
        unresolvedRecipeIds = immutableSet(unresolvedRecipeIds);
        cyclicCandidateRecipeIds = immutableSet(cyclicCandidateRecipeIds);
        anchorUndercutRecipeIds = immutableSet(anchorUndercutRecipeIds);
        belowMinimumItemIds = immutableSet(belowMinimumItemIds);
        aboveMaximumItemIds = immutableSet(aboveMaximumItemIds);
    }

    /**
     * Anchored items count among the exact resolved items, so subtracting them leaves the derived
     * ones: 12 resolved with 5 anchors gives 7. The constructor does not check one count against
     * the other.
     */
    public int derivedItemCount() {
        return exactResolvedItemCount - anchorCount;
    }

    private static <T> Set<T> immutableSet(Set<T> source) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(source));
    }
}
