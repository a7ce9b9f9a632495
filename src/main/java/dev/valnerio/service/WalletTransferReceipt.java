/*
 * Captures one wallet transfer request, the revisions it expected and the status it got; the
 * compact constructor throws NullPointerException on a null wallet or status.
 */
package dev.valnerio.service;

import dev.valnerio.ledger.WalletId;

import java.util.Objects;

public record WalletTransferReceipt(
        long requestId,
        WalletId source,
        long expectedSourceRevision,
        long expectedMemberRevision,
        WalletId destination,
        long amount,
        WalletTransferStatus status) {
    public WalletTransferReceipt {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(status, "status");
    }

    /**
     * Compares every request field except requestId and status, so a resubmitted id counts as the
     * same request only if source, both revisions, destination and amount are equal.
     */
    public boolean matches(
            WalletId requestedSource,
            long sourceRevision,
            long memberRevision,
            WalletId requestedDestination,
            long requestedAmount
    ) {
        return source.equals(requestedSource)
                && expectedSourceRevision == sourceRevision
                && expectedMemberRevision == memberRevision
                && destination.equals(requestedDestination)
                && amount == requestedAmount;
    }

    public boolean successful() {
        return status == WalletTransferStatus.SUCCESS;
    }
}
