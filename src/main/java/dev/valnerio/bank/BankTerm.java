/*
 * Fixed deposit terms, each pairing a length in days with a rate in basis points; interest and
 * durationTicks derive the payout and the length from those two values.
 */
package dev.valnerio.bank;

import java.util.Optional;

public enum BankTerm {
    DAYS_30(30, 100),
    DAYS_60(60, 250),
    DAYS_90(90, 400),
    DAYS_180(180, 900),
    DAYS_365(365, 2_000),
    DAYS_730(730, 4_500),
    DAYS_1095(1_095, 7_500);

    private final int days;
    private final int rateBasisPoints;

    BankTerm(int days, int rateBasisPoints) {
        this.days = days;
        this.rateBasisPoints = rateBasisPoints;
    }

    public int days() {
        return days;
    }

    public int rateBasisPoints() {
        return rateBasisPoints;
    }

    public long durationTicks() {
        // Multiplies in long, so a term becomes days × 24,000 ticks; for example, 30 days gives
        // 720,000.
        return days * 24_000L;
    }

    public long interest(long principal) {
        return interest(principal, rateBasisPoints);
    }

    static long interest(long principal, int basisPoints) {
        if (principal <= 0 || basisPoints < 0 || basisPoints > 10_000) {
            throw new IllegalArgumentException("Invalid interest input");
        }
        // Split the principal so the multiplication cannot overflow for large amounts.
        return Math.addExact(Math.multiplyExact(principal / 10_000, basisPoints),
                principal % 10_000 * basisPoints / 10_000);
    }

    public static Optional<BankTerm> forDays(int days) {
        // Returns empty for any length that is not in the table, such as 45.
        for (var term : values()) if (term.days == days) return Optional.of(term);
        return Optional.empty();
    }
}
