/*
 * Runs registered recipe adapters over the recipe manager and gathers the resulting value recipes
 * together with a report of what was skipped. scan keeps only adapters and extras whose mod id
 * passes the installed test. It matches each recipe to an adapter by walking its class hierarchy
 * through find and decodes it into a fresh ProcessingRecipe. Each extra source then adds recipes
 * and skip entries to the same collections. Errors are caught per recipe or per extra, so one
 * failure does not abort the scan.
 */
package dev.valnerio.pricing.recipe.compat;

import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSkipException;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class ModProcessingRecipeSource implements RecipeSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ModRecipeRegistry registry;
    private final Predicate<String> installed;

    public ModProcessingRecipeSource(ModRecipeRegistry registry) {
        // Without a mod list, every id reads as not installed, so scan accepts nothing but still
        // returns a report.
        this(registry, id -> ModList.get() != null && ModList.get().isLoaded(id));
    }

    public ModProcessingRecipeSource(ModRecipeRegistry registry, Predicate<String> installed) {
        this.registry = registry;
        this.installed = installed;
    }

    @Override
    public RecipeScan scan(RecipeManager recipes, RegistryAccess registries) {
        var active = registry.adapters().stream()
                .filter(entry -> installed.test(entry.modId()))
                .toList();
        var accepted = new ArrayList<ValueRecipe>();
        var skipped = new LinkedHashMap<ResourceLocation, RecipeSkipReason>();
        // Sorting by id string keeps the accepted order and the skip map's insertion order stable
        // between runs.
        for (Recipe<?> recipe : recipes.m_44051_().stream()
                .sorted(Comparator.comparing(value -> value.m_6423_().toString()))
                .toList()) {
            var adapter = find(recipe.getClass(), active);
            if (adapter == null)
                continue;
            try {
                var process = new ProcessingRecipe(recipe.m_6423_());
                adapter.decoder().decode(recipe, process, registries);
                // A fresh builder per recipe means a decode that throws leaves no partial output
                // in accepted.
                accepted.addAll(process.finish());
            }
            catch (RecipeSkipException refusal) {
                skipped.put(recipe.m_6423_(), refusal.reason());
            }
            catch (RuntimeException | LinkageError exception) {
                skipped.put(recipe.m_6423_(), RecipeSkipReason.READ_FAILURE);
                LOGGER.warn("Cannot extract Valnerio recipe {} with {}: {}",
                        recipe.m_6423_(), adapter.recipeClass(), exception.toString());
            }
        }
        for (var extra : registry.extras()) {
            if (!installed.test(extra.modId()))
                continue;
            var collected = new ArrayList<ValueRecipe>();
            try {
                // Extras write into the shared skipped map, so an id they skip replaces any
                // earlier reason for that id while keeping its original position. Their results go
                // into a local list that is added only if the source finishes without throwing.
                extra.source().scan(recipes, registries, collected, skipped);
                accepted.addAll(collected);
            }
            catch (RuntimeException | LinkageError exception) {
                // A failed extra is recorded once under a synthetic id in its mod namespace. Skip
                // entries it wrote before failing stay in the map.
                skipped.put(new ResourceLocation(extra.modId(), "valnerio_external_recipes"),
                        RecipeSkipReason.READ_FAILURE);
                LOGGER.warn("Cannot read optional Valnerio recipe registry {}: {}",
                        extra.modId(), exception.toString());
            }
        }
        var counts = new EnumMap<RecipeSkipReason, Integer>(RecipeSkipReason.class);
        skipped.values().forEach(reason -> counts.merge(reason, 1, Integer::sum));
        // The total adds accepted value recipes to skipped ids, so a recipe that expands into four
        // value recipes counts four times. counts tallies the skipped ids per reason.
        return new RecipeScan(accepted, new RecipeScanReport(
                accepted.size() + skipped.size(), accepted.size(), counts, skipped));
    }

    // Walks the class hierarchy and its interfaces for the first registered recipe class
    private static ModRecipeRegistry.Adapter find(Class<?> type, List<ModRecipeRegistry.Adapter> adapters) {
        // At each level, the class itself is checked against the adapters in registration order,
        // then its interfaces depth-first, before moving to the superclass. An interface declared
        // on a subclass therefore wins over a registered superclass.
        for (var cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            var name = cursor.getName();
            for (var adapter : adapters)
                if (adapter.recipeClass().equals(name))
                    return adapter;
            for (var contract : cursor.getInterfaces()) {
                var adapter = find(contract, adapters);
                if (adapter != null)
                    return adapter;
            }
        }
        return null;
    }
}
