/*
 * Runs every scanned recipe through its live recipe object and checks that the real matches,
 * assemble and remaining-items calls agree with the normalized ValueRecipe. verify looks each
 * recipe up in the recipe manager, takes the first bundled contract that accepts it, and
 * dispatches on the serializer id to verifyTable or verifyEnergizing. Both build representative
 * inputs with inputs() and compare results through verifyOutput and verifyRemainder. A second pass
 * covers each active contract whose serializer had no scanned recipe. It deserializes a synthetic
 * shapeless JSON fixture with the real serializer, normalizes it with UnitItemRecipeReader and
 * sends it through verifyTable.
 */
package dev.valnerio.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.recipe.compat.BundledItemRecipeContracts;
import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.pricing.recipe.generic.ItemRecipeContract;
import dev.valnerio.pricing.recipe.generic.UnitItemRecipeReader;
import dev.valnerio.service.TradeItemPolicy;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.slf4j.Logger;

/**
 * Exercises every scanned recipe with the real recipe object.
 *
 * <p>Each serializer needs an explicit execution fixture, so an unknown serializer fails here. A
 * synthetic shapeless table fixture covers declared table serializers that have no scanned recipe.
 * The Powah query checks recipe behavior and input preservation, not machine consumption.</p>
 */
public final class DeclaredRecipeExecutionChecks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private DeclaredRecipeExecutionChecks() {}

    /** Tests every scanned recipe once. */
    public static void verify(GameTestHelper helper, RecipeScan scan) {
        RecipeManager manager = helper.m_177100_().m_7465_();
        List<ItemRecipeContract> contracts = BundledItemRecipeContracts.active();
        // Counts checked recipes per serializer string in first-seen order for the summary log;
        // its keys also tell the second loop which serializers already have coverage.
        Map<String, Integer> checked = new LinkedHashMap<>();
        for (ValueRecipe normalized : scan.recipes()) {
            // A scanned id that the recipe manager does not know throws here rather than being
            // skipped, so the scan and the manager must agree.
            Recipe<?> recipe = manager.m_44043_(normalized.recipeId()).orElseThrow();
            // Contracts are tried in list order, and the first whose matches accepts the recipe
            // decides the serializer, so overlapping contracts resolve to the earlier one.
            ItemRecipeContract contract = contracts.stream()
                    .filter(value -> value.matches(recipe))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("No execution contract for " + normalized.recipeId()));
            // The serializer is taken from the contract rather than the recipe and compared as
            // namespace:path text, both in the switch and in the second loop.
            String serializer = contract.serializer().toString();
            try {
                switch (serializer) {
                    // Table serializers must declare crafting remainders, because verifyTable
                    // checks getRemainingItems slot by slot against the normalized remainders.
                    case "extendedcrafting:shaped_table",
                            "extendedcrafting:shapeless_table",
                            "avaritia:shaped_table",
                            "avaritia:shapeless_table" -> {
                        helper.m_246336_(contract.craftingRemainders(),
                                "Missing table remainder contract: " + recipe.m_6423_());
                        verifyTable(helper, recipe, normalized, serializer);
                    }
                    // Powah energizing must not declare remainders, since verifyEnergizing expects
                    // an empty remainder in every slot.
                    case "powah:energizing" -> {
                        helper.m_246336_(!contract.craftingRemainders(),
                                "Unexpected Powah remainder contract: " + recipe.m_6423_());
                        verifyEnergizing(helper, recipe, normalized);
                    }
                    // A serializer that has a contract but no case here fails the test instead of
                    // passing unchecked.
                    default -> throw new AssertionError("No audited execution fixture for " + serializer);
                }
            } catch (ReflectiveOperationException exception) {
                // Exceptions thrown inside a reflectively called recipe method arrive wrapped in
                // InvocationTargetException; unwrapping keeps the recipe's own exception as the
                // assertion cause.
                Throwable cause = exception instanceof InvocationTargetException invocation
                        ? invocation.getTargetException()
                        : exception;
                throw new AssertionError("Real recipe API failed for " + recipe.m_6423_(), cause);
            }
            // Reached only when the fixture completed without an assertion or exception.
            checked.merge(serializer, 1, Integer::sum);
            LOGGER.info("PRICING_EXECUTION recipe={} serializer={} representative_input=PASS matches=PASS assemble=PASS remainders={} machine_consumption=NOT_TESTED",
                    recipe.m_6423_(), serializer, contract.craftingRemainders() ? "PASS" : "NOT_USED_BY_MACHINE");
        }
        LOGGER.info("PRICING_EXECUTION checked_recipes={} by_serializer={}", scan.recipes().size(), checked);

        // Second pass over every active contract, skipping serializers that a scanned recipe
        // already exercised.
        for (ItemRecipeContract contract : contracts) {
            String serializer = contract.serializer().toString();
            if (checked.containsKey(serializer)) {
                continue;
            }
            // Only the two shapeless table serializers may fall back to the synthetic fixture; any
            // other uncovered serializer fails with this message.
            helper.m_246336_(serializer.equals("extendedcrafting:shapeless_table")
                            || serializer.equals("avaritia:shapeless_table"),
                    "Missing release execution coverage and no audited synthetic fixture: " + serializer);
            // Two single-item ingredients yielding 2 diamonds at tier 1. Tier 1 gives verifyTable
            // a 3x3 grid (2*1+1), and because a shapeless width equals the side, the ingredients
            // land in slots 0 and 1.
            JsonObject json = JsonParser.parseString("""
                    {"ingredients":[{"item":"minecraft:iron_ingot"},{"item":"minecraft:gold_ingot"}],
                     "result":{"item":"minecraft:diamond","count":2},"tier":1}
                    """).getAsJsonObject();
            // The fixture id carries the serializer's namespace so the two table mods get distinct
            // ids; the recipe is built directly and never added to the recipe manager.
            ResourceLocation fixtureId = new ResourceLocation("valnerio_pricing",
                    "synthetic_serializer_fixture/" + contract.serializer().m_135827_() + "/shapeless_table");
            RecipeSerializer<?> actualSerializer = BuiltInRegistries.f_256769_
                    .m_7745_(contract.serializer());
            // The serializer is looked up by the contract's id in the built-in serializer
            // registry; a null result fails before deserialization.
            helper.m_246336_(actualSerializer != null, "Missing real serializer: " + serializer);
            Recipe<?> fixture = actualSerializer.m_6729_(fixtureId, json);
            // The contract must accept the recipe its own serializer produced and report
            // unmodified consumption for it.
            helper.m_246336_(contract.matches(fixture) && contract.hasUnmodifiedConsumption(fixture),
                    "Synthetic serializer fixture does not satisfy its declared contract: " + serializer);
            // The fixture is normalized the same way as scanned recipes, with the contract's
            // remainder and empty-slot flags.
            UnitItemRecipeReader.Outcome result = UnitItemRecipeReader.read(fixture,
                    helper.m_177100_().m_9598_(),
                    RecipeKind.ITEM_PROCESSING,
                    contract.craftingRemainders(),
                    contract.allowEmptySlots());
            // A null value means the reader rejected the fixture, and its reason is carried into
            // the message.
            helper.m_246336_(result.value() != null,
                    "Synthetic serializer fixture rejected: " + serializer + ": " + result.reason());
            ValueRecipe normalized = result.value();
            // Normalization must keep the JSON's explicit counts: diamond times 2 and exactly two
            // ingredient slots.
            helper.m_246336_(normalized.outputId().equals(new ResourceLocation("minecraft", "diamond"))
                            && normalized.outputAmount() == 2
                            && normalized.ingredients().size() == 2,
                    "Synthetic serializer fixture changed explicit input/output counts: " + serializer);
            try {
                verifyTable(helper, fixture, normalized, serializer);
            } catch (ReflectiveOperationException exception) {
                // Unlike the first loop, the reflective exception is kept whole as the cause
                // rather than unwrapped.
                throw new AssertionError("Synthetic real serializer execution failed: " + serializer, exception);
            }
            LOGGER.info("PRICING_EXECUTION synthetic_serializer_fixture={} serializer={} release_recipe=false registered_in_recipe_manager=false reader=PASS matches=PASS assemble=PASS remainders=PASS machine_consumption=NOT_TESTED",
                    fixtureId, serializer);
        }
    }

    /**
     * Checks one table recipe on a square grid whose side is derived from the recipe's tier.
     */
    private static void verifyTable(GameTestHelper helper, Recipe<?> recipe,
                                    ValueRecipe normalized, String serializer)
            throws ReflectiveOperationException {
        // Tiers 1 to 4 give sides 3, 5, 7 and 9 through side = 2 * tier + 1.
        int tier = (Integer) recipe.getClass().getMethod("getTier").invoke(recipe);
        helper.m_246336_(tier >= 1 && tier <= 4,
                "Unexpected table tier for " + recipe.m_6423_() + ": " + tier);
        int side = 2 * tier + 1;
        boolean shaped = serializer.equals("extendedcrafting:shaped_table")
                || serializer.equals("avaritia:shaped_table");
        // Shaped recipes lay ingredients out by their own width; shapeless ones use the full side,
        // so their list fills the grid row by row.
        int width = shaped
                ? (Integer) recipe.getClass().getMethod("getWidth").invoke(recipe)
                : side;
        if (shaped) {
            int height = (Integer) recipe.getClass().getMethod("getHeight").invoke(recipe);
            // A shaped ingredient list must hold exactly width * height entries, e.g. 6 for a 2x3
            // shape, and the shape must fit inside the side.
            helper.m_246336_(width > 0 && width <= side && height > 0 && height <= side
                            && recipe.m_7527_().size() == width * height,
                    "Invalid shaped input dimensions for " + recipe.m_6423_());
        }
        // Example: a 2-wide shaped recipe at tier 1 sends ingredient index 3 to row 1, column 1,
        // which is slot 1 * 3 + 1 = 4.
        Inputs inputs = inputs(helper, recipe, normalized, side * side, width, side, 0);
        ItemStackHandler inventory = new ItemStackHandler(side * side);
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Slots are filled from the stacks array through m_41777_, and that array is compared
            // with the slots again at the end to detect a query that altered its input.
            inventory.setStackInSlot(slot, inputs.stacks()[slot].m_41777_());
        }
        // matches is looked up by name with an IItemHandler parameter, not the vanilla Container
        // signature.
        boolean matches = (Boolean) recipe.getClass().getMethod("matches", IItemHandler.class)
                .invoke(recipe, inventory);
        helper.m_246336_(matches, "Real matches returned false for representative input: " + recipe.m_6423_());

        RegistryAccess registries = helper.m_177100_().m_9598_();
        ItemStack assembled;
        // The Avaritia assemble takes only the handler; the other table recipes also take
        // RegistryAccess.
        if (serializer.startsWith("avaritia:")) {
            assembled = (ItemStack) recipe.getClass().getMethod("assemble", IItemHandler.class)
                    .invoke(recipe, inventory);
        } else {
            assembled = (ItemStack) recipe.getClass()
                    .getMethod("assemble", IItemHandler.class, RegistryAccess.class)
                    .invoke(recipe, inventory, registries);
        }
        verifyOutput(helper, normalized, assembled);

        List<?> remainders = (List<?>) recipe.getClass().getMethod("getRemainingItems", IItemHandler.class)
                .invoke(recipe, inventory);
        // One remainder is expected per slot, empty slots included.
        helper.m_246336_(remainders.size() == inventory.getSlots(),
                "Wrong remainder slot count for " + recipe.m_6423_());
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Empty grid slots carry a null option, so verifyRemainder expects an empty stack for
            // them.
            verifyRemainder(helper, normalized, slot, (ItemStack) remainders.get(slot), inputs.options()[slot]);
            helper.m_246336_(ItemStack.m_41728_(inventory.getStackInSlot(slot), inputs.stacks()[slot]),
                    "Recipe query mutated input slot " + slot + " for " + recipe.m_6423_());
        }
    }

    /**
     * Checks a Powah energizing recipe in a seven-slot inventory with slot 0 left empty.
     */
    private static void verifyEnergizing(GameTestHelper helper, Recipe<?> recipe, ValueRecipe normalized)
            throws ReflectiveOperationException {
        // Width and grid width are both 6 with offset 1, so ingredient index n goes to slot n + 1;
        // a seventh ingredient would map to slot 7 and fail the bounds check.
        Inputs inputs = inputs(helper, recipe, normalized, 7, 6, 6, 1);
        // Powah's handler and wrapper classes are loaded by name, so no Powah type appears in this
        // file's signatures.
        Class<?> handlerClass = Class.forName("owmii.powah.lib.logistics.inventory.ItemStackHandler");
        Object inventory = handlerClass.getConstructor(int.class).newInstance(7);
        for (int slot = 0; slot < 7; slot++) {
            handlerClass.getMethod("setStackInSlot", int.class, ItemStack.class)
                    .invoke(inventory, slot, inputs.stacks()[slot].m_41777_());
        }
        Class<?> wrapperClass = Class.forName("owmii.powah.lib.logistics.inventory.RecipeWrapper");
        Container wrapper = (Container) wrapperClass.getConstructor(handlerClass)
                .newInstance(inventory);
        // The cast is only used with the wrapper, which the line above already cast to Container.
        @SuppressWarnings("unchecked")
        Recipe<Container> executable = (Recipe<Container>) recipe;
        helper.m_246336_(executable.m_5818_(wrapper, helper.m_177100_()),
                "Real matches returned false for representative input: " + recipe.m_6423_());
        verifyOutput(helper, normalized,
                executable.m_5874_(wrapper, helper.m_177100_().m_9598_()));
        for (int slot = 0; slot < 7; slot++) {
            // No remainder list is queried here; every slot is compared against
            // ItemStack.f_41583_, so a normalized remainder on any option makes this check fail.
            verifyRemainder(helper, normalized, slot, ItemStack.f_41583_, inputs.options()[slot]);
            // The mutation check reads each slot back through the wrapper rather than the
            // underlying handler.
            helper.m_246336_(ItemStack.m_41728_(wrapper.m_8020_(slot), inputs.stacks()[slot]),
                    "Recipe query mutated input slot " + slot + " for " + recipe.m_6423_());
        }
    }

    /**
     * Places one representative stack per non-empty ingredient and pairs it with the matching
     * normalized option. Normalized ingredients are consumed in order, so the nth non-empty recipe
     * ingredient must correspond to the nth normalized slot.
     */
    private static Inputs inputs(GameTestHelper helper, Recipe<?> recipe, ValueRecipe normalized, int slots,
                                 int recipeWidth, int gridWidth, int offset) {
        ItemStack[] stacks = new ItemStack[slots];
        // Unused slots keep ItemStack.f_41583_ and a null option, which verifyRemainder treats as
        // expecting an empty remainder.
        Arrays.fill(stacks, ItemStack.f_41583_);
        IngredientOption[] options = new IngredientOption[slots];
        int occupied = 0;
        List<Ingredient> ingredients = recipe.m_7527_();
        for (int index = 0; index < ingredients.size(); index++) {
            Ingredient ingredient = ingredients.get(index);
            // Skipped ingredients still advance index, so shaped grid positions stay aligned with
            // the recipe layout.
            if (ingredient.m_43947_()) {
                continue;
            }
            // Row index / recipeWidth and column index % recipeWidth are mapped onto a grid
            // gridWidth wide, shifted by offset.
            int slot = offset + index / recipeWidth * gridWidth + index % recipeWidth;
            // Guards both the grid bounds and the normalized list, so too many ingredients fail
            // with a message rather than an index exception.
            helper.m_246336_(slot < slots && occupied < normalized.ingredients().size(),
                    "Input slot count differs from normalized recipe " + recipe.m_6423_());
            // Uses the first displayed non-empty stack that TradeItemPolicy.isCatalogCommodity
            // accepts; an ingredient without one fails the check.
            ItemStack candidate = Arrays.stream(ingredient.m_43908_())
                    .filter(stack -> !stack.m_41619_() && TradeItemPolicy.isCatalogCommodity(stack))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("No plain input candidate for " + recipe.m_6423_()))
                    .m_255036_(1);
            // The displayed candidate must also pass the ingredient's own test, so a display list
            // that differs from the matcher is caught here.
            helper.m_246336_(ingredient.test(candidate),
                    "Displayed candidate does not match ingredient for " + recipe.m_6423_());
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(candidate.m_41720_());
            // The representative item must appear among the options of the normalized slot at the
            // same position.
            IngredientOption option = normalized.ingredients().get(occupied).options().stream()
                    .filter(value -> value.itemId().equals(itemId))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("Representative item absent from normalized slot for "
                            + recipe.m_6423_()));
            // Each grid position holds one item, so the normalized option must consume exactly
            // one.
            helper.m_246336_(option.amount() == 1,
                    "Normalized slot does not consume one item for " + recipe.m_6423_());
            stacks[slot] = candidate;
            options[slot] = option;
            occupied++;
        }
        // Equal counts mean every normalized ingredient was placed; fewer recipe ingredients than
        // normalized slots fail here.
        helper.m_246336_(occupied == normalized.ingredients().size(),
                "Missing normalized ingredients for " + recipe.m_6423_());
        return new Inputs(stacks, options);
    }

    /**
     * Builds the expected stack from the normalized output id and amount and compares it with
     * ItemStack.m_41728_, so id, count and extra state must all agree.
     */
    private static void verifyOutput(GameTestHelper helper, ValueRecipe normalized, ItemStack assembled) {
        ItemStack expected = new ItemStack(
                BuiltInRegistries.f_257033_.m_7745_(normalized.outputId()), normalized.outputAmount());
        helper.m_246336_(ItemStack.m_41728_(assembled, expected),
                "Real assemble output ID/count/state differs from normalized result for "
                        + normalized.recipeId());
    }

    private static void verifyRemainder(GameTestHelper helper, ValueRecipe normalized, int slot,
                                        ItemStack actual, IngredientOption option) {
        // The expected stack is the option's remainder item and amount, or ItemStack.f_41583_ when
        // the slot has no option or no remainder id.
        ItemStack expected = option != null && !option.remainderItemId().isEmpty()
                ? new ItemStack(BuiltInRegistries.f_257033_.m_7745_(option.remainderItemId().orElseThrow()),
                option.remainderAmount())
                : ItemStack.f_41583_;
        helper.m_246336_(ItemStack.m_41728_(actual, expected),
                "Real remainder ID/count/state differs at slot " + slot + " for " + normalized.recipeId());
    }

    /**
     * Parallel arrays indexed by slot: the stack placed there and the normalized option it stands
     * for, with null options for unused slots.
     */
    private record Inputs(ItemStack[] stacks, IngredientOption[] options) {}
}
