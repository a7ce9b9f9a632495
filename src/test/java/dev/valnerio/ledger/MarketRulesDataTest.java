/*
 * Exercises MarketRulesData on its own, without a server. The first test covers revision-guarded
 * rule updates, per-player daily usage, and a save and load round trip. It then edits copies of
 * the saved tag to show how load handles both limits set at once, an invalid rules record and a
 * different schema. The second test checks the daily amount allowance against recorded usage and
 * the day it was recorded on.
 */
package dev.valnerio.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.config.MarketRules;
import dev.valnerio.service.TradeStatus;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** J11: the market rules and daily usage as the world keeps them. */
class MarketRulesDataTest {
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void rulesRevisionAndUsageSurviveASaveAndBadSavesFallBack() {
        MarketRulesData data = new MarketRulesData();
        MarketRules rules = new MarketRules(40, 0L, 5_000L, 20, 10, true, true);
        // updateRules takes the revision the caller expects: 1 is refused while the revision is 0,
        // and 0 is accepted and moves it to 1.
        assertFalse(data.updateRules(1, rules));
        assertTrue(data.updateRules(0, rules));
        // Saving the same rules again at revision 1 is accepted, yet the revision stays at 1, as
        // the next assert shows.
        assertTrue(data.updateRules(1, rules));
        assertEquals(1, data.revision());
        // Records one order of 1,200 on day 3, read back after loading as Usage(day 3, 1 order,
        // 1,200).
        data.record(PLAYER, 3, 1_200L);

        CompoundTag saved = data.m_7176_(new CompoundTag());
        MarketRulesData loaded = MarketRulesData.load(saved);
        assertEquals(rules, loaded.rules());
        assertEquals(1, loaded.revision());
        assertEquals(data.worldKey(), loaded.worldKey());
        assertEquals(new MarketRulesData.Usage(3, 1, 1_200L), loaded.usage(PLAYER, 3));

        // Both limits positive: the order limit is kept.
        CompoundTag dual = saved.m_6426_();
        // Each case edits its own m_6426_ copy, so saved stays intact; with an order limit of 7
        // and an amount limit of 5,000 both positive, load keeps 7 and sets the amount limit to 0.
        dual.m_128469_("rules").m_128356_("dailyOrderLimit", 7L);
        assertEquals(new MarketRules(40, 7L, 0L, 20, 10, true, true), MarketRulesData.load(dual).rules());
        // A broken rules record gives the defaults but keeps the usage.
        CompoundTag broken = saved.m_6426_();
        // A sellPercent of 101 makes the rules record invalid, so load returns DEFAULTS for the
        // whole record.
        broken.m_128469_("rules").m_128405_("sellPercent", 101);
        assertEquals(MarketRules.DEFAULTS, MarketRulesData.load(broken).rules());
        assertEquals(1, MarketRulesData.load(broken).usage(PLAYER, 3).orders());
        // Another schema discards everything.
        CompoundTag other = saved.m_6426_();
        // With schema 2, load drops the rules, the revision and the world key, and a new key is
        // made that differs from the saved one.
        other.m_128405_("schema", 2);
        MarketRulesData fresh = MarketRulesData.load(other);
        assertEquals(MarketRules.DEFAULTS, fresh.rules());
        assertEquals(0, fresh.revision());
        assertNotEquals(data.worldKey(), fresh.worldKey());
    }

    @Test
    void amountLimitCountsWhatWasTradedThatDay() {
        MarketRulesData data = new MarketRulesData();
        // Order limit 0 does not refuse the trade below, and the amount limit is 10,000 per day.
        assertTrue(data.updateRules(0, new MarketRules(100, 0L, 10_000L, 0, 0, false, false)));
        data.record(PLAYER, 5, 7_000L);
        // 7,000 already recorded plus 3,000 reaches exactly 10,000 and is allowed; 3,001 goes one
        // over the limit, and an amount of 0 is rejected outright.
        assertEquals(TradeStatus.SUCCESS, data.allowance(PLAYER, 5, 3_000L));
        assertEquals(TradeStatus.DAILY_AMOUNT_LIMIT, data.allowance(PLAYER, 5, 3_001L));
        assertEquals(TradeStatus.INVALID_REQUEST, data.allowance(PLAYER, 5, 0L));
        // An earlier day does not reset the count; a later one does.
        assertEquals(TradeStatus.DAILY_AMOUNT_LIMIT, data.allowance(PLAYER, 4, 3_001L));
        assertEquals(TradeStatus.SUCCESS, data.allowance(PLAYER, 6, 10_000L));
        // allowance does not record anything: day 6 still reads as zero orders and zero amount.
        assertEquals(new MarketRulesData.Usage(6, 0, 0), data.usage(PLAYER, 6));
    }
}
