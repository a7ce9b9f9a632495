/*
 * Builds one combined set of value recipes from an ordered list of recipe sources, records which
 * source recipes were skipped and why, then solves prices from fixed anchor values. calculate
 * scans every source in list order, rejects duplicate relation ids, drops skip entries whose
 * recipe still produced a relation, and counts the remaining skips by reason for the report.
 * Anchors are fixed by id and, for ids found in the built-in registry, also by their item-state
 * resource, minus anything excluded. When reference values are configured, a second solve adds
 * fallback relations chosen from the first result's traces.
 */
package dev.valnerio.pricing;

import dev.valnerio.pricing.recipe.compat.BundledItemRecipeContracts;
import dev.valnerio.pricing.recipe.compat.BundledModRecipeAdapters;
import dev.valnerio.pricing.recipe.compat.FluidContainerRecipeSource;
import dev.valnerio.pricing.recipe.compat.GraphResource;
import dev.valnerio.pricing.recipe.compat.ModProcessingRecipeSource;
import dev.valnerio.pricing.recipe.compat.ReferenceModValues;
import dev.valnerio.pricing.recipe.core.RecipePriceResult;
import dev.valnerio.pricing.recipe.core.RecipePriceSolver;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.pricing.recipe.generic.DeclaredItemRecipeSource;
import dev.valnerio.pricing.recipe.standard.StandardRecipeSource;
import dev.valnerio.pricing.recipe.vanilla.VanillaDynamicRecipeRelations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

public final class PricingService {
    /**
     * Shared instance with five default sources plus reference values; list order is the scan
     * order, so for the same recipe id a later source's skip reason replaces an earlier one.
     */
    public static final PricingService INSTANCE = new PricingService(List.of(new StandardRecipeSource(),
        new VanillaDynamicRecipeRelations(), new DeclaredItemRecipeSource(BundledItemRecipeContracts::active),
        new ModProcessingRecipeSource(BundledModRecipeAdapters.create()), new FluidContainerRecipeSource()),
        new ReferenceModValues());

    private final List<RecipeSource> sources;
    private final ReferenceModValues referenceValues;

    /**
     * With no reference values, calculate never runs the fallback solve.
     */
    public PricingService(final List<RecipeSource> sources) {
        this(sources, null);
    }

    public PricingService(final List<RecipeSource> sources, final ReferenceModValues referenceValues) {
        // Copied so later changes to the caller's list do not alter which sources are scanned.
        this.sources = List.copyOf(sources);
        this.referenceValues = referenceValues;
    }

    /**
     * Same as the five-argument form with a processing cost of zero percent.
     */
    public Calculation calculate(final RecipeManager recipes, final RegistryAccess registries,
        final Map<ResourceLocation, Long> anchors, final Set<ResourceLocation> excluded) {
        return this.calculate(recipes, registries, anchors, excluded, 0);
    }

