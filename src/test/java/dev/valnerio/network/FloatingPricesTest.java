/*
 * Tests each player's floating prices. The first test runs on a live server and trades through
 * PendingTradeService as the terminal does, reading quotes from MarketTradePricing. It checks that
 * a purchase raises only the buyer's quote, that the rise shrinks with ticks and with sleeping
 * through the night, and that a sale lowers it. The other two tests use PersonalMarketData
 * directly: revision- and clock-checked pressure changes, half-life decay, a day time set back,
 * zero pressure, and the shape of PriceFluctuationCurve. They also check that a broken save blocks
 * changes yet writes back exactly as loaded. The first test swaps the market rules and puts the
 * old ones back in finally.
 */
package dev.valnerio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.PriceFluctuationCurve;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeStatus;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J12: each player's own floating price moves with their trades and recovers as game time passes. */
class FloatingPricesTest {
    private static final ResourceLocation DIAMOND = new ResourceLocation("minecraft", "diamond");

    @Test
    void purchasesRaiseTheBuyersPriceWhichRecoversWithTimeAndSalesLowerIt() {
        ServerPlayer bea = TerminalClient.serverPlayer("FloatBea");
        ServerPlayer cal = TerminalClient.serverPlayer("FloatCal");
        MinecraftServer server = bea.f_8924_;
        MarketRules before = MarketRulesData.get(server).rules();
        TradeMenu menu = TerminalClient.openLink(bea);
        try {
            // Sell percent 100, both daily limits 0, duration 0, the current processing cost, and
            // price fluctuation on.
            MarketRulesTest.restore(server, new MarketRules(100, 0L, 0L, 0, before.processingCostPercent(), true, true));
            // A million in credit so the 64-diamond purchase can be paid at rising prices.
            CreditLedger.get(server).credit(bea.m_20148_(), 1_000_000L);
            long base = quote(bea);
            // With no pressure, the quote for one diamond is 10,000.
            assertEquals(10_000L, base);
            assertEquals(TradeStatus.SUCCESS, trade(bea, menu, 1, true));
            long raised = quote(bea);
            assertTrue(raised > base, raised + " after buying 64");
            // Cal has not traded, so his quote stays at base: pressure is kept per player.
            assertEquals(base, quote(cal));

            TerminalClient.tick(3_000);
            long recovered = quote(bea);
            assertTrue(recovered < raised && recovered > base, recovered + " after 3000 ticks, was " + raised);
            // Sleeping through the night, from nightfall, counts as the skipped time.
            long dayTime = server.m_129783_().m_46468_();
            server.m_129783_().m_8615_(dayTime - dayTime % 24_000 + 13_000);
            server.m_129783_().sleepThroughNight();
            long slept = quote(bea);
            assertTrue(slept < recovered && slept > base, slept + " after sleeping, was " + recovered);

            // Fills the sale slot with 64 of f_42415_ for the sell below.
            menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 64));
            assertEquals(TradeStatus.SUCCESS, trade(bea, menu, 2, false));
            assertTrue(quote(bea) < slept);
            assertEquals(base, quote(cal));
        } finally {
            MarketRulesTest.restore(server, before);
            bea.m_6915_();
        }
    }

    @Test
    void pressureChangesOnlyAgainstTheCurrentRevisionAndDecaysWithTheClock() {
        PersonalMarketData data = new PersonalMarketData();
        UUID player = UUID.randomUUID();
        // Puts the data's clock at 100.
        data.advanceTicks(100);
        // A change is taken only at the current clock and the player's current revision: clock 101
        // is refused, and so is revision 1 while the player is at 0.
        assertFalse(data.apply(player, DIAMOND, BigDecimal.TEN, 101, 0));
        assertFalse(data.apply(player, DIAMOND, BigDecimal.TEN, 100, 1));
        // The accepted change moves the player's revision to 1, so the next call, at the right
        // revision but at clock 50, is refused.
        assertTrue(data.apply(player, DIAMOND, BigDecimal.TEN, 100, 0));
        assertFalse(data.apply(player, DIAMOND, BigDecimal.ONE, 50, 1));
        assertEquals(1, data.revision(player));
        assertEquals(0, data.revision(UUID.randomUUID()));

        data.advanceTicks(PriceFluctuationCurve.HALF_LIFE_TICKS);
        // After one half-life, the pressure of 10 reads exactly 5; compareTo ignores the
        // BigDecimal scale.
        assertEquals(0, new BigDecimal(5).compareTo(data.readPressure(player, DIAMOND, data.clock())));
        // A day time set back counts nothing.
        long clock = data.clock();
        // The second value is below the first, so the clock stays where it was.
        data.advanceSleep(24_000, 1_000);
        assertEquals(clock, data.clock());
        assertThrows(IllegalArgumentException.class, () -> data.advanceTicks(-1));

        // Zero pressure is dropped; the curve is flat within one unit and rises or falls beyond it.
        assertTrue(data.apply(player, DIAMOND, BigDecimal.ZERO, data.clock(), 1));
        assertTrue(data.snapshot(player).states().isEmpty());
        // At zero pressure, buying one unit costs exactly the 10,000 base.
        assertEquals(10_000L, PriceFluctuationCurve.buyTotal(10_000L, BigDecimal.ZERO, 1));
        assertTrue(PriceFluctuationCurve.buyTotal(10_000L, BigDecimal.TEN, 1) > 10_000L);
        assertTrue(PriceFluctuationCurve.sellTotal(10_000L, BigDecimal.TEN.negate(), 1, 100) < 10_000L);
        // At zero pressure, the last argument scales the total as a percent: 10,000 × 50 / 100 =
        // 5,000.
        assertEquals(5_000L, PriceFluctuationCurve.sellTotal(10_000L, BigDecimal.ZERO, 1, 50));
    }

    @Test
    void aBrokenSaveBlocksChangesAndIsWrittenBackUnchanged() {
        PersonalMarketData data = new PersonalMarketData();
        UUID player = UUID.randomUUID();
        data.advanceTicks(10);
        // A pressure of 2.5 applied at clock 10 and revision 0, both current.
        assertTrue(data.apply(player, DIAMOND, new BigDecimal("2.5"), 10, 0));
        CompoundTag saved = data.m_7176_(new CompoundTag());
        PersonalMarketData loaded = PersonalMarketData.load(saved);
        assertEquals(data.clock(), loaded.clock());
        assertEquals(data.snapshot(player), loaded.snapshot(player));

        CompoundTag broken = saved.m_6426_();
        // A clock of 5 in the copied save makes load mark the data unavailable, as the next assert
        // shows.
        broken.m_128356_("clock", 5L);
        PersonalMarketData unavailable = PersonalMarketData.load(broken);
        assertFalse(unavailable.available());
        // Changes are refused while the data is unavailable, and advancing the ticks still leaves
        // the written tag equal to the broken input.
        assertFalse(unavailable.applyBatch(player, Map.of(DIAMOND, BigDecimal.ONE), 0, 0));
        unavailable.advanceTicks(100);
        assertEquals(broken, unavailable.m_7176_(new CompoundTag()));
    }

    /** The buyer's price of one more diamond now. */
    private static long quote(ServerPlayer player) {
        // Prices a single unit from the catalog buy price with the player's current personal
        // market state.
        return MarketTradePricing.current(player.f_8924_, player.m_20148_())
                .buy(player.f_8924_, DIAMOND, TradeCatalog.snapshot().find(DIAMOND).orElseThrow().buyPrice(), 1);
    }

    /** Buys or sells 64 diamonds at the quote the server has just issued to the player, as the terminal does. */
    private static TradeStatus trade(ServerPlayer player, TradeMenu menu, long requestId, boolean buy) {
        MinecraftServer server = player.f_8924_;
        MarketRules rules = MarketRulesData.get(server).rules();
        // Sends the player's market state first, then reads the catalog, wallet and rules
        // revisions and the market clock and revision just before submitting, so the request
        // matches the current state.
        PersonalMarketSync.send(player, rules.priceFluctuation(), rules.sellPercent());
        PersonalMarketData market = PersonalMarketData.get(server);
        WalletId wallet = WalletId.personal(player.m_20148_());
        long walletRevision = CreditLedger.get(server).view(wallet).revision();
        long catalog = TradeCatalog.snapshot().revision(), rulesRevision = MarketRulesData.get(server).revision();
        return (buy
                ? PendingTradeService.submitBuy(player, menu, catalog, requestId, wallet, walletRevision, DIAMOND, 64,
                        rulesRevision, market.clock(), market.revision(player.m_20148_()))
                : PendingTradeService.submitSell(player, menu, catalog, requestId, wallet, walletRevision, rulesRevision,
                        market.clock(), market.revision(player.m_20148_()))).status();
    }
}
