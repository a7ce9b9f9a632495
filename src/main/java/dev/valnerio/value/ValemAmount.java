package dev.valnerio.value;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a plain decimal Valem amount into integer minor units.
 */
public final class ValemAmount {

    public static final long MINOR_UNITS_PER_VALEM = 100L;
    public static final int FRACTION_DIGITS = 2;

    private static final BigInteger SCALE = BigInteger.valueOf(MINOR_UNITS_PER_VALEM);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * The pattern allows no sign, no leading zeros beyond a lone "0", and no separators. "0" and
     * "0.00" still match and are rejected later by the range check.
     */
    private static final Pattern PLAIN_DECIMAL = Pattern.compile(
        "(0|[1-9][0-9]*)(?:\\.([0-9]{1,2}))?");

    private ValemAmount() {
    }

    /**
     * Decodes {@code raw} as a plain decimal with at most two fractional digits.
     * Locale-sensitive separators, signs, exponents, and extra precision are
     * rejected rather than normalized.
     */
    public static long parsePositive(String raw) {
        Objects.requireNonNull(raw, "raw");
        Matcher matcher = PLAIN_DECIMAL.matcher(raw);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                "Valem amount must use positive plain decimal notation with at most two fractional digits");
        }

        BigInteger whole = new BigInteger(matcher.group(1));
        String fraction = matcher.group(2);
        int minorPart = fraction == null
            ? 0
            : fraction.length() == 1
                ? (fraction.charAt(0) - '0') * 10
                : Integer.parseInt(fraction);
        // The arithmetic uses BigInteger so that an oversized whole part reaches the range check
        // and is rejected there, instead of overflowing first.
        BigInteger minorUnits = whole.multiply(SCALE).add(BigInteger.valueOf(minorPart));
        if (minorUnits.signum() <= 0 || minorUnits.compareTo(LONG_MAX) > 0) {
            throw new IllegalArgumentException("Valem amount is outside the supported positive range");
        }
        return minorUnits.longValueExact();
    }
}
