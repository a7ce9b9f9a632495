/*
 * Collects recipe adapters, each tying a mod id and a recipe class name to a decoder, plus extra
 * sources that scan a whole recipe manager for a mod. Registration order is kept, and the getters
 * return unmodifiable copies, so callers cannot change the stored lists.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public final class ModRecipeRegistry {
    private final List<Adapter> adapters = new ArrayList<>();
    private final List<Extra> extras = new ArrayList<>();

    /**
     * Class names must be unique across all mods. A second registration of the same name throws
     * IllegalArgumentException even under a different mod id.
     */
    public void register(String modId, String recipeClass, Decoder decoder) {
        if (adapters.stream().anyMatch(entry -> entry.recipeClass().equals(recipeClass)))
            throw new IllegalArgumentException("Duplicate recipe contract " + recipeClass);
        adapters.add(new Adapter(modId, recipeClass, decoder));
    }

    /**
     * Extras are not checked for duplicates, so registering the same source twice makes it run
     * twice per scan.
     */
    public void extra(String modId, ExtraSource source) {
        extras.add(new Extra(modId, source));
    }

    public List<Adapter> adapters() {
        return List.copyOf(adapters);
    }

    public List<Extra> extras() {
        return List.copyOf(extras);
    }

    @FunctionalInterface
    public interface Decoder {
        void decode(Object recipe, ProcessingRecipe builder, RegistryAccess access);
    }

    @FunctionalInterface
    public interface ExtraSource {
        void scan(RecipeManager recipes, RegistryAccess access, List<ValueRecipe> result,
                Map<ResourceLocation, RecipeSkipReason> skipped);
    }

    public record Adapter(String modId, String recipeClass, Decoder decoder) {
    }

    public record Extra(String modId, ExtraSource source) {
    }
}
