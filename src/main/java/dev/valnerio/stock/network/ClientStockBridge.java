/*
 * Forwards received stock snapshots to one installed listener; a do-nothing listener stands in
 * before install and after clear.
 */
package dev.valnerio.stock.network;

import java.util.Objects;

public final class ClientStockBridge {
    private static final Listener NOOP = ignored -> {};
    private static volatile Listener listener = NOOP;

    private ClientStockBridge() {
    }

    public static void install(Listener next) {
        listener = Objects.requireNonNull(next);
    }

    /**
     * Identity check: only the listener still installed resets it, so an older owner cannot remove
     * a newer one.
     */
    public static void clear(Listener expected) {
        if (listener == expected) listener = NOOP;
    }

    public static void receive(StockSnapshot snapshot) {
        listener.onStockSnapshot(snapshot);
    }

    public interface Listener {
        void onStockSnapshot(StockSnapshot snapshot);
    }
}
