/*
 * Works against the catalog of the shared running game. It checks that the iron block is priced at
 * nine ingots and that the price command reports that price as recipe-derived. It then sets the
 * processing cost in the market rules to 10 and checks that only the block's price rises, by that
 * percentage, while the ingot and coal keep theirs. The rules are restored in finally.
 */
package dev.valnerio.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.value.CurrencyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class RecipeDerivedPricesTest {
    private static final ResourceLocation INGOT = new ResourceLocation("minecraft:iron_ingot");
    private static final ResourceLocation BLOCK = new ResourceLocation("minecraft:iron_block");
    private static final ResourceLocation COAL = new ResourceLocation("minecraft:coal");

    @Test
    void recipePricesReachTheCatalogAndFollowTheProcessingCost() {
        MinecraftServer server = TestGame.server();
        // Baselines taken before the rules change; the ingot and coal must keep these prices when
        // the processing cost is set.
        long ingot = price(INGOT);
        long coal = price(COAL);
        assertEquals(9 * ingot, price(BLOCK));
        Component derived = Component.m_237115_("commands.valnerio.price.source.recipe_derived");
        // The command's output is expected as exactly one chat line, made from the same
        // translation key with the block id, the exact amount and the recipe-derived source.
        assertEquals(List.of(Component.m_237110_("commands.valnerio.price.show.priced", BLOCK,
                CurrencyFormat.exact(9 * ingot), derived).getString()), console(server, "/valem price show minecraft:iron_block"));

        MarketRulesData data = MarketRulesData.get(server);
        MarketRules before = data.rules();
        try {
            // Copies every field of the old rules except the fifth, which is set to 10; the update
            // passes the current rules revision and returns true when it is accepted.
            assertTrue(TradeCatalogValuation.updateMarketRules(server, data.revision(), new MarketRules(before.sellPercent(),
                    before.dailyOrderLimit(), before.dailyAmountLimit(), before.durationTicks(), 10,
                    before.priceFluctuation(), before.allItemsUnlocked())));
            // Integer arithmetic floors the result: with an ingot at 700, 9 * 700 * 110 / 100 =
            // 6,930.
            assertEquals(9 * ingot * 110 / 100, price(BLOCK));
            assertEquals(ingot, price(INGOT));
            assertEquals(coal, price(COAL));
        } finally {
            TradeCatalogValuation.updateMarketRules(server, data.revision(), before);
        }
        // After the restore the block is back to exactly nine ingots.
        assertEquals(9 * ingot, price(BLOCK));
    }

    private static long price(ResourceLocation id) {
        return TradeCatalog.snapshot().find(id).orElseThrow().buyPrice();
    }

    /**
     * Swaps the static chat hook for a collector while the command runs and puts the old hook back
     * in finally, even when the command throws.
     */
    private static List<String> console(MinecraftServer server, String command) {
        List<String> said = new ArrayList<>();
        BiConsumer<String, String> chat = MinecraftServer.CHAT;
        MinecraftServer.CHAT = (name, text) -> said.add(text);
        try {
            server.m_129892_().m_230957_(server.m_129893_(), command);
        } finally {
            MinecraftServer.CHAT = chat;
        }
        return said;
    }
}
