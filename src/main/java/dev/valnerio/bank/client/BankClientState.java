/*
 * Holds one process-wide listener for bank snapshots; install replaces it, accept forwards each
 * snapshot to it, and clear restores the no-op.
 */
package dev.valnerio.bank.client;

import dev.valnerio.bank.BankSnapshot;

import java.util.Objects;
import java.util.function.Consumer;

public final class BankClientState {
    private static final Consumer<BankSnapshot> NONE = snapshot -> {};
    private static Consumer<BankSnapshot> listener = NONE;

    private BankClientState() {
    }

    public static void install(Consumer<BankSnapshot> next) {
        listener = Objects.requireNonNull(next);
    }

    /**
     * Compares by identity, so a caller clearing its own listener does not remove one installed
     * after it.
     */
    public static void clear(Consumer<BankSnapshot> expected) {
        if (listener == expected) {
            listener = NONE;
        }
    }

    public static void accept(BankSnapshot snapshot) {
        listener.accept(snapshot);
    }
}