    public Calculation calculate(final RecipeManager recipes, final RegistryAccess registries,
        final Map<ResourceLocation, Long> anchors, final Set<ResourceLocation> excluded, final int processingCostPercent) {
        // The range is 0 to 100 inclusive and is checked before any source is scanned.
        if (processingCostPercent < 0 || processingCostPercent > 100) {
            throw new IllegalArgumentException("Processing cost must be between 0 and 100 percent");
        }

        final Map<ResourceLocation, ValueRecipe> relations = new LinkedHashMap<>();
        final Map<ResourceLocation, RecipeSkipReason> skipped = new LinkedHashMap<>();
        for (final RecipeSource source : this.sources) {
            final RecipeScan scan = source.scan(recipes, registries);
            skipped.putAll(scan.report().skippedRecipes());
            for (final ValueRecipe relation : scan.recipes())
                if (relations.putIfAbsent(relation.recipeId(), relation) != null)
                    throw new IllegalArgumentException("Duplicate pricing relation: " + relation.recipeId());
        }
        // A recipe stays reported as skipped only if none of its relations survived; generated ids
        // are cut back first, so a relation a/b/valnerio_state_x clears a skip recorded under a/b.
        relations.keySet().forEach(id -> skipped.remove(sourceRecipeId(id)));
        final var counts = new EnumMap<RecipeSkipReason, Integer>(RecipeSkipReason.class);
        skipped.values().forEach(reason -> counts.merge(reason, 1, Integer::sum));
        // The total counts each surviving relation and each remaining skip once, so several
        // relations generated from one recipe count separately.
        final var report = new RecipeScanReport(relations.size() + skipped.size(), relations.size(), counts, skipped);
        final Map<ResourceLocation, Long> fixed = new LinkedHashMap<>(anchors);
        excluded.forEach(fixed::remove);
        // Each non-excluded anchor whose id resolves in the built-in registry is also pinned under
        // its item-state resource, unless that resource is excluded or already priced by the
        // anchors.
        anchors.forEach((id, price) -> {
            if (!excluded.contains(id)) {
                BuiltInRegistries.f_257033_.m_6612_(id).ifPresent(item -> {
                    final ResourceLocation state = GraphResource.item(new ItemStack(item));
                    if (!excluded.contains(state)) fixed.putIfAbsent(state, price);
                });
            }
        });
        // Relations are filtered after the report is built, so excluded outputs still count as
        // scanned.
        final var active = filterExcludedOutputs(List.copyOf(relations.values()), excluded);
        var result = RecipePriceSolver.solve(fixed, active, processingCostPercent);
        if (this.referenceValues != null) {
            // Fallback relations are requested for the resources traced in the first result and go
            // through the same exclusion rule.
            final var fallback = filterExcludedOutputs(this.referenceValues.relations(result.traces().keySet(), excluded), excluded);
            if (!fallback.isEmpty()) {
                final var augmented = new ArrayList<ValueRecipe>(active);
                augmented.addAll(fallback);
                // The second solve keeps the same fixed prices and cost, with fallback relations
                // after the scanned ones; with no fallback the first result stands.
                result = RecipePriceSolver.solve(fixed, augmented, processingCostPercent);
            }
        }
        return new Calculation(result, report);
    }

    /**
     * Keeps input order and drops a recipe when its output id, or the id GraphResource.baseItem
     * derives from that output, is excluded.
     */
    public static List<ValueRecipe> filterExcludedOutputs(final List<ValueRecipe> recipes, final Set<ResourceLocation> excluded) {
        return recipes.stream().filter(recipe -> {
            final ResourceLocation output = recipe.outputId();
            return !excluded.contains(output) && !excluded.contains(GraphResource.baseItem(output));
        }).toList();
    }

    /**
     * Cuts the path at the earliest of the four generated markers. For example,
     * "a/b/valnerio_state_x/valnerio_variant_y" becomes "a/b"; a path with no marker is returned
     * unchanged.
     */
    public static ResourceLocation sourceRecipeId(final ResourceLocation relation) {
        final String path = relation.m_135815_();
        int variant = path.indexOf("/valnerio_variant_");
        final int output = path.indexOf("/valnerio_output_");
        // Merges two indices while ignoring -1: variant 4 and output -1 give 4, while both present
        // give the smaller.
        int suffix = variant < 0 ? output : output < 0 ? variant : Math.min(variant, output);
        final int state = path.indexOf("/valnerio_state_");
        if (state >= 0) suffix = suffix < 0 ? state : Math.min(suffix, state);
        final int wood = path.indexOf("/valnerio_wood_");
        if (wood >= 0) suffix = suffix < 0 ? wood : Math.min(suffix, wood);
        // Only the path is cut; the namespace of the relation is kept.
        return suffix < 0 ? relation : new ResourceLocation(relation.m_135827_(), path.substring(0, suffix));
    }

    /**
     * Pairs the solved prices with the scan report, which is built before solving.
     */
    public record Calculation(RecipePriceResult result, RecipeScanReport scanReport) {}
}
