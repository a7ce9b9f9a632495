package dev.valnerio.network;

import dev.valnerio.network.packet.PriceIndexS2C;

import java.util.Objects;

/** Forwards price-index packets to the installed client receiver; ignores them until one is installed. */
public final class ClientPriceBridge {
    private static final Receiver NOOP = ignored -> {};
    /**
     * Volatile so a receiver installed on one thread is seen by the network thread that calls
     * receive.
     */
    private static volatile Receiver receiver = NOOP;

    private ClientPriceBridge() {}

    public static void install(Receiver next) {
        receiver = Objects.requireNonNull(next, "receiver");
    }

    public static void receive(PriceIndexS2C index) {
        receiver.receive(index);
    }

    @FunctionalInterface
    public interface Receiver {
        void receive(PriceIndexS2C index);
    }
}
