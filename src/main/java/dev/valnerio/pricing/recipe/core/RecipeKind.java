package dev.valnerio.pricing.recipe.core;

/// The kinds of source a normalized value recipe can come from.
public enum RecipeKind {
    /**
     * This constant and the next name other sources; the constants from CRAFTING on name game
     * recipe types.
     */
    ITEM_PROCESSING,
    FLUID_CONTAINER,
    CRAFTING,
    SMELTING,
    BLASTING,
    SMOKING,
    CAMPFIRE_COOKING,
    STONECUTTING,
    SMITHING_TRANSFORM,
    VANILLA_SPECIAL
}
