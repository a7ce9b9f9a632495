/*
 * Builds a recipe manager from four JSON recipes in the "test" namespace and runs
 * PricingService.calculate over it with fixed anchor prices. The test checks prices derived with
 * no processing cost and with a 10 % cost per step, each kept as an exact fraction in its trace
 * and floored when published. It also checks that a banknote recipe is skipped as out of scope. A
 * product stays unpriced when an item it hands back has no price or one of its inputs is excluded.
 */
package dev.valnerio.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import dev.valnerio.TestGame;
import dev.valnerio.pricing.recipe.core.PriceTrace;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;

class PricingServiceTest {
    /**
     * A shaped pattern that fills all nine grid cells with one key, so the block recipe needs nine
     * ingots.
     */
    private static final String NINE = "\"pattern\":[\"###\",\"###\",\"###\"]";

    @Test
    void recipesGiveExactPricesWithProcessingCostAndRemainderCredits() {
        MinecraftServer server = TestGame.server();
        RecipeManager recipes = new RecipeManager();
        // Iron block from nine ingots, ingot smelted from raw iron, cake from three milk buckets,
        // two sugar, an egg and three wheat, and a shapeless recipe turning paper into a banknote.
        recipes.m_44024_(List.of(
                recipe("iron_block", "{\"type\":\"minecraft:crafting_shaped\"," + NINE
                        + ",\"key\":{\"#\":{\"item\":\"minecraft:iron_ingot\"}},\"result\":{\"item\":\"minecraft:iron_block\"}}"),
                recipe("iron_ingot", "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:raw_iron\"},"
                        + "\"result\":\"minecraft:iron_ingot\",\"cookingtime\":200}"),
                recipe("cake", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"AAA\",\"BEB\",\"CCC\"],\"key\":{"
                        + "\"A\":{\"item\":\"minecraft:milk_bucket\"},\"B\":{\"item\":\"minecraft:sugar\"},"
                        + "\"E\":{\"item\":\"minecraft:egg\"},\"C\":{\"item\":\"minecraft:wheat\"}},\"result\":{\"item\":\"minecraft:cake\"}}"),
                recipe("note", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:paper\"}],"
                        + "\"result\":{\"item\":\"valnerio:banknote_1\"}}")));
        // Fixed prices the derivation starts from; with no cost, raw iron at 7 gives an ingot at 7
        // and a block at 9 * 7 = 63.
        Map<ResourceLocation, Long> anchors = Map.of(id("minecraft:raw_iron"), 7L, id("minecraft:milk_bucket"), 1100L,
                id("minecraft:bucket"), 300L, id("minecraft:sugar"), 50L, id("minecraft:egg"), 50L,
                id("minecraft:wheat"), 50L, id("minecraft:paper"), 50L);

        // The empty set lists no excluded items, and the last argument is the per-step processing
        // cost in percent, here 0.
        var plain = PricingService.INSTANCE.calculate(recipes, server.m_206579_(), anchors, Set.of(), 0).result();
        assertEquals(7L, plain.prices().get(id("minecraft:iron_ingot")));
        assertEquals(63L, plain.prices().get(id("minecraft:iron_block")));
        // Three milk buckets each hand back a bucket worth 300: 3 * 800 + 2 * 50 + 50 + 3 * 50.
        assertEquals(2700L, plain.prices().get(id("minecraft:cake")));

        var costed = PricingService.INSTANCE.calculate(recipes, server.m_206579_(), anchors, Set.of(), 10);
        var prices = costed.result();
        // Each step adds 10 %, kept exact and floored only when published: 7.7 and 9 * 7.7 * 1.1 = 76.23.
        assertTrace(prices.traces().get(id("minecraft:iron_ingot")), 77, 10, "test:iron_ingot");
        assertTrace(prices.traces().get(id("minecraft:iron_block")), 7623, 100, "test:iron_block");
        // Published prices are floored: 7.7 becomes 7, 76.23 becomes 76, and the cake's 2,700 *
        // 1.1 = 2,970.
        assertEquals(7L, prices.prices().get(id("minecraft:iron_ingot")));
        assertEquals(76L, prices.prices().get(id("minecraft:iron_block")));
        assertEquals(2970L, prices.prices().get(id("minecraft:cake")));
        // The milk bucket is an anchor, so it keeps its 1,100 and no cost is added to it.
        assertEquals(1100L, prices.prices().get(id("minecraft:milk_bucket")));
        // A banknote is never a commodity: its recipe is skipped with the reason and nothing is priced.
        assertEquals(RecipeSkipReason.OUT_OF_SCOPE_ITEM, costed.scanReport().skippedRecipes().get(id("test:note")));
        assertFalse(prices.traces().containsKey(id("valnerio:banknote_1")));

        // Without a price for the bucket the cake's remainder has no credit, so the cake stays unpriced;
        // a banned (excluded) input keeps its products unpriced too.
        Map<ResourceLocation, Long> noBucket = new HashMap<>(anchors);
        // The bucket anchor is removed so the cake gets no remainder credit, and raw iron is
        // passed in the excluded set.
        noBucket.remove(id("minecraft:bucket"));
        var partial = PricingService.INSTANCE.calculate(recipes, server.m_206579_(), noBucket,
                Set.of(id("minecraft:raw_iron")), 10).result();
        assertFalse(partial.prices().containsKey(id("minecraft:cake")));
        assertFalse(partial.prices().containsKey(id("minecraft:iron_ingot")));
        assertFalse(partial.prices().containsKey(id("minecraft:iron_block")));
    }

    /**
     * The numerator and denominator are compared exactly, so an equal fraction with other terms,
     * such as 154/20 for 7.7, would fail.
     */
    private static void assertTrace(PriceTrace trace, long numerator, long denominator, String recipeId) {
        assertEquals(BigInteger.valueOf(numerator), trace.numerator());
        assertEquals(BigInteger.valueOf(denominator), trace.denominator());
        assertEquals(id(recipeId), trace.recipeId().orElseThrow());
    }

    /**
     * Each recipe gets the id "test:" + path; traces and the skip report refer to recipes by these
     * ids.
     */
    private static Recipe<?> recipe(String path, String json) {
        return RecipeManager.m_44045_(id("test:" + path), JsonParser.parseString(json).getAsJsonObject());
    }

    private static ResourceLocation id(String id) {
        return new ResourceLocation(id);
    }
}
