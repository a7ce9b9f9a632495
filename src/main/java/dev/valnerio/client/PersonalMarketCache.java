/*
 * Assembles chunked personal-market packets into an immutable snapshot of per-item pressure plus
 * clock, revision, enabled flag and sell percent, and publishes it through a volatile field. Buy,
 * sell and batch-sale quotes are computed from the current snapshot and memoized in two bounded
 * maps. Both maps are emptied whenever a new snapshot is published or clear runs. receive, clear,
 * quote and saleBatch are synchronized, so the pending assembly and both maps are touched only
 * under the class lock. The plain getters read the volatile snapshot without locking.
 */
package dev.valnerio.client;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.network.packet.PersonalMarketS2C;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.PriceFluctuationCurve;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.MarketTradePricing;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;

/** Atomic client-side cache of the viewer's fluctuation ledger. */
public final class PersonalMarketCache {
    /**
     * Starting state: clock and revision 0, market disabled, sell percent 100 and no pressure
     * entries.
     */
    private static final Snapshot EMPTY = new Snapshot(0, 0, false, 100, Map.of());
    private static volatile Snapshot current = EMPTY;
    private static Pending pending;
    private static final Map<QuoteKey, OptionalLong> quotes = new HashMap<>();
    private static final Map<List<SaleQuote.Input>, Optional<SaleQuote>> sales = new HashMap<>();

    private PersonalMarketCache() {
    }

    public static synchronized void receive(PersonalMarketS2C message) {
        // A message is dropped if either its clock or its revision is behind the published
        // snapshot; equal values pass.
        if (message.clock() < current.clock() || message.revision() < current.revision()) {
            return;
        }
        // Chunk 0 restarts assembly. Later chunks only continue an existing one.
        if (message.chunkIndex() == 0) {
            pending = new Pending(message);
        }
        // matches also requires chunkIndex to equal next, so a skipped chunk stalls assembly until
        // a new chunk 0 arrives.
        if (pending == null || !pending.matches(message)) {
            return;
        }
        for (PersonalMarketS2C.Entry entry : message.entries()) {
            // An item that appears twice anywhere in the assembly aborts it entirely, and the old
            // snapshot stays.
            if (pending.states.putIfAbsent(entry.item(), entry.pressure()) != null) {
                pending = null;
                return;
            }
        }
        pending.next++;
        // On the last chunk the snapshot is published. Both memo maps are emptied because their
        // quotes were computed from the old pressures and settings.
        if (pending.next == message.chunkCount()) {
            current = new Snapshot(message.clock(), message.revision(), message.enabled(), message.sellPercent(), Map.copyOf(pending.states));
            pending = null;
            quotes.clear();
            sales.clear();
        }
    }

    public static long clock() {
        return current.clock();
    }

    public static long revision() {
        return current.revision();
    }

    public static boolean enabled() {
        return current.enabled();
    }

    public static int sellPercent() {
        return current.sellPercent();
    }

    public static BigDecimal pressure(ResourceLocation item) {
        Snapshot value = current;
        // Items without an entry use zero pressure, evaluated at the snapshot's clock.
        return value.states().getOrDefault(item, PersonalMarketData.Pressure.ZERO).at(value.clock());
    }

    public static synchronized void clear() {
        current = EMPTY;
        pending = null;
        quotes.clear();
        sales.clear();
    }

    public static OptionalLong buyTotal(ResourceLocation item, long base, int quantity) {
        return quote(new QuoteKey(item, base, base, quantity, false));
    }

    public static OptionalLong sellTotal(ResourceLocation item, long base, long adjusted, int quantity) {
        return quote(new QuoteKey(item, base, adjusted, quantity, true));
    }

