/*
 * Reply sent to the client. The constructor copies both lists, so a cached snapshot cannot change
 * after it is stored, and List.copyOf throws on null lists or elements.
 */
package dev.valnerio.bank;

import java.util.List;

public record BankSnapshot(int containerId, long nonce, long requestId, BankStatus status,
                           BankAction action, long personalBalance, long bankTime,
                           boolean available, List<BankDeposit> deposits,
                           List<Integer> noteCounts) {
    public BankSnapshot {
        deposits = List.copyOf(deposits);
        noteCounts = List.copyOf(noteCounts);
    }
}
