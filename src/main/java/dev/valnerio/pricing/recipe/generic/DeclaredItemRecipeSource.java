package dev.valnerio.pricing.recipe.generic;

import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Reads the recipes that an active item recipe contract vouches for, one relation per recipe
 * under the recipe's own id. Recipes no contract matches are left to other sources.
 */
public final class DeclaredItemRecipeSource implements RecipeSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Supplier<List<ItemRecipeContract>> contracts;

    public DeclaredItemRecipeSource(Supplier<List<ItemRecipeContract>> contracts) {
        this.contracts = contracts;
    }

    @Override
    public RecipeScan scan(RecipeManager recipes, RegistryAccess registries) {
        // Asked at scan time, because which contracts are active depends on the loaded mods.
        List<ItemRecipeContract> active = contracts.get();
        var accepted = new ArrayList<ValueRecipe>();
        var skipped = new LinkedHashMap<ResourceLocation, RecipeSkipReason>();
        if (!active.isEmpty()) {
            // Sorted by id so the relations and the skip map come out in a stable order.
            for (Recipe<?> recipe : recipes.m_44051_().stream()
                    .sorted(Comparator.comparing(value -> value.m_6423_().toString()))
                    .toList()) {
                ItemRecipeContract contract = active.stream()
                        .filter(candidate -> candidate.matches(recipe))
                        .findFirst().orElse(null);
                if (contract == null) continue;
                try {
                    // A field that alters consumption or output makes the recipe something the
                    // contract does not describe.
                    if (!contract.hasUnmodifiedConsumption(recipe)) {
                        skipped.put(recipe.m_6423_(), RecipeSkipReason.SPECIAL_OR_DYNAMIC);
                        continue;
                    }
                    var outcome = UnitItemRecipeReader.read(recipe, registries, RecipeKind.ITEM_PROCESSING,
                            contract.craftingRemainders(), contract.allowEmptySlots());
                    if (outcome.value() != null) accepted.add(outcome.value());
                    else skipped.put(recipe.m_6423_(), outcome.reason());
                } catch (RuntimeException | LinkageError failure) {
                    skipped.put(recipe.m_6423_(), RecipeSkipReason.READ_FAILURE);
                    LOGGER.warn("Cannot read declared Valnerio recipe {}: {}", recipe.m_6423_(), failure.toString());
                }
            }
        }
        var counts = new EnumMap<RecipeSkipReason, Integer>(RecipeSkipReason.class);
        skipped.values().forEach(reason -> counts.merge(reason, 1, Integer::sum));
        return new RecipeScan(accepted, new RecipeScanReport(
                accepted.size() + skipped.size(), accepted.size(), counts, skipped));
    }
}