    public static synchronized Optional<SaleQuote> saleBatch(List<SaleQuote.Input> inputs) {
        // The immutable copy is the map key, so later changes to the caller's list cannot alter a
        // cached entry.
        List<SaleQuote.Input> key = List.copyOf(inputs);
        Optional<SaleQuote> cached = sales.get(key);
        if (cached != null) {
            return cached;
        }
        Optional<SaleQuote> result = Optional.empty();
        try {
            // A calculation failure or a total above CreditLedger.MAX_BALANCE leaves the result
            // empty, and that empty result is cached like a success.
            var quote = SaleQuote.calculate(key, current.enabled, current.sellPercent, PersonalMarketCache::pressure);
            if (quote.total() <= CreditLedger.MAX_BALANCE) {
                result = Optional.of(quote);
            }
        } catch (ArithmeticException | IllegalArgumentException ignored) {
        }
        // At 64 entries the whole map is dropped rather than evicting single entries.
        if (sales.size() >= 64) {
            sales.clear();
        }
        sales.put(key, result);
        return result;
    }

    private static synchronized OptionalLong quote(QuoteKey key) {
        // Computed quotes are kept in a bounded cache that is reset on each new snapshot.
        OptionalLong cached = quotes.get(key);
        if (cached != null) {
            return cached;
        }
        OptionalLong amount = OptionalLong.empty();
        // Preconditions: positive base and quantity, and adjusted within 0..base; any other input
        // caches an empty quote without calculating.
        if (key.base > 0 && key.quantity > 0 && key.adjusted >= 0 && key.adjusted <= key.base) {
            try {
                long total;
                if (current.enabled) {
                    total = key.sale
                            ? PriceFluctuationCurve.sellTotal(
                            key.base,
                            pressure(key.item),
                            key.quantity,
                            key.adjusted,
                            current.sellPercent)
                            : PriceFluctuationCurve.buyTotal(key.base, pressure(key.item), key.quantity);
                } else {
                    // With the market disabled, pricing is flat. Example: buying 4 at base 50
                    // gives 50 × 4 = 200, and multiplyExact throws on overflow, which leaves the
                    // quote empty.
                    long unit = key.sale
                            ? MarketTradePricing.saleAdjustment(
                            key.adjusted,
                            key.base,
                            key.base,
                            current.sellPercent)
                            : key.base;
                    total = Math.multiplyExact(unit, key.quantity);
                }
                // A negative total or one above the ledger's maximum balance is also treated as no
                // quote.
                if (total >= 0 && total <= CreditLedger.MAX_BALANCE) {
                    amount = OptionalLong.of(total);
                }
            } catch (ArithmeticException | IllegalArgumentException ignored) {
                // Invalid or overflowing inputs leave the quote empty.
            }
        }
        // The same whole-map reset as for sales, at 256 entries.
        if (quotes.size() >= 256) {
            quotes.clear();
        }
        quotes.put(key, amount);
        return amount;
    }

    /**
     * The sale flag and adjusted price are part of the key, so buy and sell quotes for the same
     * item and base are cached separately.
     */
    private record QuoteKey(ResourceLocation item, long base, long adjusted, int quantity, boolean sale) {
    }

    private record Snapshot(long clock, long revision, boolean enabled, int sellPercent, Map<ResourceLocation, PersonalMarketData.Pressure> states) {
    }

    private static final class Pending {
        private final PersonalMarketS2C first;
        private final Map<ResourceLocation, PersonalMarketData.Pressure> states = new HashMap<>();
        private int next;

        private Pending(PersonalMarketS2C first) {
            this.first = first;
        }

        private boolean matches(PersonalMarketS2C message) {
            // Every later chunk must repeat the first chunk's header and carry the expected index.
            // chunkCount is not compared, so completion follows each message's own count.
            return message.clock() == first.clock()
                    && message.revision() == first.revision()
                    && message.enabled() == first.enabled()
                    && message.sellPercent() == first.sellPercent()
                    && message.totalEntries() == first.totalEntries()
                    && message.chunkIndex() == next;
        }
    }
}
