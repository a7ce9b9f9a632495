/*
 * Holds one bank screen's latest snapshot and at most one outstanding request, and parses amounts
 * the user types. begin marks a request in flight only when an available snapshot is shown and
 * nothing is pending. accept keeps only snapshots whose container id and nonce match this screen,
 * and clears the pending request when its id comes back. Snapshots with request id 0 replace the
 * current one without touching the pending request.
 */
package dev.valnerio.client.screen;

import dev.valnerio.bank.BankSnapshot;
import dev.valnerio.ledger.CreditLedger;

import java.math.BigDecimal;
import java.util.OptionalLong;

final class BankViewState {
    private final int containerId;
    private final long nonce;
    private BankSnapshot snapshot;
    private long pendingRequest;

    BankViewState(int containerId, long nonce) {
        this.containerId = containerId;
        this.nonce = nonce;
    }

    BankSnapshot snapshot() { return snapshot; }
    boolean pending() { return pendingRequest != 0L; }
    boolean ready() { return snapshot != null && snapshot.available() && !pending(); }

    boolean begin(long request) {
        // The value 0 means that nothing is pending, so 0 and negative ids are refused.
        if (!ready() || request <= 0L) return false;
        pendingRequest = request;
        return true;
    }

    boolean accept(BankSnapshot incoming) {
        if (incoming.containerId() != containerId || incoming.nonce() != nonce) return false;
        // A reply carrying any other request id is dropped, so a stale response cannot replace the
        // snapshot or clear the current request.
        if (incoming.requestId() != 0L && incoming.requestId() != pendingRequest) return false;
        snapshot = incoming;
        if (incoming.requestId() != 0L) pendingRequest = 0L;
        return true;
    }

    static OptionalLong principal(String value) {
        // Accepts digits with at most two decimal places. For example, "12.5" becomes 1250 through
        // movePointRight(2).
        if (!value.matches("\\d+(?:\\.\\d{1,2})?")) return OptionalLong.empty();
        try {
            long amount = new BigDecimal(value).movePointRight(2).longValueExact();
            // Amount is in cents and capped at the economy's upper bound.
            return amount > 0L && amount <= CreditLedger.MAX_BALANCE
                    ? OptionalLong.of(amount) : OptionalLong.empty();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return OptionalLong.empty();
        }
    }

    static OptionalLong count(String value) {
        if (!value.matches("\\d+")) return OptionalLong.empty();
        try {
            long count = Long.parseLong(value);
            // Counts are limited to 1 through Integer.MAX_VALUE. For digit strings too long for a
            // long, parseLong throws and the method returns empty.
            return count > 0L && count <= Integer.MAX_VALUE
                    ? OptionalLong.of(count) : OptionalLong.empty();
        } catch (NumberFormatException invalid) {
            return OptionalLong.empty();
        }
    }

    static OptionalLong cashTotal(long cents, String count) {
        OptionalLong quantity = count(count);
        if (quantity.isEmpty() || cents <= 0L
                || quantity.getAsLong() > CreditLedger.MAX_BALANCE / cents) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(cents * quantity.getAsLong());
    }

    static long remainingDays(long now, long maturity) {
        // For example, 24001 ticks remaining gives 1 + 24000 / 24000 = 2 days, and exactly 24000
        // ticks gives 1 day.
        if (now >= maturity) return 0L;
        long remaining = maturity - now;
        // Rounds up to whole days of 24000 ticks.
        return 1L + (remaining - 1L) / 24000L;
    }
}
