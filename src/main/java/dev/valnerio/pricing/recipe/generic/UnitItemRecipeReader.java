package dev.valnerio.pricing.recipe.generic;

import dev.valnerio.pricing.recipe.compat.CraftingRelations;
import dev.valnerio.pricing.recipe.compat.GraphResource;
import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Reads a recipe that consumes one item from each occupied slot and makes its declared result.
 * Every input and output must be a plain item (no NBT, no damage), so relation ids are registry
 * ids; anything stateful is refused with a reason instead of being priced as something else.
 */
public final class UnitItemRecipeReader {
    private UnitItemRecipeReader() {}

    /** value is null exactly when reason is set. */
    public record Outcome(ValueRecipe value, RecipeSkipReason reason) {
        static Outcome accepted(ValueRecipe value) {
            return new Outcome(value, null);
        }

        static Outcome rejected(RecipeSkipReason reason) {
            return new Outcome(null, reason);
        }
    }

    /** values is empty exactly when reason is set. */
    public record Options(List<IngredientOption> values, RecipeSkipReason reason) {
        public Options {
            values = List.copyOf(values);
        }
    }

    /** Reads the recipe's own ingredient list. */
    public static Outcome read(Recipe<?> recipe, RegistryAccess registries, RecipeKind kind,
                               boolean craftingRemainders, boolean allowEmptySlots) {
        return read(recipe, recipe.m_7527_(), registries, kind, craftingRemainders, allowEmptySlots);
    }

    /**
     * Reads the given slots of a recipe whose ingredient list is not exposed through the recipe
     * itself. The relation keeps the recipe's id; the output and its count come from the declared
     * result. A blank cell is skipped when allowEmptySlots is set and refuses the recipe otherwise.
     */
    public static Outcome read(Recipe<?> recipe, List<Ingredient> slots, RegistryAccess registries,
                               RecipeKind kind, boolean craftingRemainders, boolean allowEmptySlots) {
        ItemStack output = recipe.m_8043_(registries);
        if (output.m_41619_()) return Outcome.rejected(RecipeSkipReason.EMPTY_OUTPUT);
        if (!plain(output)) return Outcome.rejected(RecipeSkipReason.STATEFUL_OUTPUT);
        List<RecipeIngredient> ingredients = new ArrayList<>();
        for (Ingredient slot : slots) {
            // Only a vanilla empty ingredient is a blank cell; a custom one that reports empty is a
            // slot nothing can fill.
            if (CraftingRelations.isEmptySlot(slot)) {
                if (allowEmptySlots) continue;
                return Outcome.rejected(RecipeSkipReason.EMPTY_INGREDIENT_CHOICES);
            }
            Options options = options(List.of(slot.m_43908_()), craftingRemainders);
            if (options.reason() != null) return Outcome.rejected(options.reason());
            ingredients.add(new RecipeIngredient(options.values()));
        }
        if (ingredients.isEmpty()) return Outcome.rejected(RecipeSkipReason.EMPTY_INGREDIENTS);
        return Outcome.accepted(new ValueRecipe(recipe.m_6423_(), kind, id(output), output.m_41613_(),
                ingredients));
    }

    /**
     * One option per distinct candidate, each consuming one item. With craftingRemainders the
     * option also records what the item leaves behind (a bucket for a milk bucket, say); without,
     * the item is taken to be used up whole. A stateful candidate, or a remainder that is stateful
     * or differs between two identical items, refuses the whole slot.
     */
    public static Options options(List<ItemStack> candidates, boolean craftingRemainders) {
        List<IngredientOption> values = new ArrayList<>();
        for (ItemStack candidate : candidates) {
            if (candidate.m_41619_()) continue;
            ItemStack consumed = candidate.m_255036_(1);
            if (!plain(consumed)) return refused(RecipeSkipReason.STATEFUL_INGREDIENT);
            ItemStack remainder = craftingRemainders ? remainder(consumed) : ItemStack.f_41583_;
            if (remainder.m_41619_()) {
                values.add(new IngredientOption(id(consumed), 1));
                continue;
            }
            if (!ItemStack.m_41728_(remainder, remainder(consumed))) {
                return refused(RecipeSkipReason.DYNAMIC_REMAINDER);
            }
            if (!plain(remainder)) return refused(RecipeSkipReason.STATEFUL_REMAINDER);
            values.add(new IngredientOption(id(consumed), 1, id(remainder), remainder.m_41613_()));
        }
        if (values.isEmpty()) return refused(RecipeSkipReason.EMPTY_INGREDIENT_CHOICES);
        return new Options(values, null);
    }

    private static Options refused(RecipeSkipReason reason) {
        return new Options(List.of(), reason);
    }

    /** Each call works on its own copy, so the candidate is never changed. */
    private static ItemStack remainder(ItemStack consumed) {
        ItemStack copy = consumed.m_41777_();
        return copy.hasCraftingRemainingItem() ? copy.getCraftingRemainingItem() : ItemStack.f_41583_;
    }

    /** A plain stack has no tag and is keyed by its registry id in the pricing graph. */
    private static boolean plain(ItemStack stack) {
        return !stack.m_41782_() && GraphResource.item(stack).equals(id(stack));
    }

    private static ResourceLocation id(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }
}
