/*
 * Holds the market's tunable rules, rejects any out-of-range combination at construction, and
 * computes sell prices from a base price.
 */
package dev.valnerio.config;

import dev.valnerio.ledger.CreditLedger;

public record MarketRules(
    int sellPercent,
    long dailyOrderLimit,
    long dailyAmountLimit,
    int durationTicks,
    int processingCostPercent,
    boolean priceFluctuation,
    boolean allItemsUnlocked
) {

    public static final int MAX_DURATION_TICKS = 400;
    public static final int DURATION_STEP_TICKS = 2;

    public static final MarketRules DEFAULTS =
        new MarketRules(100, 200L, 0L, 40, 0, false, false);

    /**
     * At most one of the two daily limits may be positive, both percents must lie in 0 to 100, and
     * durationTicks must be an even value from 0 to 400.
     */
    public MarketRules {
        if (sellPercent < 0 || sellPercent > 100 || processingCostPercent < 0 ||
            processingCostPercent > 100 || dailyOrderLimit < 0L || dailyAmountLimit < 0L ||
            dailyAmountLimit > CreditLedger.MAX_BALANCE ||
            dailyOrderLimit > 0L && dailyAmountLimit > 0L ||
            durationTicks < 0 || durationTicks > MAX_DURATION_TICKS ||
            durationTicks % DURATION_STEP_TICKS != 0) {
            throw new IllegalArgumentException("Invalid Valnerio market rules");
        }
    }

    public long sellPrice(long basePrice) {
        if (basePrice < 0L) throw new IllegalArgumentException("Negative base price");
        // Splits the price at 100 so the full base price is never multiplied by sellPercent; for
        // example, 12345 at 80 gives 123*80 + 45*80/100 = 9840 + 36 = 9876, rounding down.
        return basePrice / 100L * sellPercent + basePrice % 100L * sellPercent / 100L;
    }
}
