/*
 * Describes one recipe as producing a positive amount of one output item from a non-empty, ordered
 * list of ingredient slots, tagged with its recipe id and kind. The constructor rejects nulls, a
 * non-positive output amount and an empty ingredient list. The processingCost flag defaults to
 * true through the shorter constructor.
 */
package dev.valnerio.pricing.recipe.core;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/// A normalized one-output relation. The processing cost is included by default; callers opt out explicitly.
public record ValueRecipe(ResourceLocation recipeId, RecipeKind kind, ResourceLocation outputId, int outputAmount,
                          List<RecipeIngredient> ingredients, boolean processingCost) {
    public ValueRecipe(ResourceLocation recipeId, RecipeKind kind, ResourceLocation outputId, int outputAmount,
                       List<RecipeIngredient> ingredients) {
        // Leaving out the flag means the processing cost is included.
        this(recipeId, kind, outputId, outputAmount, ingredients, true);
    }

    public ValueRecipe {
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(outputId, "outputId");
        Objects.requireNonNull(ingredients, "ingredients");
        if (outputAmount <= 0) throw new IllegalArgumentException("Recipe output amount must be positive");
        if (ingredients.isEmpty()) throw new IllegalArgumentException("Free recipes are not valid value relations");
        // Ingredient order is kept as supplied, and any null slot fails with a named message;
        // Stream.toList returns an unmodifiable list.
        ingredients = ingredients.stream().map(ingredient -> Objects.requireNonNull(ingredient, "ingredient")).toList();
    }
}
