package dev.valnerio.pricing.recipe.core;

/// The kinds of source a normalized value recipe can come from.
public enum RecipeKind {
    /**
     * Constants from this one on appear to name game recipe types; the first two name other
     * sources.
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
