/*
 * Builds one ModRecipeRegistry and lets TechnologyRecipeAdapters, MagicRecipeAdapters and
 * OtherRecipeAdapters register into it, in that order.
 */
package dev.valnerio.pricing.recipe.compat;

public final class BundledModRecipeAdapters {
    private BundledModRecipeAdapters() {}

    public static ModRecipeRegistry create() {
        ModRecipeRegistry registry = new ModRecipeRegistry();
        TechnologyRecipeAdapters.register(registry);
        MagicRecipeAdapters.register(registry);
        OtherRecipeAdapters.register(registry);
        return registry;
    }
}
