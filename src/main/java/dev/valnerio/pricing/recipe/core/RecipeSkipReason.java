/*
 * Lists the reasons a scan can record for a skipped recipe; RecipeScanReport counts skips per
 * constant.
 */
package dev.valnerio.pricing.recipe.core;

/// Why a recipe was skipped during scanning.
public enum RecipeSkipReason {
    OUT_OF_SCOPE_RECIPE, OUT_OF_SCOPE_ITEM, UNSUPPORTED_TYPE, UNSUPPORTED_INGREDIENT, SPECIAL_OR_DYNAMIC, EMPTY_OUTPUT,
    STATEFUL_OUTPUT, EMPTY_INGREDIENTS, EMPTY_INGREDIENT_CHOICES, STATEFUL_INGREDIENT, DYNAMIC_REMAINDER, STATEFUL_REMAINDER,
    INVALID_AMOUNT, VARIANT_LIMIT_EXCEEDED, READ_FAILURE
}
