/*
 * Prices trades against a pressure that buying raises and selling lowers, one unit per item. The
 * unit price is the slope of a potential function: flat at the base price within one unit of zero,
 * then curving up for buys and down for sells. A batch therefore costs the difference of two
 * potential values. normalize snaps near-neutral pressure to zero before pricing, shift moves
 * pressure by a quantity, and recover decays it over ticks. Exact work uses BigDecimal at 64
 * significant digits, and the natural logarithm is computed here by a series.
 */
package dev.valnerio.pricing.market;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Pressure, piecewise pricing, and recovery math. */
public final class PriceFluctuationCurve {
    public static final long HALF_LIFE_TICKS = 192_000;
    public static final int PRESSURE_SCALE = 24;
    /**
     * Bound on the magnitude of pressure, 2^40 = 1099511627776.
     */
    public static final BigDecimal MAX_PRESSURE = BigDecimal.valueOf(1L << 40);

    /**
     * Working precision for the curve: 64 significant digits, half-even rounding.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.HALF_EVEN);
    private static final BigDecimal ONE = BigDecimal.ONE;
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    private static final BigDecimal HALF_CENT = new BigDecimal("0.5");
    private static final BigDecimal LOG_TWO =
            new BigDecimal("0.693147180559945309417232121458176568075500134360255254120680009493");
    /**
     * Stopping threshold for the logarithm series.
     */
    private static final BigDecimal LOG_EPSILON = new BigDecimal("1e-66");

    private PriceFluctuationCurve() {
    }

    public static boolean validPressure(BigDecimal pressure) {
        // The scale is capped at PRESSURE_SCALE, the precision recover truncates to. Scales down
        // to -12 allow forms such as 1E+12. Null counts as invalid, not as an error.
        return pressure != null && pressure.scale() >= -12 && pressure.scale() <= PRESSURE_SCALE
                && pressure.abs().compareTo(MAX_PRESSURE) <= 0;
    }

    public static BigDecimal shift(BigDecimal pressure, int signedQuantity) {
        checkPressure(pressure);
        // Both ends are checked, so a move that carries the magnitude past 2^40 throws instead of
        // clamping.
        BigDecimal result = pressure.add(BigDecimal.valueOf(signedQuantity));
        checkPressure(result);
        return result;
    }

    /** Decays pressure with a half-life of HALF_LIFE_TICKS and truncates below 24 places. */
    public static BigDecimal recover(BigDecimal pressure, long elapsedTicks) {
        checkPressure(pressure);
        if (elapsedTicks < 0) {
            throw new IllegalArgumentException("Elapsed time must be nonnegative");
        }
        if (elapsedTicks == 0 || pressure.signum() == 0) {
            // Zero elapsed time returns the input with its exact scale; otherwise the result is
            // truncated.
            return pressure;
        }
        // StrictMath gives the same double on every platform, so decay is reproducible; 384000
        // ticks gives a factor of 0.25.
        double factor = StrictMath.pow(2.0, -(double) elapsedTicks / (double) HALF_LIFE_TICKS);
        // Rounding DOWN moves toward zero for either sign, so a very small value can decay to
        // exactly zero.
        return pressure.multiply(BigDecimal.valueOf(factor)).setScale(PRESSURE_SCALE, RoundingMode.DOWN)
                .stripTrailingZeros();
    }

    public static long buyTotal(long baseMinor, BigDecimal pressure, int quantity) {
        checkQuantity(quantity);
        pressure = normalize(baseMinor, pressure);
        // With base 100 at pressure 0, buying 1 unit costs potential(1) - potential(0) = 100 - 0 =
        // 100. A shift past the pressure bound throws.
        BigDecimal amount = potential(baseMinor, shift(pressure, quantity)).subtract(potential(baseMinor, pressure));
        // Rounding up charges any fractional minor unit; a result too large for a long throws.
        return nonnegativeLong(amount.setScale(0, RoundingMode.CEILING));
    }

    public static long sellTotal(long baseMinor, BigDecimal pressure, int quantity, int sellPercent) {
        return sellTotal(baseMinor, pressure, quantity, baseMinor, sellPercent);
    }

    public static long sellTotal(
            long baseMinor, BigDecimal pressure, int quantity, long adjustedMinor, int sellPercent) {
        checkQuantity(quantity);
        if (adjustedMinor < 0 || adjustedMinor > baseMinor) {
            throw new IllegalArgumentException("Invalid adjusted sale value");
        }
        if (sellPercent < 0 || sellPercent > 100) {
            throw new IllegalArgumentException("Sell percent must be between zero and 100");
        }
        // The scaling happens in one division at the end, truncated. For example, raw 100, base
        // 100, adjusted 80 and 50 percent give 100·80·50/(100·100) = 40.
        BigDecimal raw = rawSellTotal(baseMinor, pressure, quantity);
        return nonnegativeLong(raw.multiply(BigDecimal.valueOf(adjustedMinor))
                .multiply(BigDecimal.valueOf(sellPercent))
                .divide(BigDecimal.valueOf(baseMinor).multiply(BigDecimal.valueOf(100)), 0, RoundingMode.DOWN));
    }

    /** The sale value before the adjusted-value and sell-percent scaling. */
    static BigDecimal rawSellTotal(long baseMinor, BigDecimal pressure, int quantity) {
        checkQuantity(quantity);
        pressure = normalize(baseMinor, pressure);
        // Selling lowers pressure by quantity; the payout is the potential between the lowered and
        // the current pressure.
        BigDecimal lower = shift(pressure, -quantity);
        return potential(baseMinor, pressure).subtract(potential(baseMinor, lower));
    }

