/*
 * Holds one weakly referenced consumer for pricing results, and receive forwards each result to
 * the last attached consumer if it is still reachable and not detached.
 */
package dev.valnerio.network.pricing;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public final class ClientItemPricingBridge {
    private static WeakReference<Consumer<ItemPriceResultS2C>> listener = new WeakReference<>(null);

    private ClientItemPricingBridge() {}

    public static void attach(Consumer<ItemPriceResultS2C> receiver) {
        listener = new WeakReference<>(receiver);
    }

    public static void detach(Consumer<ItemPriceResultS2C> receiver) {
        // Clears only when the caller is the current consumer, so a late detach cannot drop a
        // newer attachment.
        if (listener.get() == receiver) listener.clear();
    }

    public static void receive(ItemPriceResultS2C result) {
        Consumer<ItemPriceResultS2C> receiver = listener.get();
        if (receiver != null) receiver.accept(result);
    }
}
