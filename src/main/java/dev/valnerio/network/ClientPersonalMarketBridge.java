/*
 * Passes personal market packets on the client to the consumer installed last; until one is
 * installed they are dropped, and install rejects null.
 */
package dev.valnerio.network;

import dev.valnerio.network.packet.PersonalMarketS2C;

import java.util.Objects;
import java.util.function.Consumer;

public final class ClientPersonalMarketBridge {
    private static volatile Consumer<PersonalMarketS2C> receiver = ignored -> {};

    private ClientPersonalMarketBridge() {}

    public static void install(Consumer<PersonalMarketS2C> next) {
        receiver = Objects.requireNonNull(next);
    }

    public static void receive(PersonalMarketS2C message) {
        receiver.accept(message);
    }
}
