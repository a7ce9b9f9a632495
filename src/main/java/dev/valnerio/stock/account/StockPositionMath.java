/*
 * Money math for leveraged long and short positions held in SHARES_SCALE units. Opening costs
 * margin, notional divided by leverage rounded up, plus a fee of 9/40000 of notional rounded up.
 * Equity is margin plus unrealised profit and drives both shouldLiquidate and liquidationPrice.
 * Notional rounding depends on direction: longs round up when opening and down when valued, shorts
 * the reverse.
 */
package dev.valnerio.stock.account;

import java.math.BigInteger;

public final class StockPositionMath {
    private static final BigInteger SCALE = BigInteger.valueOf(StockAmounts.SHARES_SCALE);
    private static final BigInteger FIVE = BigInteger.valueOf(5L);
    private static final BigInteger FEE_NUMERATOR = BigInteger.valueOf(9L);
    private static final BigInteger FEE_DENOMINATOR = BigInteger.valueOf(40000L);

    private StockPositionMath() {
    }

    /**
     * Floors margin * leverage * SCALE / price: margin 100 at 2x and price 50 gives 4,000,000
     * units.
     */
    public static long sharesForMargin(long margin, long price, int leverage) {
        validLeverage(leverage);
        if (margin <= 0 || price <= 0) {
            throw new IllegalArgumentException("Positive margin and price required");
        }
        return BigInteger.valueOf(margin)
                .multiply(BigInteger.valueOf(leverage))
                .multiply(SCALE)
                .divide(BigInteger.valueOf(price))
                .longValueExact();
    }

    /**
     * Rounded up: notional 1,000,000 pays 225, notional 100 still pays 1, zero pays 0.
     */
    public static long transactionFee(long notional) {
        if (notional < 0) {
            throw new IllegalArgumentException("Nonnegative notional required");
        }
        return divideUp(
                BigInteger.valueOf(notional).multiply(FEE_NUMERATOR),
                FEE_DENOMINATOR).longValueExact();
    }

    /**
     * addExact throws on overflow; notional 1998 at 2x needs 999 + 1 = 1000.
     */
    public static long openingPayment(long notional, int leverage) {
        return Math.addExact(requiredMargin(notional, leverage), transactionFee(notional));
    }

    /**
     * Finds the largest notional whose opening payment fits the budget. The first guess solves
     * notional / L + 9 * notional / 40000 = budget, and the loop removes rounding excess: budget
     * 1000 at 2x guesses 1999, needing 1000 + 1, and settles on 1998. A zero notional returns 0.
     */
    public static long sharesForOpeningBudget(StockDirection direction, long budget, long price, int leverage) {
        validLeverage(leverage);
        if (direction == null || budget <= 0 || price <= 0) {
            throw new IllegalArgumentException("Direction, positive budget and price required");
        }
        BigInteger cash = BigInteger.valueOf(budget);
        BigInteger multiple = BigInteger.valueOf(leverage);
        BigInteger notional = cash.multiply(multiple).multiply(FEE_DENOMINATOR)
                .divide(FEE_DENOMINATOR.add(multiple.multiply(FEE_NUMERATOR)))
                .min(BigInteger.valueOf(Long.MAX_VALUE));
        // Step down until the rounded-up margin plus fee fits in the budget.
        while (divideUp(notional, multiple).add(divideUp(
                notional.multiply(FEE_NUMERATOR), FEE_DENOMINATOR)).compareTo(cash) > 0) {
            notional = notional.subtract(BigInteger.ONE);
        }
        if (notional.signum() == 0) {
            return 0;
        }
        // Longs floor notional * SCALE / price so buyCost stays within notional; shorts allow up
        // to (notional + 1) * SCALE - 1 so the floored sellProceeds stays within it too.
        BigInteger scaledLimit = direction == StockDirection.LONG
                ? notional.multiply(SCALE)
                : notional.add(BigInteger.ONE).multiply(SCALE).subtract(BigInteger.ONE);
        return scaledLimit.divide(BigInteger.valueOf(price))
                .min(BigInteger.valueOf(Long.MAX_VALUE))
                .longValueExact();
    }

    public static long openingNotional(StockDirection direction, long shares, long price) {
        return direction == StockDirection.LONG
                ? StockAmounts.buyCost(shares, price)
                : StockAmounts.sellProceeds(shares, price);
    }

    /**
     * Rounded up, so 1999 at 2x needs 1000; a nonpositive notional throws.
     */
    public static long requiredMargin(long notional, int leverage) {
        validLeverage(leverage);
        if (notional <= 0) {
            throw new IllegalArgumentException("Positive notional required");
        }
        return divideUp(BigInteger.valueOf(notional), BigInteger.valueOf(leverage)).longValueExact();
    }

    /**
     * Zero units return 0 before buyCost could reject them.
     */
    public static long currentNotional(StockDirection direction, long shares, long price) {
        if (shares == 0) {
            return 0;
        }
        return direction == StockDirection.LONG
                ? StockAmounts.sellProceeds(shares, price)
                : StockAmounts.buyCost(shares, price);
    }

