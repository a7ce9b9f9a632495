/*
 * Game tests that run the mod-recipe pricing pipeline against the live server's recipe manager and
 * check the results against hand-worked fractions. One test runs the full PricingService
 * calculation over the bundled anchor prices and checks five Create/MNA target items against both
 * the solver result and the TradeCatalog snapshot, building diagnostics only when a target fails.
 * The other tests scan one mod's recipes through ModProcessingRecipeSource, pick relations by
 * recipe id, compare their normalized inputs and output counts with expected tables, and price
 * them alone with RecipePriceSolver from prices fixed in the code. Shared helpers compare an exact
 * numerator/denominator trace and its floored published price.
 */
package dev.valnerio.gametest;

import com.mojang.logging.LogUtils;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.pricing.PricingService;
import dev.valnerio.pricing.anchor.AnchorLoader;
import dev.valnerio.pricing.recipe.compat.BundledModRecipeAdapters;
import dev.valnerio.pricing.recipe.compat.GraphResource;
import dev.valnerio.pricing.recipe.compat.ModProcessingRecipeSource;
import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.PriceTrace;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipePriceResult;
import dev.valnerio.pricing.recipe.core.RecipePriceSolver;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/** Runs the actual Create/MNA default release path in a real server. */
@GameTestHolder("valnerio_compat")
@PrefixGameTestTemplate(false)
public final class ModRecipeIntegrationGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ModRecipeIntegrationGameTests() {}

    /** Closes the full default chain for the reviewed Create/MNA target list. */
    @GameTest(template = "terminal_crafting_empty")
    public static void productionDefaultsCloseRealCreateAndMnaChains(GameTestHelper helper) throws IOException {
        // The same four-mod list is checked again in scan(), so every test asserts the full
        // dependency set before touching recipes.
        for (String mod : List.of("create", "mna", "curios", "geckolib")) {
            helper.m_246336_(ModList.get().isLoaded(mod), "Missing pinned test dependency " + mod);
        }
        Map<ResourceLocation, TradeEntry> bundled = AnchorLoader.loadBundledVanilla();
        // The anchor count must match exactly; the closing log line repeats the same 338.
        helper.m_246336_(bundled.size() == 338, "Expected the reviewed 338 bundled anchors, got " + bundled.size());
        // Only each entry's buyPrice is passed on as a fixed price; the rest of the TradeEntry is
        // not used by the calculation.
        Map<ResourceLocation, Long> fixed = new LinkedHashMap<>();
        bundled.forEach((item, entry) -> fixed.put(item, entry.buyPrice()));
        ServerLevel level = helper.m_177100_();
        // Receives the live recipe manager, the level's m_9598_() value, the fixed prices and a
        // set holding the two emerald ids.
        PricingService.Calculation calculation = PricingService.INSTANCE.calculate(
                level.m_7465_(),
                level.m_9598_(),
                fixed,
                Set.of(id("minecraft:emerald"), id("minecraft:emerald_block")));
        RecipePriceResult result = calculation.result();
        // The snapshot is read after calculate() and must hold entries before any target is looked
        // up in it.
        TradeCatalog.Snapshot published = TradeCatalog.snapshot();
        helper.m_246336_(!published.entries().isEmpty(), "Production catalog has not been published");
        // Key is the target output item; value is a source recipe id used only to fetch that
        // recipe's skip reason for logs and failure text.
        Map<String, String> targets = Map.of(
                "create:iron_sheet", "create:pressing/iron_ingot",
                "create:brass_ingot", "create:mixing/brass_ingot",
                "mna:arcane_ash", "mna:arcanefurnace/arcane_ash",
                "mna:rune_marking", "mna:runeforging/runeforge_marking",
                "mna:constructs/rune_rod", "mna:runeforging/constructs/runeforge_construct_rod");
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, String> target : targets.entrySet()) {
            ResourceLocation output = id(target.getKey());
            PriceTrace trace = result.traces().get(output);
            Long price = result.prices().get(output);
            Optional<TradeEntry> entry = published.find(output);
            // Logs the resolved flag, floored price, exact fraction, catalog price and skip
            // reason, so each target leaves a log line even when it passes.
            LOGGER.info(
                    "MOD_RECIPE_INTEGRATION production_item={} default_resolved={} default_price={} "
                            + "default_exact={} published_price={} source_rejection={}",
                    output,
                    trace != null,
                    price,
                    trace == null ? "UNRESOLVED" : trace.numerator() + "/" + trace.denominator(),
                    entry.map(value -> Long.toString(value.buyPrice())).orElse("UNRESOLVED"),
                    calculation.scanReport().skippedRecipes().get(id(target.getValue())));
            // Checks run in order: a missing trace, a missing price or a price of zero or below
            // counts as unresolved before publication or price equality is considered.
            if (trace == null || price == null || price <= 0L) {
                failures.add("default unresolved: " + output);
            } else if (entry.isEmpty()) {
                failures.add("default resolved but unpublished: " + output);
            } else if (entry.orElseThrow().buyPrice() != price) {
                failures.add("default/catalog price mismatch: " + output);
            }
        }
        if (!failures.isEmpty()) {
            // Diagnostics run only on failure and rescan with no mod filter, so producers whose
            // inputs come from any mod are included.
            RecipeScan normalized = new ModProcessingRecipeSource(BundledModRecipeAdapters.create())
                    .scan(level.m_7465_(), level.m_9598_());
            for (Map.Entry<String, String> target : targets.entrySet()) {
                // Targets that got a price are skipped here, so unpublished or mismatched targets
                // carry only their earlier failure message.
                if (result.prices().containsKey(id(target.getKey()))) {
                    continue;
                }
                List<ValueRecipe> producers = normalized.recipes().stream()
                        .filter(recipe -> recipe.outputId().equals(id(target.getKey())))
                        .toList();
                // With no normalized producer, the only clue left is the scan's skip reason for
                // the expected source recipe.
                if (producers.isEmpty()) {
                    failures.add(target.getKey() + " has no extracted producer; rejection="
                            + calculation.scanReport().skippedRecipes().get(id(target.getValue())));
                }
                for (ValueRecipe producer : producers) {
                    // Keeps only ingredient slots where no option item has a trace, listing each
                    // option as text; a slot offering A x 1 or B x 2 with neither priced yields [A
                    // x 1, B x 2].
                    List<List<String>> missing = producer.ingredients().stream()
                            .filter(ingredient -> ingredient.options().stream()
                            .noneMatch(option -> result.traces().containsKey(option.itemId())))
                            .map(ingredient -> ingredient.options().stream()
                            .map(option -> option.itemId() + " x " + option.amount()).toList())
                            .toList();
                    // Adds whether the solver flagged this recipe as cyclic or its output as below
                    // minimum or above maximum, which separates blocked inputs from bounds
                    // rejections.
                    String detail = producer.recipeId() + " unavailable input alternatives=" + missing
                            + "; cyclic=" + result.report().cyclicCandidateRecipeIds().contains(producer.recipeId())
                            + "; below_minimum=" + result.report().belowMinimumItemIds().contains(producer.outputId())
                            + "; above_maximum=" + result.report().aboveMaximumItemIds().contains(producer.outputId());
                    failures.add(detail);
                    LOGGER.error("MOD_RECIPE_INTEGRATION production_chain_break={}", detail);
                }
            }
        }
        // All collected failures are reported together in one message rather than stopping at the
        // first target.
        helper.m_246336_(failures.isEmpty(),
                "Actual default production chains did not close: " + failures);
        LOGGER.info("MOD_RECIPE_INTEGRATION production_defaults anchors=338 targets=5 real_resolved=5 published=5 synthetic_anchors=0 status=PASS");
        helper.m_177412_();
    }

    /** Verifies Create pressing and mixing output counts and consumed inputs. */
    @GameTest(template = "terminal_crafting_empty")
    public static void createPressingAndMixingPreserveActualQuantities(GameTestHelper helper) {
        // The scan keeps only Create recipes; both relations are priced from the prices given
        // here, not the bundled anchors.
        RecipeScan scan = scan(helper, "create");
        verifySingle(helper, scan, "create:pressing/iron_ingot", "create:iron_sheet", 1,
                Map.of("minecraft:iron_ingot", 1), Map.of("minecraft:iron_ingot", 101L));
        // Brass costs 103 + 211 = 314 for two ingots, so the exact price is 314/2 and the floor is
        // 157.
        verifySingle(helper, scan, "create:mixing/brass_ingot", "create:brass_ingot", 2,
                Map.of("minecraft:copper_ingot", 1, "create:zinc_ingot", 1),
                Map.of("minecraft:copper_ingot", 103L, "create:zinc_ingot", 211L));
        helper.m_177412_();
    }

    /**
     * Checks the Create invariants for precision mechanisms: one verified
     * internal sequence batch, unit-bearing ratios, every pinned outcome, and
     * expected-value cost conservation across a chained weighted branch.
     */
    @GameTest(template = "terminal_crafting_empty")
    public static void createSequencePreservesLoopsWeightsAndBatchValue(GameTestHelper helper) {
        RecipeScan scan = scan(helper, "create");
        String name = "create:sequenced_assembly/precision_mechanism";
        // The sequenced assembly must normalize to one relation producing a single internal batch
        // resource rather than a real item.
        ValueRecipe batch = relation(helper, scan, name);
        helper.m_246336_(GraphResource.isInternal(batch.outputId()) && batch.outputAmount() == 1,
                "Sequence must expose exactly one physical input batch");
        Map<String, Integer> ingredients = Map.of(
                "create:golden_sheet", 1,
                "create:cogwheel", 5,
                "create:large_cogwheel", 5,
                "minecraft:iron_nugget", 5);
        verifyInputs(helper, batch, ingredients);
        // Batch cost 2758 = 1103 + 5 * 107 + 5 * 211 + 5 * 13, matching the input counts above.
        Map<String, Long> prices = Map.of(
                "create:golden_sheet", 1103L,
                "create:cogwheel", 107L,
                "create:large_cogwheel", 211L,
                "minecraft:iron_nugget", 13L);
        long batchCost = 2758L;
        RecipePriceResult acquisition = RecipePriceSolver.solve(anchors(prices), List.of(batch));
        // The batch is priced as one unit, so its exact cost is 2758/1.
        assertPrice(helper, acquisition, batch.outputId(), batchCost, 1L);

        // Outcome weights sum to 150, the total weight named in the closing log line.
        Map<String, Integer> weights = Map.of(
                "create:precision_mechanism", 120,
                "create:golden_sheet", 8,
                "create:andesite_alloy", 8,
                "create:cogwheel", 5,
                "minecraft:gold_nugget", 3,
                "create:shaft", 2,
                "create:crushed_raw_gold", 2,
                "minecraft:iron_ingot", 1,
                "minecraft:clock", 1);
        // Outcome relations are found by Create recipe ids whose m_135815_() starts with the
        // sequence id's m_135815_() followed by /valnerio_output_.
        List<ValueRecipe> outputs = scan.recipes().stream()
                .filter(rule -> rule.recipeId().m_135827_().equals("create"))
                .filter(rule -> rule.recipeId().m_135815_()
                        .startsWith(id(name).m_135815_() + "/valnerio_output_"))
                .toList();
        // Exactly nine relations with nine distinct outputs must exist, one per weighted outcome.
        helper.m_246336_(outputs.size() == 9 && outputs.stream().map(ValueRecipe::outputId).distinct().count() == 9L,
                "Sequence lost or duplicated weighted outcomes: " + outputs.size());
        // The batch is the only anchor here, so each outcome price comes purely from splitting the
        // batch value.
        RecipePriceResult distributed = RecipePriceSolver.solve(Map.of(batch.outputId(), batchCost), outputs);
        for (ValueRecipe output : outputs) {
            Integer weight = weights.get(output.outputId().toString());
            helper.m_246336_(weight != null, "Unexpected sequence output " + output.outputId());
            // Each outcome must have exactly one ingredient slot whose sole option is the verified
            // batch.
            helper.m_246336_(output.ingredients().size() == 1
                    && output.ingredients().get(0).options().size() == 1
                    && output.ingredients().get(0).options().get(0).itemId().equals(batch.outputId()),
                    "Sequence output must derive from the one verified batch");
            // Expected price is batchCost * 150 / (9 * weight): the precision mechanism gives
            // 413700/1080 = 6895/18, floor 383; the clock gives 413700/9, floor 45966.
            assertPrice(helper, distributed, output.outputId(), batchCost * 150L, 9L * weight);
            PriceTrace trace = distributed.traces().get(output.outputId());
            // Restates the same fraction as price * weight / 150 = batchCost / 9, so each
            // outcome's probability-weighted value returns exactly one ninth of the batch cost.
            helper.m_246336_(trace.numerator().multiply(BigInteger.valueOf(weight * 9L))
                    .equals(BigInteger.valueOf(batchCost * 150L).multiply(trace.denominator())),
                    "Expected proceeds do not preserve this outcome's one-ninth batch share");
        }

        // Solving the batch and its outcomes together from ingredient prices must give the same
        // 6895/18, showing no value is lost between the two steps.
        RecipePriceResult chained = RecipePriceSolver.solve(anchors(prices),
                Stream.concat(Stream.of(batch), outputs.stream()).toList());
        assertPrice(helper, chained, id("create:precision_mechanism"), 6895L, 18L);
        LOGGER.info("MOD_RECIPE_INTEGRATION oracle={} inputs={} loops=5 outcomes=9 total_weight=150 batch_cost={} precision_exact=6895/18 expected_value_conserved=true status=PASS",
                name, ingredients, batchCost);
        helper.m_177412_();
    }

    /** Checks MNA arcane furnace, runescribing and runeforging relations. */
    @GameTest(template = "terminal_crafting_empty")
    public static void mnaFurnaceAndReusablePatternsMatchMachineConsumption(GameTestHelper helper) {
        // The scan keeps only MNA recipes; furnace outputs of four per input and runeforging
        // outputs of 16 or 4 test the count division.
        RecipeScan scan = scan(helper, "mna");
        // Arcane ash: 103 / 4 gives exact 103/4, floor 25.
        verifySingle(helper, scan, "mna:arcanefurnace/arcane_ash", "mna:arcane_ash", 4,
                Map.of("mna:arcane_compound", 1), Map.of("mna:arcane_compound", 103L));
        verifySingle(helper, scan, "mna:arcanefurnace/bone_ash", "mna:bone_ash", 4,
                Map.of("minecraft:bone", 1), Map.of("minecraft:bone", 107L));
        verifySingle(helper, scan, "mna:runescribing/runescribe_marking", "mna:rune_pattern_marking", 1,
                Map.of("mna:rune_pattern", 1), Map.of("mna:rune_pattern", 211L));
        // Rune marking: 307 + 4 * 109 = 743 over 16 outputs, floor 46.
        verifySingle(helper, scan, "mna:runeforging/runeforge_marking", "mna:rune_marking", 16,
                Map.of("mna:rune_pattern_marking", 1, "mna:superheated_vinteum_ingot", 4),
                Map.of("mna:rune_pattern_marking", 307L, "mna:superheated_vinteum_ingot", 109L));
        // Rune rod: 401 + 4 * 211 = 1245 over 4 outputs, floor 311.
        verifySingle(helper, scan, "mna:runeforging/constructs/runeforge_construct_rod", "mna:constructs/rune_rod", 4,
                Map.of("mna:constructs/rune_pattern_rod", 1, "mna:superheated_purified_vinteum_ingot", 4),
                Map.of("mna:constructs/rune_pattern_rod", 401L, "mna:superheated_purified_vinteum_ingot", 211L));
        helper.m_177412_();
    }

    /**
     * Builds a scan limited by mod::equals, requires at least one accepted relation, and logs live
     * recipe, normalized relation and rejection counts for that mod.
     */
    private static RecipeScan scan(GameTestHelper helper, String mod) {
        for (String dependency : List.of("create", "mna", "curios", "geckolib")) {
            helper.m_246336_(ModList.get().isLoaded(dependency),
                    "Missing pinned test dependency " + dependency);
        }
        RecipeManager manager = helper.m_177100_().m_7465_();
        RecipeScan scan = new ModProcessingRecipeSource(BundledModRecipeAdapters.create(), mod::equals)
                .scan(manager, helper.m_177100_().m_9598_());
        helper.m_246336_(!scan.recipes().isEmpty(), "No live recipes accepted for " + mod);
        // Counts the manager's recipes whose m_6423_().m_135827_() equals the mod, for comparison
        // with accepted relations and rejections.
        LOGGER.info("MOD_RECIPE_INTEGRATION mod={} loaded_recipes={} normalized_relations={} rejected_recipes={}",
                mod,
                manager.m_44051_().stream()
                        .filter(recipe -> recipe.m_6423_().m_135827_().equals(mod)).count(),
                scan.recipes().size(),
                scan.report().skippedRecipes().size());
        return scan;
    }

    /**
     * Requires the recipe to exist in the live manager and exactly one normalized relation with
     * that recipe id; the failure message carries the skip reason.
     */
    private static ValueRecipe relation(GameTestHelper helper, RecipeScan scan, String name) {
        ResourceLocation key = id(name);
        helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(key).isPresent(),
                "Pinned release recipe is absent: " + name);
        List<ValueRecipe> found = scan.recipes().stream()
                .filter(recipe -> recipe.recipeId().equals(key)).toList();
        helper.m_246336_(found.size() == 1,
                "Expected one source relation for " + name + "; found=" + found.size()
                        + "; skip=" + scan.report().skippedRecipes().get(key));
        return found.get(0);
    }

    /**
     * Checks one relation's output id and count and its inputs, then solves it alone and expects
     * exact cost / outputAmount with its floor as the price.
     */
    static void verifySingle(GameTestHelper helper, RecipeScan scan, String name, String output,
                             int outputAmount, Map<String, Integer> inputs, Map<String, Long> prices) {
        ValueRecipe recipe = relation(helper, scan, name);
        helper.m_246336_(recipe.outputId().equals(id(output)) && recipe.outputAmount() == outputAmount,
                "Unexpected normalized output for " + name + ": " + recipe.outputId()
                        + " x " + recipe.outputAmount());
        verifyInputs(helper, recipe, inputs);
        // Every input key needs a price: a missing one makes prices.get return null and unboxing
        // throws NullPointerException. Iron sheet gives 101 * 1 = 101.
        long cost = inputs.entrySet().stream()
                .mapToLong(entry -> prices.get(entry.getKey()) * entry.getValue()).sum();
        RecipePriceResult result = RecipePriceSolver.solve(anchors(prices), List.of(recipe));
        assertPrice(helper, result, recipe.outputId(), cost, outputAmount);
        LOGGER.info("MOD_RECIPE_INTEGRATION oracle={} inputs={} output={} count={} exact_cost={}/{} status=PASS",
                name, inputs, output, outputAmount, cost, outputAmount);
    }

    /**
     * Rebuilds the recipe's inputs as item to amount, counting only options named in the expected
     * map, and requires an exact match.
     */
    static void verifyInputs(GameTestHelper helper, ValueRecipe recipe, Map<String, Integer> expected) {
        Map<String, Integer> actual = new LinkedHashMap<>();
        for (RecipeIngredient ingredient : recipe.ingredients()) {
            List<IngredientOption> choices = ingredient.options().stream()
                    .filter(option -> expected.containsKey(option.itemId().toString()))
                    .toList();
            // Each slot must offer exactly one expected item; a slot whose options include two
            // expected items fails, as does a slot offering none.
            helper.m_246336_(choices.size() == 1,
                    "An input slot does not match exactly one oracle material: " + recipe.recipeId() + " "
                            + ingredient);
            IngredientOption choice = choices.get(0);
            helper.m_246336_(choice.remainderItemId().isEmpty(),
                    "Unexpected remainder in " + recipe.recipeId());
            // Slots naming the same item add their amounts; addExact throws ArithmeticException on
            // int overflow instead of wrapping.
            actual.merge(choice.itemId().toString(), choice.amount(), Math::addExact);
        }
        // Map equality ignores order, so only missing, extra or differently counted items fail.
        helper.m_246336_(actual.equals(expected),
                "Material mismatch for " + recipe.recipeId() + ": expected=" + expected + ", actual=" + actual);
    }

    /**
     * Checks the exact trace as a fraction and the published price as its floor.
     */
    static void assertPrice(GameTestHelper helper, RecipePriceResult result, ResourceLocation output,
                            long numerator, long denominator) {
        var trace = result.traces().get(output);
        helper.m_246336_(trace != null, "No exact price for " + output);
        // Cross-multiplication in BigInteger compares fractions without reducing them or
        // overflowing long, so 6895/18 matches 13790/36.
        helper.m_246336_(trace.numerator().multiply(BigInteger.valueOf(denominator))
                .equals(BigInteger.valueOf(numerator).multiply(trace.denominator())),
                "Rational cost mismatch for " + output + "; expected=" + numerator + "/" + denominator
                        + "; actual=" + trace.numerator() + "/" + trace.denominator());
        // Integer division floors positive values, so 6895/18 expects 383; a missing published
        // price compares as null and fails.
        helper.m_246336_(Long.valueOf(numerator / denominator).equals(result.prices().get(output)),
                "Published floor mismatch for " + output);
    }

    /**
     * Converts the string-keyed test prices into the ResourceLocation-keyed anchor map the solver
     * takes.
     */
    private static Map<ResourceLocation, Long> anchors(Map<String, Long> prices) {
        Map<ResourceLocation, Long> anchors = new LinkedHashMap<>();
        prices.forEach((name, price) -> anchors.put(id(name), price));
        return anchors;
    }

    /**
     * Parses a "namespace:path" string such as "create:iron_sheet" into a ResourceLocation.
     */
    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }
}
