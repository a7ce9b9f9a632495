/*
 * Forwards trade history pages to the single installed listener and drops them while none is set.
 * clear resets to that no-op only if the given listener is still installed, compared by identity.
 */
package dev.valnerio.network;

import dev.valnerio.network.packet.TradeHistoryPageS2C;

import java.util.Objects;

public final class ClientTradeHistoryBridge {
    private static final Listener NOOP = message -> {};
    private static volatile Listener listener = NOOP;

    private ClientTradeHistoryBridge() {}

    public static void install(Listener next) {
        listener = Objects.requireNonNull(next);
    }

    public static void clear(Listener expected) {
        if (listener == expected) {
            listener = NOOP;
        }
    }

    public static void receive(TradeHistoryPageS2C message) {
        listener.onHistoryPage(message);
    }

    public interface Listener {
        void onHistoryPage(TradeHistoryPageS2C message);
    }
}
