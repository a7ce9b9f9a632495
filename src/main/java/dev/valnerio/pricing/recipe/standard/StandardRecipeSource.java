package dev.valnerio.pricing.recipe.standard;

import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.anchor.AnchorLoader;
import dev.valnerio.pricing.recipe.compat.RecipeAccess;
import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.pricing.recipe.generic.UnitItemRecipeReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Reads the game's standard recipes: crafting, the four cooking kinds, stonecutting and smithing
 * transforms. Each becomes one relation under the recipe's own id, consuming one item per occupied
 * slot and making the declared result.
 *
 * <p>Only recipes whose serializer is listed below are read. Another serializer of a standard
 * recipe type means a class with its own behaviour, which another source reads under the same
 * recipe id when it knows the class; it is reported here as UNSUPPORTED_TYPE (or
 * SPECIAL_OR_DYNAMIC), a report that a source mapping the recipe clears. So this source never
 * emits an id another source does. Recipes of other types are not this source's and go
 * unreported.</p>
 */
public final class StandardRecipeSource implements RecipeSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The recipe types this source answers for. */
    private static final Set<ResourceLocation> TYPES = Set.of(
            minecraft("crafting"), minecraft("smelting"), minecraft("blasting"), minecraft("smoking"),
            minecraft("campfire_cooking"), minecraft("stonecutting"), minecraft("smithing"));

    /**
     * Serializers whose recipes behave exactly as declared. Mekanism's data-keeping shaped recipe
     * only carries stored contents from inputs to the output, so with plain inputs it is a plain
     * shaped recipe.
     */
    private static final Map<ResourceLocation, RecipeKind> SERIALIZERS = Map.of(
            minecraft("crafting_shaped"), RecipeKind.CRAFTING,
            minecraft("crafting_shapeless"), RecipeKind.CRAFTING,
            new ResourceLocation("mekanism", "mek_data"), RecipeKind.CRAFTING,
            minecraft("smelting"), RecipeKind.SMELTING,
            minecraft("blasting"), RecipeKind.BLASTING,
            minecraft("smoking"), RecipeKind.SMOKING,
            minecraft("campfire_cooking"), RecipeKind.CAMPFIRE_COOKING,
            minecraft("stonecutting"), RecipeKind.STONECUTTING,
            minecraft("smithing_transform"), RecipeKind.SMITHING_TRANSFORM);

    /** A trim copies the base item and adds a pattern, so its result is made from its inputs. */
    private static final ResourceLocation SMITHING_TRIM = minecraft("smithing_trim");

    /**
     * A smithing transform does not list its ingredients; these are its template, base and
     * addition fields, by their runtime names.
     */
    private static final List<String> SMITHING_SLOTS = List.of("f_265949_", "f_265888_", "f_265907_");

    /**
     * Every recipe of a listed type ends up either accepted or skipped, so the report's total is
     * their sum. Recipes of other types count towards neither.
     */
    @Override
    public RecipeScan scan(RecipeManager recipes, RegistryAccess registries) {
        var accepted = new ArrayList<ValueRecipe>();
        // Entries are inserted in the sorted id order, so the skip map iterates in id order too.
        var skipped = new LinkedHashMap<ResourceLocation, RecipeSkipReason>();
        // Sorted by id so the relations and the skip map come out in a stable order.
        for (Recipe<?> recipe : recipes.m_44051_().stream()
                .sorted(Comparator.comparing(value -> value.m_6423_().toString()))
                .toList()) {
            // Failures are caught per recipe so one bad recipe cannot end the scan. A LinkageError
            // is caught as well, so a recipe whose class cannot be linked is recorded as
            // READ_FAILURE.
            try {
                if (!TYPES.contains(BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_()))) continue;
                var outcome = read(recipe, registries);
                if (outcome.value() != null) accepted.add(outcome.value());
                else skipped.put(recipe.m_6423_(), outcome.reason());
            } catch (RuntimeException | LinkageError failure) {
                skipped.put(recipe.m_6423_(), RecipeSkipReason.READ_FAILURE);
                LOGGER.warn("Cannot read standard Valnerio recipe {}: {}", recipe.m_6423_(), failure.toString());
            }
        }
        // Tallies skips by reason. For example, two UNSUPPORTED_TYPE and one READ_FAILURE give
        // {UNSUPPORTED_TYPE=2, READ_FAILURE=1}. Reasons never seen are absent rather than zero.
        var counts = new EnumMap<RecipeSkipReason, Integer>(RecipeSkipReason.class);
        skipped.values().forEach(reason -> counts.merge(reason, 1, Integer::sum));
        return new RecipeScan(accepted, new RecipeScanReport(
                accepted.size() + skipped.size(), accepted.size(), counts, skipped));
    }

    /**
     * The serializer is checked before anything else, so a recipe class not listed here is never
     * read through fields it may not have.
     */
    private static UnitItemRecipeReader.Outcome read(Recipe<?> recipe, RegistryAccess registries) {
        ResourceLocation serializer = BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_());
        // A serializer with no registry id is treated like one that is not listed.
        RecipeKind kind = serializer == null ? null : SERIALIZERS.get(serializer);
        if (kind == null) {
            // A recipe flagged special, or a trim, is reported SPECIAL_OR_DYNAMIC. Any other
            // unlisted serializer is UNSUPPORTED_TYPE.
            return skip(recipe.m_5598_() || SMITHING_TRIM.equals(serializer)
                    ? RecipeSkipReason.SPECIAL_OR_DYNAMIC : RecipeSkipReason.UNSUPPORTED_TYPE);
        }
        // A crafting recipe that needs more than the 3x3 grid cannot be made at a crafting table.
        if (kind == RecipeKind.CRAFTING && !recipe.m_8004_(3, 3)) return skip(RecipeSkipReason.OUT_OF_SCOPE_RECIPE);
        // For a transform, the order of SMITHING_SLOTS fixes the slot order handed to the reader:
        // template, base, addition.
        List<Ingredient> slots = kind == RecipeKind.SMITHING_TRANSFORM
                ? SMITHING_SLOTS.stream().map(name -> (Ingredient) RecipeAccess.field(recipe, name)).toList()
                : recipe.m_7527_();
        for (Ingredient slot : slots) {
            // A custom ingredient that refuses one of its own listed items does not say what it
            // accepts, so its list cannot be priced.
            for (ItemStack candidate : slot.m_43908_()) {
                // Empty listed entries are passed over. One refused entry is enough to skip the
                // whole recipe.
                if (!candidate.m_41619_() && !slot.test(candidate.m_255036_(1))) {
                    return skip(RecipeSkipReason.UNSUPPORTED_INGREDIENT);
                }
            }
        }
        // Only a crafting grid hands back crafting remainders and has blank cells; furnaces,
        // stonecutters and smithing tables use their inputs up whole.
        boolean crafting = kind == RecipeKind.CRAFTING;
        // Both flags take the same value because remainders and blank cells go together, and only
        // for crafting.
        var outcome = UnitItemRecipeReader.read(recipe, slots, registries, kind, crafting, crafting);
        // The scope check runs on the finished relation, so it also sees remainder items. A
        // relation with any out-of-scope item is dropped whole, not trimmed.
        if (outcome.value() != null && !inScope(outcome.value())) return skip(RecipeSkipReason.OUT_OF_SCOPE_ITEM);
        return outcome;
    }

    /**
     * Items that may never be catalog commodities, such as banknotes, are kept out of the graph,
     * whether made or used.
     */
    private static boolean inScope(ValueRecipe relation) {
        // The output is checked first. After that, any option, or any remainder an option
        // declares, outside the catalog rejects the relation. An option without a remainder passes
        // on its item alone.
        if (!AnchorLoader.isAllowedCatalogId(relation.outputId())) return false;
        for (RecipeIngredient ingredient : relation.ingredients()) {
            for (IngredientOption option : ingredient.options()) {
                if (!AnchorLoader.isAllowedCatalogId(option.itemId())
                        || option.remainderItemId().filter(id -> !AnchorLoader.isAllowedCatalogId(id)).isPresent()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static UnitItemRecipeReader.Outcome skip(RecipeSkipReason reason) {
        return new UnitItemRecipeReader.Outcome(null, reason);
    }

    private static ResourceLocation minecraft(String path) {
        return new ResourceLocation("minecraft", path);
    }
}
