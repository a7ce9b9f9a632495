package dev.valnerio.value;

import java.math.BigInteger;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Locale-stable display formatting helpers.
 */
public final class CurrencyFormat {

    public static final String SYMBOL = "$";

    private static final String UNKNOWN = "—";
    private static final long THOUSAND = 100_000L;
    private static final long MILLION = 100_000_000L;
    private static final long BILLION = 100_000_000_000L;
    private static final long TRILLION = 100_000_000_000_000L;
    private static final long QUADRILLION = 100_000_000_000_000_000L;

    private CurrencyFormat() {
    }

    /**
     * Formats {@code minorUnits} as a dollar value using {@link Locale#ROOT}
     * group separators, so the output does not depend on the default locale.
     */
    public static String exact(long minorUnits) {
        BigInteger units = BigInteger.valueOf(minorUnits);
        // The division runs on the absolute value so that the remainder is never negative and the
        // sign is added once, after the symbol. For example, -123456 gives "$-1,234.56".
        BigInteger[] wholeAndFraction = units.abs().divideAndRemainder(BigInteger.valueOf(ValemAmount.MINOR_UNITS_PER_VALEM));
        String sign = units.signum() < 0 ? "-" : "";
        // Group separators come from Locale.ROOT, so the output is the same whatever the default
        // locale is.
        String whole = String.format(Locale.ROOT, "%,d", wholeAndFraction[0]);
        int fraction = wholeAndFraction[1].intValueExact();
        if (fraction == 0) {
            return SYMBOL + sign + whole;
        }
        String cents = fraction % 10 == 0
                ? Integer.toString(fraction / 10)
                : String.format(Locale.ROOT, "%02d", fraction);
        return SYMBOL + sign + whole + "." + cents;
    }

    /**
     * Formats {@code minorUnits} as a compact dollar value using K/M/B/T/Q
     * suffixes at one-decimal precision.
     */
    public static String compact(long minorUnits) {
        // Thresholds are in minor units, so THOUSAND here means 1,000 dollars. The largest suffix
        // is checked first so each value takes the biggest unit it reaches.
        if (outsideExclusiveRange(minorUnits, -QUADRILLION, QUADRILLION)) {
            return SYMBOL + compactUnit(minorUnits, QUADRILLION, "Q");
        }
        if (outsideExclusiveRange(minorUnits, -TRILLION, TRILLION)) {
            return SYMBOL + compactUnit(minorUnits, TRILLION, "T");
        }
        if (outsideExclusiveRange(minorUnits, -BILLION, BILLION)) {
            return SYMBOL + compactUnit(minorUnits, BILLION, "B");
        }
        if (outsideExclusiveRange(minorUnits, -MILLION, MILLION)) {
            return SYMBOL + compactUnit(minorUnits, MILLION, "M");
        }
        if (outsideExclusiveRange(minorUnits, -THOUSAND, THOUSAND)) {
            return SYMBOL + compactUnit(minorUnits, THOUSAND, "K");
        }
        // Anything strictly between -1,000 and 1,000 dollars keeps full precision.
        return exact(minorUnits);
    }

    /** Renders an unknown value with the shared em-dash convention. */
    public static String unknown() {
        return UNKNOWN;
    }

    /**
     * Returns the exact value when {@code textWidth} reports it fits
     * {@code maxWidthPx}; otherwise returns the compact value.
     */
    public static String fit(long minorUnits, int maxWidthPx, ToIntFunction<String> textWidth) {
        String exact = exact(minorUnits);
        // textWidth is measured once, on the exact text only. The compact form is returned without
        // checking its width.
        return textWidth.applyAsInt(exact) <= maxWidthPx ? exact : compact(minorUnits);
    }

    /**
     * Compacts non-dollar counts with the same K/M/B/T/Q suffixes and one-decimal
     * precision as {@link #compact(long)}. Callers remain responsible for adding
     * their own units.
     */
    public static String compactCount(long n) {
        // Dividing by 100 removes the minor-unit scale, so counts switch suffix at 1,000,
        // 1,000,000, and so on.
        long[] thresholds = {QUADRILLION / ValemAmount.MINOR_UNITS_PER_VALEM, TRILLION / ValemAmount.MINOR_UNITS_PER_VALEM,
                BILLION / ValemAmount.MINOR_UNITS_PER_VALEM, MILLION / ValemAmount.MINOR_UNITS_PER_VALEM,
                THOUSAND / ValemAmount.MINOR_UNITS_PER_VALEM};
        String[] suffixes = {"Q", "T", "B", "M", "K"};
        for (int i = 0; i < thresholds.length; i++) {
            if (outsideExclusiveRange(n, -thresholds[i], thresholds[i])) {
                return compactUnit(n, thresholds[i], suffixes[i]);
            }
        }
        return Long.toString(n);
    }

    private static boolean outsideExclusiveRange(long value, long lowerInclusive, long upperInclusive) {
        // Both bounds count as outside, so exactly 100000 already compacts to "1K".
        return value <= lowerInclusive || value >= upperInclusive;
    }

    private static String compactUnit(long value, long divisor, String suffix) {
        long whole = value / divisor;
        long remainder = value % divisor;
        long absoluteWhole = Math.abs(whole);
        // The tenth is truncated, not rounded. For example, 199999 / 100000 gives "1.9K". The
        // remainder is below the divisor, at most 1e17, so multiplying by 10 cannot overflow a
        // long.
        long tenth = (Math.abs(remainder) * 10) / divisor;
        String sign = value < 0 ? "-" : "";
        // A tenth appears only for single-digit wholes. For example, 1250000 gives "12K", and a
        // zero tenth gives "1K" instead of "1.0K".
        if (absoluteWhole < 10 && tenth > 0) {
            return sign + absoluteWhole + "." + tenth + suffix;
        }
        return sign + absoluteWhole + suffix;
    }
}
