/*
 * Checks, inside a running game test, that the pricing pipeline's recipe sources and the published
 * trade catalog agree with the recipes actually registered for a fixed set of integration mods.
 * The single test scans the live recipe manager twice, once with the declared-contract source and
 * once with the standard source, then takes one catalog snapshot that every later check reads.
 * verifySource re-validates every accepted recipe of a mod against its registered source.
 * verifyOracle recomputes chosen recipe prices by hand, compares them with an isolated solver run
 * and, optionally, with the production catalog price.
 */
package dev.valnerio.gametest;

import com.mojang.logging.LogUtils;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.pricing.recipe.compat.BundledItemRecipeContracts;
import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.PriceTrace;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipePriceResult;
import dev.valnerio.pricing.recipe.core.RecipePriceSolver;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.pricing.recipe.generic.DeclaredItemRecipeSource;
import dev.valnerio.pricing.recipe.standard.StandardRecipeSource;

import java.math.BigInteger;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * With the prefix disabled, the template name given on each test method is used as written rather
 * than prefixed by the class name.
 */
@GameTestHolder("valnerio_pricing")
@PrefixGameTestTemplate(false)
public final class PricingIntegrationGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every mod listed here must be loaded, must register recipes in its own namespace, and must
     * have at least one recipe accepted by the standard or declared source.
     */
    private static final List<String> MODS = List.of("extendedcrafting", "avaritia", "powah", "mekanism", "pipez", "laserio", "forbidden_arcanus");

    private PricingIntegrationGameTests() {}

    @GameTest(template = "terminal_crafting_empty")
    public static void releaseRecipesMatchIndependentItemOracles(GameTestHelper helper) {
        // Both scans and the per-mod recipe count below read this one recipe manager, so they all
        // see the same recipe set.
        RecipeManager recipes = helper.m_177100_().m_7465_();
        RecipeScan scan = new DeclaredItemRecipeSource(BundledItemRecipeContracts::active).scan(recipes, helper.m_177100_().m_9598_());
        RecipeScan standardScan = new StandardRecipeSource().scan(recipes, helper.m_177100_().m_9598_());
        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        helper.m_246336_(!catalog.entries().isEmpty(), "Production catalog was not published");
        LOGGER.info("PRICING_INTEGRATION production_catalog_items={} active_contracts={}", catalog.entries().size(), BundledItemRecipeContracts.active().size());
        for (String mod : MODS) {
            boolean loaded = ModList.get().isLoaded(mod);
            LOGGER.info("PRICING_INTEGRATION mod={} loaded={}", mod, loaded);
            helper.m_246336_(loaded, "Missing integration test mod: " + mod);
            long registered = recipes.m_44051_().stream().filter(candidate -> candidate.m_6423_().m_135827_().equals(mod)).count();
            // The count of catalog entries in the mod's namespace is only logged; no check depends
            // on it.
            long priced = catalog.entries().stream().filter(entry -> entry.itemId().m_135827_().equals(mod)).count();
            LOGGER.info("PRICING_INTEGRATION mod={} registered_recipes={} production_items={}", mod, registered, priced);
            helper.m_246336_(registered > 0, "Missing release recipes for " + mod);
            // verifySource returns the number of accepted recipes for the mod, so the sum is zero
            // only when neither source accepted anything from it.
            int verified = verifySource(helper, standardScan, catalog, mod, "standard")
                    + verifySource(helper, scan, catalog, mod, "declared");
            helper.m_246336_(verified > 0, "No standard or declared recipes accepted for " + mod);
        }

        // Crystaltine expects 28 occupied slots (8 + 10 + 4 + 4 + 2) producing 4 ingots; the
        // output price is the summed input cost divided by 4, rounded down.
        verifyOracle(helper, scan, catalog, "extendedcrafting:crystaltine_ingot", "extendedcrafting:crystaltine_ingot", 4,
                Map.of("minecraft:diamond", 8, "minecraft:lapis_lazuli", 10, "minecraft:iron_ingot", 4, "minecraft:gold_ingot", 4, "minecraft:nether_star", 2),
                Map.of(), true);
        // The neutron ingot is priced from a test-only anchor of 10,000 instead of the catalog, so
        // the result cannot match production and the pinned-output comparison is turned off.
        verifyOracle(helper, scan, catalog, "avaritia:endest_pearl", "avaritia:endest_pearl", 1,
                Map.of("minecraft:end_stone", 24, "minecraft:ender_pearl", 32, "avaritia:neutron_ingot", 4,
                        "minecraft:nether_star", 1), Map.of(id("avaritia:neutron_ingot"), 10_000L), false);
        // The recipe id and the output item id differ here, which checks that the normalized
        // output follows the recipe's result rather than its name.
        verifyOracle(helper, scan, catalog, "powah:energizing/energized_steel", "powah:steel_energized", 2,
                Map.of("minecraft:iron_ingot", 1, "minecraft:gold_ingot", 1), Map.of(), true);
        verifyOracle(helper, standardScan, catalog, "mekanism:fluid_tank/basic", "mekanism:basic_fluid_tank", 1,
                Map.of("minecraft:iron_ingot", 4, "minecraft:redstone", 4), Map.of(), true);
        verifyOracle(helper, standardScan, catalog, "pipez:item_pipe", "pipez:item_pipe", 16,
                Map.of("minecraft:iron_ingot", 6, "minecraft:dropper", 2, "minecraft:redstone", 1), Map.of(), true);
        verifyOracle(helper, standardScan, catalog, "laserio:logic_chip_raw", "laserio:logic_chip_raw", 4,
                Map.of("minecraft:redstone", 4, "minecraft:gold_nugget", 2, "minecraft:clay_ball", 2,
                        "minecraft:quartz_block", 1), Map.of(), true);

        // These outputs are only required to exist and have their price logged; no expected value
        // is checked.
        for (String output : List.of("powah:crystal_blazing", "powah:crystal_niotic", "powah:crystal_spirited")) {
            Optional<TradeEntry> entry = catalog.find(id(output));
            helper.m_246336_(entry.isPresent(), "Production catalog did not derive " + output);
            LOGGER.info("PRICING_INTEGRATION production_item={} price={}", output, entry.orElseThrow().buyPrice());
        }
        // Both follow-up checks run after the oracles; the declared scan is passed on so its
        // accepted relations can be exercised further.
        DeclaredRecipeExecutionChecks.verify(helper, scan);
        HephaestusBoundaryChecks.verify(helper);
        helper.m_177412_();
    }

    /**
     * Runs the structural checks on one source's accepted recipes for one mod and returns how many
     * it accepted, which may be zero.
     */
    private static int verifySource(GameTestHelper helper, RecipeScan scan, TradeCatalog.Snapshot catalog,
            String mod, String sourceName) {
        List<ValueRecipe> recipes = scan.recipes().stream()
                .filter(recipe -> recipe.recipeId().m_135827_().equals(mod))
                .toList();
        long outputPriced = recipes.stream().filter(recipe -> catalog.find(recipe.outputId()).isPresent()).count();
        // A recipe counts as missing input prices when at least one ingredient has no option whose
        // item has a catalog entry; an ingredient with several options needs just one priced
        // option.
        long inputMissing = recipes.stream()
                .filter(recipe -> recipe.ingredients().stream()
                        .anyMatch(ingredient -> ingredient.options().stream()
                                .noneMatch(option -> catalog.find(option.itemId()).isPresent())))
                .count();
        EnumMap<RecipeSkipReason, Integer> reasons = new EnumMap<>(RecipeSkipReason.class);
        // Skip reasons are tallied per reason only for recipes in this mod's namespace, giving the
        // rejected_by_source breakdown in the log.
        scan.report().skippedRecipes().forEach((recipeId, reason) -> {
            if (recipeId.m_135827_().equals(mod)) {
                reasons.merge(reason, 1, Integer::sum);
            }
        });
        LOGGER.info("PRICING_INTEGRATION mod={} source={} accepted_recipes={} production_resolved_recipe_outputs={} production_unknown_recipe_outputs={} recipes_missing_input_prices={} rejected_by_source={}",
                mod, sourceName, recipes.size(), outputPriced, recipes.size() - outputPriced, inputMissing, reasons);
        // Logs at most three recipes whose output has a catalog price, as examples.
        LOGGER.info("PRICING_INTEGRATION mod={} source={} production_priced_output_examples={}",
                mod, sourceName, recipes.stream()
                        .filter(recipe -> catalog.find(recipe.outputId()).isPresent())
                        .limit(3)
                        .map(recipe -> recipe.recipeId() + " -> " + recipe.outputId() + "=" + catalog.find(recipe.outputId()).orElseThrow().buyPrice())
                        .toList());
        for (ValueRecipe valueRecipe : recipes) {
            // Each accepted recipe is looked up again by id so that its normalized form can be
            // compared with what the registered recipe itself reports.
            var original = helper.m_177100_().m_7465_().m_44043_(valueRecipe.recipeId());
            helper.m_246336_(original.isPresent(), "Accepted relation has no registered source: " + valueRecipe.recipeId());
            ItemStack output = original.orElseThrow().m_8043_(helper.m_177100_().m_9598_());
            // The registered result stack must be non-empty, and its count and item id must equal
            // the normalized output amount and id; a recipe yielding 16 pipes must be normalized
            // with outputAmount 16.
            helper.m_246336_(!output.m_41619_()
                            && valueRecipe.outputAmount() > 0
                            && output.m_41613_() == valueRecipe.outputAmount()
                            && BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()).equals(valueRecipe.outputId()),
                    "Accepted relation changed its source output: " + valueRecipe.recipeId());
            helper.m_246336_(!valueRecipe.ingredients().isEmpty(), "Accepted relation has no inputs: " + valueRecipe.recipeId());
            for (RecipeIngredient ingredient : valueRecipe.ingredients()) {
                helper.m_246336_(!ingredient.options().isEmpty(), "Empty accepted choices: " + valueRecipe.recipeId());
                for (IngredientOption option : ingredient.options()) {
                    // Each accepted choice must have a positive amount and name an item present in
                    // the item registry.
                    helper.m_246336_(option.amount() > 0 && BuiltInRegistries.f_257033_.m_7804_(option.itemId()),
                            "Unregistered or empty accepted input: " + valueRecipe.recipeId());
                }
            }
        }
        return recipes.size();
    }

    /**
     * Recomputes one recipe's price independently: it checks that the normalized shape matches
     * expectedInputs, sums input prices exactly, and compares that sum with the solver's rational
     * trace and its published floor price.
     */
    private static void verifyOracle(GameTestHelper helper, RecipeScan scan, TradeCatalog.Snapshot catalog,
            String recipeName, String outputName, int outputAmount, Map<String, Integer> expectedInputs,
            Map<ResourceLocation, Long> testAnchors, boolean comparePinnedOutput) {
        ResourceLocation recipeId = id(recipeName);
        // If the recipe was not accepted, the error includes the skip reason recorded for that id,
        // which is null when the scan never saw it.
        ValueRecipe recipe = scan.recipes().stream()
                .filter(candidate -> candidate.recipeId().equals(recipeId))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Release recipe was not accepted: " + recipeId
                + "; skip=" + scan.report().skippedRecipes().get(recipeId)));
        helper.m_246336_(recipe.outputId().equals(id(outputName)) && recipe.outputAmount() == outputAmount,
                "Incorrect normalized output for " + recipeId);
        Map<String, Integer> actualInputs = new LinkedHashMap<>();
        for (RecipeIngredient ingredient : recipe.ingredients()) {
            for (IngredientOption option : ingredient.options()) {
                // The oracle only handles recipes where every choice consumes one item and leaves
                // no remainder, so each ingredient slot counts as one unit.
                helper.m_246336_(option.amount() == 1 && option.remainderItemId().isEmpty(),
                        "Unexpected amount or remainder in " + recipeId);
            }
            // Of an ingredient's choices, exactly one distinct item must appear among the expected
            // inputs; that item is credited with one slot, so expectedInputs counts occupied slots
            // per item.
            var matchingChoices = ingredient.options().stream()
                    .map(option -> option.itemId().toString())
                    .filter(expectedInputs::containsKey)
                    .distinct()
                    .toList();
            helper.m_246336_(matchingChoices.size() == 1, "Unexpected normalized choices in " + recipeId);
            actualInputs.merge(matchingChoices.get(0), 1, Integer::sum);
        }
        helper.m_246336_(actualInputs.equals(expectedInputs),
                "Incorrect input multiplicities for " + recipeId + ": expected=" + expectedInputs + ", actual=" + actualInputs);

        Map<ResourceLocation, Long> anchors = new LinkedHashMap<>();
        BigInteger inputTotal = BigInteger.ZERO;
        // Prices come from testAnchors first and otherwise from the production catalog; the same
        // values are handed to the solver as anchors, so both calculations start from identical
        // inputs.
        for (var input : expectedInputs.entrySet()) {
            ResourceLocation inputId = id(input.getKey());
            Long override = testAnchors.get(inputId);
            long inputPrice;
            if (override != null) {
                inputPrice = override;
            } else {
                Optional<TradeEntry> production = catalog.find(inputId);
                helper.m_246336_(production.isPresent(), "Missing production input price: " + inputId);
                inputPrice = production.orElseThrow().buyPrice();
            }
            anchors.put(inputId, inputPrice);
            // BigInteger keeps the weighted sum from overflowing; e.g. 6 iron at 10, 2 droppers at
            // 15 and 1 redstone at 4 gives 60 + 30 + 4 = 94.
            inputTotal = inputTotal.add(BigInteger.valueOf(inputPrice).multiply(BigInteger.valueOf(input.getValue())));
        }
        // The solver sees only this recipe and the input anchors, so its result cannot depend on
        // other production recipes.
        RecipePriceResult result = RecipePriceSolver.solve(anchors, List.of(recipe));
        PriceTrace trace = result.traces().get(recipe.outputId());
        helper.m_246336_(trace != null, "Isolated oracle could not resolve " + recipeId);
        BigInteger divisor = BigInteger.valueOf(outputAmount);
        // The solver's fraction must equal total / outputAmount exactly, compared by
        // cross-multiplying; with a total of 94 over 16, a trace of 47/8 passes because 47 × 16
        // equals 94 × 8.
        helper.m_246336_(trace.numerator().multiply(divisor).equals(inputTotal.multiply(trace.denominator())),
                "Exact rational oracle mismatch for " + recipeId);
        // Integer division rounds down for a non-negative total, so 94 / 16 gives 5;
        // longValueExact throws if the quotient does not fit in a long.
        long expectedPrice = inputTotal.divide(divisor).longValueExact();
        helper.m_246336_(Long.valueOf(expectedPrice).equals(result.prices().get(recipe.outputId())),
                "Published floor oracle mismatch for " + recipeId);
        Optional<TradeEntry> producedOutput = catalog.find(recipe.outputId());
        // Only when the inputs are production prices can the catalog output be expected to equal
        // the isolated result.
        if (comparePinnedOutput) {
            helper.m_246336_(producedOutput.isPresent(), "Missing production output: " + recipe.outputId());
            helper.m_246336_(producedOutput.orElseThrow().buyPrice() == expectedPrice,
                    "Pinned production price differs from independent oracle: " + recipeId
                            + "; expected=" + expectedPrice
                            + ", actual=" + producedOutput.orElseThrow().buyPrice());
        }
        // The production price is logged as UNKNOWN when the catalog has no entry for the output.
        LOGGER.info("PRICING_INTEGRATION oracle={} occupied_slots={} output_count={} exact_cost={}/{} isolated_published_price={} production_price={} test_only_anchors={} status=PASS",
                recipeId, recipe.ingredients().size(), outputAmount, inputTotal, divisor, expectedPrice,
                producedOutput.map(entry -> Long.toString(entry.buyPrice())).orElse("UNKNOWN"), testAnchors);
    }

    /**
     * Parses a namespaced id string such as "minecraft:diamond"; the constructor rejects malformed
     * ids.
     */
    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }
}
