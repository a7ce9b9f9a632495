package dev.valnerio.bank;

import dev.valnerio.ledger.CreditLedger;

/**
 * One fixed-term deposit. Times are bank clock ticks; the interest is fixed when the deposit is
 * opened and paid only at maturity.
 */
public record BankDeposit(long id, long principal, int termDays, int rateBasisPoints,
                          long openedAt, long maturesAt, long interest) {
    /**
     * Rejects anything the bank could never have opened: an unknown term or a rate that is not
     * the term's, a maturity that is not the term after opening, interest that is not the term's
     * rounded-down interest, or a payout above the balance ceiling.
     */
    public BankDeposit {
        // An unknown termDays throws here, before any other field is checked.
        BankTerm term = BankTerm.forDays(termDays)
                .orElseThrow(() -> new IllegalArgumentException("Unknown deposit term"));
        if (id <= 0 || principal <= 0 || principal > CreditLedger.MAX_BALANCE
                || rateBasisPoints != term.rateBasisPoints() || openedAt < 0
                || openedAt > Long.MAX_VALUE - term.durationTicks()
                || maturesAt != openedAt + term.durationTicks()
                || interest != term.interest(principal)
                || interest > CreditLedger.MAX_BALANCE - principal) {
            throw new IllegalArgumentException("Invalid bank deposit");
        }
    }

    public boolean mature(long bankTime) {
        return bankTime >= maturesAt;
    }

    /** Principal plus interest at maturity; an early claim returns the principal only. */
    public long payout(long bankTime) {
        // Maturity begins exactly at maturesAt, inclusive.
        return mature(bankTime) ? principal + interest : principal;
    }
}
