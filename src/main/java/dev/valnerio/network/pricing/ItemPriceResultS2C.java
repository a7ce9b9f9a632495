/*
 * Server-to-client pricing reply carrying the session fields, the item, an outcome status, the
 * item's price source and price, an edit flag and a detail text of at most 512 characters. The
 * constructor applies the same id and revision ranges as the request and ties the price to the
 * source. encode and decode must keep one field order.
 */
package dev.valnerio.network.pricing;

import dev.valnerio.command.ValemCommandBackend.PriceSource;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ItemPriceResultS2C(int containerId, long nonce, long requestId, long catalogRevision,
                                 ResourceLocation itemId, Status status, PriceSource source, long price,
                                 boolean canEdit, String detail) {
    public enum Status { READY, SAVED, UNCHANGED, FORBIDDEN, STALE, FAILED, INVALID_SESSION }
    public ItemPriceResultS2C {
        Objects.requireNonNull(itemId); Objects.requireNonNull(status); Objects.requireNonNull(source); Objects.requireNonNull(detail);
        if (containerId < 0 || nonce == 0L || requestId <= 0L || catalogRevision < 0L || price < 0L
                || detail.length() > 512) throw new IllegalArgumentException("Invalid item pricing response");
        boolean priced = source == PriceSource.MANUAL || source == PriceSource.BUILT_IN || source == PriceSource.RECIPE_DERIVED;
        // A price is present exactly when the source is MANUAL, BUILT_IN or RECIPE_DERIVED. MANUAL
        // with price 0 throws, and so does any other source, such as BANNED or UNPRICED, with a
        // positive price.
        if (priced != price > 0L) throw new IllegalArgumentException("Inconsistent item pricing state");
    }
    public static void encode(ItemPriceResultS2C value, FriendlyByteBuf out) {
        out.m_130130_(value.containerId); out.writeLong(value.nonce); out.m_130103_(value.requestId);
        out.m_130103_(value.catalogRevision); out.m_130085_(value.itemId); out.m_130068_(value.status);
        // The 512 limit on the detail matches the decode side and the constructor check, so a
        // valid reply always fits.
        out.m_130068_(value.source); out.m_130103_(value.price); out.writeBoolean(value.canEdit); out.m_130072_(value.detail, 512);
    }
    public static ItemPriceResultS2C decode(FriendlyByteBuf in) {
        return new ItemPriceResultS2C(in.m_130242_(), in.readLong(), in.m_130258_(), in.m_130258_(),
                in.m_130281_(), in.m_130066_(Status.class), in.m_130066_(PriceSource.class),
                in.m_130258_(), in.readBoolean(), in.m_130136_(512));
    }
}
