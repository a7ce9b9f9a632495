package dev.valnerio.pricing.recipe.core;

import java.util.List;
import java.util.Objects;

/// The recipes accepted by a scan together with its report.
public record RecipeScan(List<ValueRecipe> recipes, RecipeScanReport report) {
    /**
     * List.copyOf detaches the list and rejects null recipes.
     */
    public RecipeScan {
        Objects.requireNonNull(recipes, "recipes");
        Objects.requireNonNull(report, "report");
        recipes = List.copyOf(recipes);
    }
}
