/*
 * Fixed-point share arithmetic: share counts carry SHARES_SCALE units per share and prices are per
 * whole share. BigInteger products avoid intermediate overflow, and longValueExact throws
 * ArithmeticException when a result leaves long range; the display helpers clamp instead.
 */
package dev.valnerio.stock.account;

import java.math.BigInteger;

public final class StockAmounts {
    public static final long SHARES_SCALE = 1_000_000L;
    public static final long OPENING_THRESHOLD = 50_000_000L;
    public static final long OPENING_FEE = 5_000_000L;
    private static final BigInteger SCALE = BigInteger.valueOf(SHARES_SCALE);

    private StockAmounts() {
    }

    /**
     * Floors budget * SCALE / price: budget 100 at price 30 gives 3,333,333 units.
     */
    public static long sharesForBudget(long budget, long price) {
        if (budget <= 0 || price <= 0) {
            throw new IllegalArgumentException("Positive amount required");
        }
        return BigInteger.valueOf(budget)
                .multiply(SCALE)
                .divide(BigInteger.valueOf(price))
                .longValueExact();
    }

    /**
     * Rounds up: 3,333,333 units at price 30 make 99,999,990, which costs 100.
     */
    public static long buyCost(long shares, long price) {
        if (shares <= 0 || price <= 0) {
            throw new IllegalArgumentException("Positive amount required");
        }
        return BigInteger.valueOf(shares)
                .multiply(BigInteger.valueOf(price))
                .add(SCALE.subtract(BigInteger.ONE))
                .divide(SCALE)
                .longValueExact();
    }

    /**
     * Rounds down, so the same units sell for 99; zero shares or price give 0.
     */
    public static long sellProceeds(long shares, long price) {
        if (shares < 0 || price < 0) {
            throw new IllegalArgumentException("Nonnegative amount required");
        }
        return BigInteger.valueOf(shares)
                .multiply(BigInteger.valueOf(price))
                .divide(SCALE)
                .longValueExact();
    }

    /**
     * Pro-rata cost, floored: cost 2000, sold 1, held 2 gives 1000; held 0 throws
     * ArithmeticException.
     */
    public static long allocatedCost(long cost, long sold, long held) {
        return BigInteger.valueOf(cost)
                .multiply(BigInteger.valueOf(sold))
                .divide(BigInteger.valueOf(held))
                .longValueExact();
    }

    public static long displayValue(long shares, long price) {
        return BigInteger.valueOf(shares)
                .multiply(BigInteger.valueOf(price))
                .divide(SCALE)
                .min(BigInteger.valueOf(Long.MAX_VALUE))
                .longValueExact();
    }

    /**
     * Saturates at Long.MAX_VALUE when first + second would exceed it.
     */
    public static long displaySum(long first, long second) {
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }
}
