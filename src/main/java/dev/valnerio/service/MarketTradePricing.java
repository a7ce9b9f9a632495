/*
 * Immutable pricing context that pairs a clock tick with a player's personal market snapshot. It
 * quotes buys and sales, then commits the resulting pressure change. Pressure for an item is the
 * snapshot value recovered over the ticks between its stored tick and this context's tick, so the
 * same context yields the same price. With price fluctuation off, valid returns true, buys cost
 * base times quantity, and commits return without writing. With it on, a commit applies only while
 * the store's revision for the actor still equals the snapshot revision, and throws otherwise.
 */
package dev.valnerio.service;

import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.network.PersonalMarketSync;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.PriceFluctuationCurve;
import dev.valnerio.pricing.market.SaleQuote;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record MarketTradePricing(long tick, PersonalMarketData.Snapshot snapshot) {
    public static MarketTradePricing current(MinecraftServer server, UUID actor) {
        PersonalMarketData data = PersonalMarketData.get(server);
        return new MarketTradePricing(data.clock(), data.snapshot(actor));
    }

    /**
     * With fluctuation on, it rebuilds the context from the tick and revision previously issued to
     * this player. It returns null when PersonalMarketSync has no matching entry, so callers must
     * handle null.
     */
    public static MarketTradePricing displayed(ServerPlayer player, long tick, long revision) {
        if (!MarketRulesData.get(player.f_8924_).rules().priceFluctuation()) return current(player.f_8924_, player.m_20148_());
        return PersonalMarketSync.lookup(player, tick, revision)
                .map(issued -> new MarketTradePricing(issued.clock(),
                        new PersonalMarketData.Snapshot(issued.revision(), issued.states())))
                .orElse(null);
    }

    /**
     * Because && binds tighter than ||, this is true when fluctuation is off, or when data is
     * available and the revision matches.
     */
    public boolean valid(MinecraftServer server, UUID actor) {
        return !MarketRulesData.get(server).rules().priceFluctuation()
                || PersonalMarketData.get(server).available()
                && PersonalMarketData.get(server).revision(actor) == snapshot.revision();
    }

    /**
     * An item with no stored state has zero pressure. Negative elapsed time is clamped to zero.
     * For example, a state stored at tick 100 read by a context at tick 140 recovers over 40
     * ticks.
     */
    public BigDecimal pressure(ResourceLocation item) {
        PersonalMarketData.Pressure state = snapshot.states().get(item);
        return state == null ? BigDecimal.ZERO
                : PriceFluctuationCurve.recover(state.value(), Math.max(0L, tick - state.tick()));
    }

    /**
     * Without fluctuation, Math.multiplyExact throws ArithmeticException when the total overflows
     * a long.
     */
    public long buy(MinecraftServer server, ResourceLocation item, long base, int quantity) {
        return MarketRulesData.get(server).rules().priceFluctuation()
                ? PriceFluctuationCurve.buyTotal(base, pressure(item), quantity)
                : Math.multiplyExact(base, quantity);
    }

    /**
     * Sells through saleBatch with a single input, so single sales and batches share one pricing
     * path.
     */
    public long sell(MinecraftServer server, ResourceLocation item, long base, long adjusted, int quantity) {
        return saleBatch(server, List.of(new SaleQuote.Input(item, base, adjusted, quantity))).total();
    }

    public SaleQuote saleBatch(MinecraftServer server, List<SaleQuote.Input> inputs) {
        MarketRules rules = MarketRulesData.get(server).rules();
        return SaleQuote.calculate(inputs, rules.priceFluctuation(), rules.sellPercent(), this::pressure);
    }

    /**
     * Computes gross × adjusted × percent ÷ (base × 100) in BigInteger, truncating toward zero.
     * longValueExact throws if the result does not fit in a long. For example, gross 1000, base
     * 200, adjusted 150 and percent 80 give 12,000,000 ÷ 20,000 = 600.
     */
    public static long saleAdjustment(long gross, long base, long adjusted, int percent) {
        if (gross < 0L || base <= 0L || adjusted < 0L || adjusted > base || percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Invalid sale valuation");
        }
        return BigInteger.valueOf(gross).multiply(BigInteger.valueOf(adjusted)).multiply(BigInteger.valueOf(percent))
                .divide(BigInteger.valueOf(base).multiply(BigInteger.valueOf(100L))).longValueExact();
    }

    /**
     * The new pressure starts from the pressure recovered up to this context's tick and is stored
     * with that same tick. The snapshot revision acts as the expected revision.
     */
    public void commit(MinecraftServer server, UUID actor, ResourceLocation item, int signedQuantity, long baseMinor) {
        if (!MarketRulesData.get(server).rules().priceFluctuation()) return;
        if (!PersonalMarketData.get(server).apply(actor, item, PriceFluctuationCurve.shift(
                PriceFluctuationCurve.normalize(baseMinor, pressure(item)), signedQuantity), tick, snapshot.revision())) {
            throw new IllegalStateException("Market changed during settlement");
        }
    }

    /**
     * Writes the after-states of every item in the quote in one call, guarded by the same revision
     * check as a single-item commit.
     */
    public void commit(MinecraftServer server, UUID actor, SaleQuote quote) {
        if (!MarketRulesData.get(server).rules().priceFluctuation()) return;
        if (!PersonalMarketData.get(server).applyBatch(actor, quote.after(), tick, snapshot.revision())) {
            throw new IllegalStateException("Market changed during settlement");
        }
    }
}
