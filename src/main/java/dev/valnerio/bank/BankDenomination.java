package dev.valnerio.bank;

import dev.valnerio.value.CurrencyFormat;

/**
 * Banknote values in ascending order, each ten times the one before. Face values are in minor
 * units, so ONE is 100. The ordinal is sent over the network and indexes note counts.
 */
public enum BankDenomination {
    /**
     * Each token becomes part of a registry path, so it must be unique and lowercase. Changing a
     * token changes the note item's registry name.
     */
    ONE(100L, "1"),
    TEN(1_000L, "10"),
    HUNDRED(10_000L, "100"),
    THOUSAND(100_000L, "1k"),
    TEN_THOUSAND(1_000_000L, "10k"),
    HUNDRED_THOUSAND(10_000_000L, "100k"),
    MILLION(100_000_000L, "1m"),
    /**
     * 1e9 is the largest face value. BankCashService's overflow bound of 2304 notes times 1e9
     * relies on nothing larger being added.
     */
    TEN_MILLION(1_000_000_000L, "10m");

    private final long cents;
    private final String token;

    BankDenomination(long cents, String token) {
        this.cents = cents;
        this.token = token;
    }

    /** Face value in minor units. */
    public long cents() {
        return cents;
    }

    /** Registry suffix: the note item is valnerio:banknote_<token>. */
    public String token() {
        return token;
    }

    /** Button text, for example "$1" or "$10M". */
    public String label() {
        return CurrencyFormat.compact(cents);
    }
}
