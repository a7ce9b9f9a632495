/*
 * Turns a crafting recipe into concrete ValueRecipe relations by trying every combination of
 * candidate stacks, one per slot, against the recipe itself. expand deduplicates each slot, caps
 * the combination count and steps through the combinations like an odometer. evaluate places each
 * combination in a crafting grid and asks the recipe whether it matches, what it yields and what
 * it returns. completed then turns whatever was consumed into a relation whose id comes from its
 * contents, and the first relation per id wins.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class CraftingRelations {
    private CraftingRelations() {}

    /**
     * Each entry of the recipe's m_7527_ list becomes one slot. An entry that isEmptySlot accepts
     * becomes a single f_41583_ stack, so that slot still takes one position in every combination.
     */
    public static List<ValueRecipe> expand(
            Recipe<?> recipe,
            RegistryAccess registries) {
        List<List<ItemStack>> slots = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            slots.add(isEmptySlot(ingredient)
                    ? List.of(ItemStack.f_41583_)
                    : List.of(ingredient.m_43908_()));
        }
        return expand(recipe, registries, slots);
    }

    /**
     * Both isVanilla() and m_43947_() must hold, so a non-vanilla ingredient is never treated as
     * empty here.
     */
    public static boolean isEmptySlot(Ingredient ingredient) {
        return ingredient.isVanilla() && ingredient.m_43947_();
    }

    public static List<ValueRecipe> expand(
            Recipe<?> recipe,
            RegistryAccess registries,
            List<List<ItemStack>> slotCandidates) {
        // getCurrentServer gives null when no server is running, and the recipe is then matched
        // with a null level.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return expand(
                recipe,
                registries,
                slotCandidates,
                server == null ? null : server.m_129783_());
    }

    public static List<ValueRecipe> expand(
            Recipe<?> recipe,
            RegistryAccess registries,
            List<List<ItemStack>> slotCandidates,
            Level level) {
        // Without this check the loop below would still run once, evaluating an empty input.
        if (slotCandidates.isEmpty()) {
            return List.of();
        }
        List<List<ItemStack>> choices = new ArrayList<>();
        for (List<ItemStack> slot : slotCandidates) {
            // Candidates are keyed by "empty" or their GraphResource id, so stacks with the same
            // item and state collapse into one, with the later stack kept. Each slot lists its
            // candidates in sorted key order, which gives the same combination order on every run.
            Map<String, ItemStack> unique = new TreeMap<>();
            for (ItemStack stack : slot) {
                ItemStack copy = stack.m_41619_()
                        ? ItemStack.f_41583_
                        : stack.m_255036_(1);
                unique.put(copy.m_41619_()
                        ? "empty"
                        : GraphResource.item(copy).toString(), copy);
            }
            if (unique.isEmpty()) {
                return List.of();
            }
            choices.add(List.copyOf(unique.values()));
        }
        Map<ResourceLocation, ValueRecipe> result = new LinkedHashMap<>();
        requireBoundedVariants(choices);
        int[] cursor = new int[choices.size()];
        boolean more = true;
        // Example: slot sizes 2 and 3 give cursors (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), which
        // is six evaluations. Once every slot has wrapped back to 0, more stays false and the loop
        // ends.
        while (more) {
            List<ItemStack> input = new ArrayList<>();
            for (int slot = 0; slot < choices.size(); slot++) {
                input.add(choices.get(slot).get(cursor[slot]).m_41777_());
            }
            evaluate(recipe, registries, input, level, result);
            // Advance the slot cursors like an odometer, last slot first.
            more = false;
            for (int slot = cursor.length - 1; slot >= 0; slot--) {
                if (++cursor[slot] < choices.get(slot).size()) {
                    more = true;
                    break;
                }
                cursor[slot] = 0;
            }
        }
        return List.copyOf(result.values());
    }

    private static final int MAX_EXACT_VARIANTS = 1 << 16;

    public static final class VariantLimitException
            extends IllegalArgumentException {
        public VariantLimitException() {
            super("More than 65536 exact state combinations; "
                    + "recipe needs a factorized contract");
        }
    }

    /**
     * Multiplies the slot sizes and throws once the product would pass MAX_EXACT_VARIANTS;
     * comparing against the limit divided by the slot size means the oversized product is never
     * formed. Example: sizes 100, 100, 7 reach 10000, and 10000 > 65536 / 7 = 9362 throws, while
     * 256 by 256 reaches exactly 65536 and passes. An empty slot ends the check without throwing.
     */
    public static void requireBoundedVariants(
            List<List<ItemStack>> choices) {
        long combinations = 1;
        for (List<ItemStack> slot : choices) {
            if (slot.isEmpty()) {
                return;
            }
            if (combinations > MAX_EXACT_VARIANTS / slot.size()) {
                throw new VariantLimitException();
            }
            combinations *= slot.size();
        }
    }

    @SuppressWarnings("unchecked")
    private static void evaluate(
            Recipe<?> source,
            RegistryAccess registries,
            List<ItemStack> inputs,
            Level level,
            Map<ResourceLocation, ValueRecipe> result) {
        Recipe<CraftingContainer> recipe =
                (Recipe<CraftingContainer>) source;
        // Each of the three recipe calls below gets its own freshly built grid from the same
        // inputs, so none of them works on a container another call has used.
        if (!recipe.m_5818_(grid(source, inputs), level)) {
            return;
        }
        ItemStack output = recipe.m_5874_(
                grid(source, inputs), registries);
        if (output.m_41619_()) {
            return;
        }
        List<ItemStack> remainder = recipe.m_7457_(
                grid(source, inputs));
        // Reading every cell of a fresh grid, padding cells included, makes the input list as long
        // as the grid rather than the candidate list. completed requires that length to match the
        // remainder list.
        CraftingContainer padded = grid(source, inputs);
        List<ItemStack> fullInputs = new ArrayList<>();
        for (int i = 0; i < padded.m_6643_(); i++) {
            fullInputs.add(padded.m_8020_(i));
        }
        for (ValueRecipe relation : completed(
                source.m_6423_(),
                fullInputs,
                remainder,
                List.of(output))) {
            result.putIfAbsent(relation.recipeId(), relation);
        }
    }

    /**
     * Shaped recipes use their declared size; other recipes get a grid of at least 3 by 3 that is
     * wide enough for every slot. Example: 10 slots give width ceil(sqrt 10) = 4 and height max(3,
     * 13 / 4 = 3) = 3, a 4 by 3 grid with two spare cells; 2 slots give 3 by 3.
     */
    public static CraftingContainer grid(
            Recipe<?> recipe,
            List<ItemStack> slots) {
        int width;
        int height;
        if (recipe instanceof IShapedRecipe<?> shaped) {
            width = shaped.getRecipeWidth();
            height = shaped.getRecipeHeight();
        } else {
            width = Math.max(
                    3, (int) Math.ceil(Math.sqrt(slots.size())));
            height = Math.max(
                    3, (slots.size() + width - 1) / width);
        }
        return grid(slots, width, height);
    }

    public static CraftingContainer grid(
            List<ItemStack> slots,
            int width,
            int height) {
        // The long product avoids int overflow. Cells past the given slots are left as the new
        // container created them.
        if (width <= 0 || height <= 0
                || (long) width * height < slots.size()) {
            throw new IllegalArgumentException(
                    "Crafting dimensions do not contain declared slots");
        }
        AbstractContainerMenu menu =
                new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack m_7648_(Player player, int slot) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return false;
            }
        };
        CraftingContainer grid =
                new TransientCraftingContainer(menu, width, height);
        for (int i = 0; i < slots.size(); i++) {
            grid.m_6836_(i, slots.get(i).m_41777_());
        }
        return grid;
    }

    /**
     * Inputs and remainders pair by index, and an empty input must have an empty remainder. Inputs
     * that retained reports as coming back are left out as not consumed; every other input becomes
     * one ingredient, and with nothing consumed there is no relation. The id keeps the source
     * namespace and appends /valnerio_variant_ plus a name-based UUID of a signature built from
     * the source id, each option and each non-empty output with its m_41613_ count. Equal contents
     * therefore always give the same id.
     */
    public static List<ValueRecipe> completed(
            ResourceLocation source,
            List<ItemStack> inputs,
            List<ItemStack> remainders,
            List<ItemStack> outputs) {
        if (inputs.size() != remainders.size()) {
            throw new IllegalArgumentException(
                    "Mismatched crafting returns");
        }
        List<RecipeIngredient> material = new ArrayList<>();
        StringBuilder signature = new StringBuilder(source.toString());
        for (int i = 0; i < inputs.size(); i++) {
            ItemStack input = inputs.get(i);
            ItemStack returned = remainders.get(i);
            if (input.m_41619_()) {
                if (!returned.m_41619_()) {
                    throw new IllegalArgumentException(
                            "Return in an unconsumed crafting slot");
                }
                continue;
            }
            if (retained(input, returned)) {
                continue;
            }
            IngredientOption option = ingredient(input, returned);
            material.add(RecipeIngredient.of(option));
            signature.append('|').append(option);
        }
        if (material.isEmpty()) {
            return List.of();
        }
        for (ItemStack output : outputs) {
            if (!output.m_41619_()) {
                signature.append("->")
                        .append(GraphResource.item(output))
                        .append('*')
                        .append(output.m_41613_());
            }
        }
        ResourceLocation id = new ResourceLocation(
                source.m_135827_(),
                source.m_135815_() + "/valnerio_variant_"
                        + UUID.nameUUIDFromBytes(signature.toString()
                                .getBytes(StandardCharsets.UTF_8)));
        ProcessingRecipe process =
                new ProcessingRecipe(id).inputs(material);
        outputs.forEach(process::output);
        return process.finish();
    }

    /**
     * An empty remainder gives a plain option with the input id and count. Otherwise the return
     * keeps the remainder's count, but it uses the input's id when onlyWearChanged holds and the
     * remainder's id when it does not.
     */
    static IngredientOption ingredient(
            ItemStack input,
            ItemStack remainder) {
        if (remainder.m_41619_()) {
            return new IngredientOption(
                    GraphResource.item(input), input.m_41613_());
        }
        return new IngredientOption(
                GraphResource.item(input),
                input.m_41613_(),
                onlyWearChanged(input, remainder)
                        ? GraphResource.item(input)
                        : GraphResource.item(remainder),
                remainder.m_41613_());
    }

    /**
     * Requires a non-empty return with the input's m_41613_ count, plus either the same
     * GraphResource id or onlyWearChanged. Such inputs are treated as kept rather than consumed.
     */
    public static boolean retained(
            ItemStack input,
            ItemStack returned) {
        return !returned.m_41619_()
                && input.m_41613_() == returned.m_41613_()
                && (GraphResource.item(input).equals(
                        GraphResource.item(returned))
                        || onlyWearChanged(input, returned));
    }

    /**
     * Requires m_41763_ on the input and ItemStack.m_41656_ for the pair. It then compares the
     * GraphResource ids of the m_41777_ results after m_41721_(0) on each, so any difference that
     * m_41721_(0) clears is ignored.
     */
    private static boolean onlyWearChanged(
            ItemStack input,
            ItemStack returned) {
        if (!input.m_41763_()
                || !ItemStack.m_41656_(input, returned)) {
            return false;
        }
        ItemStack first = input.m_41777_();
        ItemStack second = returned.m_41777_();
        first.m_41721_(0);
        second.m_41721_(0);
        return GraphResource.item(first).equals(
                GraphResource.item(second));
    }
}