    public static long equity(StockDirection direction, long shares, long basis, long margin, long price) {
        return equityExact(direction, shares, basis, margin, price).longValueExact();
    }

    /**
     * The BigInteger result may be negative; equity throws only when it leaves long range.
     */
    public static BigInteger equityExact(StockDirection direction, long shares, long basis, long margin, long price) {
        BigInteger current = notionalExact(direction, shares, price);
        BigInteger profit = direction == StockDirection.LONG
                ? current.subtract(BigInteger.valueOf(basis))
                : BigInteger.valueOf(basis).subtract(current);
        return BigInteger.valueOf(margin).add(profit);
    }

    // Unleveraged longs are never liquidated; others once equity falls to a fifth of the margin.
    public static boolean shouldLiquidate(
            StockDirection direction,
            int leverage,
            long shares,
            long basis,
            long margin,
            long price) {
        return shares != 0
                && !(direction == StockDirection.LONG && leverage == 1)
                && equityExact(direction, shares, basis, margin, price)
                        .multiply(FIVE)
                        .compareTo(BigInteger.valueOf(margin)) <= 0;
    }

    /**
     * loss keeps margin minus a floored fifth, so the boundary notional is basis minus loss for
     * longs, plus loss for shorts; the result is the highest liquidated price for a long and the
     * lowest for a short. Example: long, basis 2000, margin 1000, 2,000,000 units: boundary 1200,
     * price 600, equity 200 and 5 * 200 <= 1000; at 601 equity is 202.
     */
    public static long liquidationPrice(StockDirection direction, int leverage, long shares, long basis, long margin) {
        if (shares <= 0 || (direction == StockDirection.LONG && leverage == 1)) {
            return 0;
        }
        BigInteger ownCapital = BigInteger.valueOf(margin);
        BigInteger loss = ownCapital.subtract(ownCapital.divide(FIVE));
        BigInteger boundary = direction == StockDirection.LONG
                ? BigInteger.valueOf(basis).subtract(loss)
                : BigInteger.valueOf(basis).add(loss);
        BigInteger quantity = BigInteger.valueOf(shares);
        BigInteger price = direction == StockDirection.LONG
                ? boundary.add(BigInteger.ONE).multiply(SCALE).subtract(BigInteger.ONE).divide(quantity)
                : boundary.subtract(BigInteger.ONE).multiply(SCALE).divide(quantity).add(BigInteger.ONE);
        return price.max(BigInteger.ZERO).min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    }

    /**
     * Example: long held 2,000,000, basis 2000, margin 1000, closing 1,000,000 at 1500: allocated
     * 1000, released 500, notional 1500, fee 1, profit 499, cashDelta 999.
     */
    public static Settlement closeSettlement(
            StockDirection direction,
            long held,
            long basis,
            long margin,
            long quantity,
            long price) {
        if (held <= 0 || quantity <= 0 || quantity > held || basis < 0 || margin < 0) {
            throw new IllegalArgumentException("Invalid position settlement");
        }
        long allocated = StockAmounts.allocatedCost(basis, quantity, held);
        long released = StockAmounts.allocatedCost(margin, quantity, held);
        long notional = currentNotional(direction, quantity, price);
        long gross = direction == StockDirection.LONG
                ? Math.subtractExact(notional, allocated)
                : Math.subtractExact(allocated, notional);
        long fee = transactionFee(notional);
        long profit = Math.subtractExact(gross, fee);
        long delta = Math.addExact(released, profit);
        return new Settlement(notional, released, allocated, profit, delta, fee);
    }

    /**
     * Same direction-based rounding as currentNotional, kept exact; price must be positive.
     */
    private static BigInteger notionalExact(StockDirection direction, long shares, long price) {
        BigInteger product = product(shares, price);
        return direction == StockDirection.LONG ? product.divide(SCALE) : divideUp(product, SCALE);
    }

    private static BigInteger product(long shares, long price) {
        if (shares < 0 || price <= 0) {
            throw new IllegalArgumentException("Invalid shares or price");
        }
        return BigInteger.valueOf(shares).multiply(BigInteger.valueOf(price));
    }

    /**
     * Ceiling division for a nonnegative value and positive divisor.
     */
    private static BigInteger divideUp(BigInteger value, BigInteger divisor) {
        return value.add(divisor.subtract(BigInteger.ONE)).divide(divisor);
    }

    public static void validLeverage(int leverage) {
        if (leverage < 1 || leverage > 3) {
            throw new IllegalArgumentException("Leverage must be 1, 2 or 3");
        }
    }

    /**
     * cashDelta is releasedMargin + profit, and profit already has the fee removed.
     */
    public record Settlement(
            long notional, long releasedMargin, long allocatedBasis, long profit, long cashDelta,
            long fee) {
    }
}
