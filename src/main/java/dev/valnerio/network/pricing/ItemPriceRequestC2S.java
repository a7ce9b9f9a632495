/*
 * Client-to-server pricing request bound to a menu session by container id and nonce, carrying a
 * request id and the catalog revision the client displayed. encode and decode must keep the same
 * field order.
 */
package dev.valnerio.network.pricing;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ItemPriceRequestC2S(int containerId, long nonce, long requestId, long catalogRevision,
                                  ResourceLocation itemId, Action action, long price) {
    public enum Action { QUERY, SET, RESET, BAN, UNBAN }
    public ItemPriceRequestC2S {
        Objects.requireNonNull(itemId); Objects.requireNonNull(action);
        // Only SET carries a price, and it must be positive: SET with 0 or RESET with 5 throws.
        // Because decode calls this constructor, out-of-range wire values fail while decoding.
        if (containerId < 0 || nonce == 0L || requestId <= 0L || catalogRevision < 0L
                || price < 0L || (action == Action.SET && price == 0L)
                || (action != Action.SET && price != 0L)) throw new IllegalArgumentException("Invalid item pricing request");
    }
    public static void encode(ItemPriceRequestC2S value, FriendlyByteBuf out) {
        out.m_130130_(value.containerId); out.writeLong(value.nonce); out.m_130103_(value.requestId);
        out.m_130103_(value.catalogRevision); out.m_130085_(value.itemId);
        out.m_130068_(value.action); out.m_130103_(value.price);
    }
    public static ItemPriceRequestC2S decode(FriendlyByteBuf in) {
        return new ItemPriceRequestC2S(in.m_130242_(), in.readLong(), in.m_130258_(),
                in.m_130258_(), in.m_130281_(), in.m_130066_(Action.class), in.m_130258_());
    }
}