    /** Returns zero when the next buy and sell unit prices both lie within half a unit of the base price. */
    public static BigDecimal normalize(long baseMinor, BigDecimal pressure) {
        if (baseMinor <= 0) {
            throw new IllegalArgumentException("Base price must be positive");
        }
        checkPressure(pressure);
        if (pressure.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Pressures at the edge of the supported range are kept as they are.
        if (pressure.abs().compareTo(MAX_PRESSURE.subtract(ONE)) >= 0) {
            return pressure;
        }
        // A small leftover such as 0.001 on base 100 prices both neighbouring units at about
        // 100.0, well within 0.5 of the base, so it snaps to zero.
        BigDecimal current = potential(baseMinor, pressure);
        BigDecimal buy = potential(baseMinor, pressure.add(ONE)).subtract(current);
        BigDecimal sell = current.subtract(potential(baseMinor, pressure.subtract(ONE)));
        BigDecimal base = BigDecimal.valueOf(baseMinor);
        return buy.subtract(base).abs().compareTo(HALF_CENT) < 0
                        && sell.subtract(base).abs().compareTo(HALF_CENT) < 0
                ? BigDecimal.ZERO
                : pressure;
    }

    /**
     * Integral of the unit price from zero to pressure, in minor units. Up to one unit it is
     * linear with slope baseMinor. Past that, with t extra units and h = √(t² + k²), the unit
     * price is baseMinor·(t + h)/k on the buying side and baseMinor·k/(t + h) on the selling side.
     * Both equal baseMinor at t = 0, so the pieces join without a jump.
     */
    private static BigDecimal potential(long baseMinor, BigDecimal pressure) {
        if (baseMinor <= 0) {
            throw new IllegalArgumentException("Base price must be positive");
        }
        checkPressure(pressure);
        BigDecimal p = BigDecimal.valueOf(baseMinor);
        BigDecimal magnitude = pressure.abs();
        if (magnitude.compareTo(ONE) <= 0) {
            return p.multiply(pressure);
        }
        // Beyond one unit of pressure the curve's width k shrinks as the base price grows.
        double weight = StrictMath.log1p(baseMinor / 100_000.0) / StrictMath.log(2.0);
        // With baseMinor = 100000, weight is log2(2) = 1 and k = 63/0.1 = 630. A smaller k makes
        // (t + h)/k grow faster per unit.
        BigDecimal k = BigDecimal.valueOf(63.0 / (0.1 * weight));
        BigDecimal t = magnitude.subtract(ONE);
        BigDecimal h = t.multiply(t, MC).add(k.multiply(k, MC), MC).sqrt(MC);
        // log((t + h)/k) equals asinh(t/k).
        BigDecimal asinh = log(t.add(h, MC).divide(k, MC));
        BigDecimal integral;
        // The two branches differ only in the first term, t(t + h)/k for buys and tk/(t + h) for
        // sells.
        if (pressure.signum() > 0) {
            integral = t.multiply(t.add(h, MC), MC).divide(k, MC)
                    .add(k.multiply(asinh, MC), MC).divide(TWO, MC);
        } else {
            integral = t.multiply(k, MC).divide(t.add(h, MC), MC)
                    .add(k.multiply(asinh, MC), MC).divide(TWO, MC);
        }
        // The sign restores direction, so negative pressure gives a negative potential and sell
        // differences come out positive.
        return p.multiply(ONE.add(integral, MC), MC).multiply(BigDecimal.valueOf(pressure.signum()));
    }

    /**
     * Natural logarithm of a positive x. It divides out the power of two from the double's
     * exponent, leaving a value near [1, 2). It then sums 2(y + y³/3 + y⁵/5 + …) with y = (r −
     * 1)/(r + 1) and adds exponent·LOG_TWO.
     */
    private static BigDecimal log(BigDecimal x) {
        int exponent = Math.getExponent(x.doubleValue());
        BigDecimal reduced = exponent >= 0
                ? x.divide(TWO.pow(exponent), MC)
                : x.multiply(TWO.pow(-exponent), MC);
        BigDecimal y = reduced.subtract(ONE).divide(reduced.add(ONE), MC);
        BigDecimal square = y.multiply(y, MC);
        BigDecimal power = y;
        BigDecimal sum = y;
        // With r below 2, y is at most about 1/3, so each power shrinks by at least a factor of 9
        // and the loop ends after a bounded number of terms.
        for (int denominator = 3; ; denominator += 2) {
            power = power.multiply(square, MC);
            BigDecimal term = power.divide(BigDecimal.valueOf(denominator), MC);
            sum = sum.add(term, MC);
            if (term.abs().compareTo(LOG_EPSILON) < 0) {
                return sum.multiply(TWO, MC)
                        .add(LOG_TWO.multiply(BigDecimal.valueOf(exponent), MC), MC);
            }
        }
    }

    private static long nonnegativeLong(BigDecimal amount) {
        if (amount.signum() < 0) {
            throw new ArithmeticException("Negative curve amount");
        }
        // Throws if the amount does not fit in a long.
        return amount.longValueExact();
    }

    private static void checkQuantity(int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("Quantity must be positive");
        }
    }

    private static void checkPressure(BigDecimal pressure) {
        if (!validPressure(pressure)) {
            throw new IllegalArgumentException("Pressure outside supported exact range");
        }
    }
}
