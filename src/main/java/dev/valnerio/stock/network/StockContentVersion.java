/*
 * Three non-negative counters, one per snapshot section (quotes, bars, activities), by which
 * client and server tell which sections the client already holds; NONE matches no built section.
 */
package dev.valnerio.stock.network;

import net.minecraft.network.FriendlyByteBuf;

public record StockContentVersion(long quotes, long bars, long activities) {
    public static final StockContentVersion NONE = new StockContentVersion(0L, 0L, 0L);

    public StockContentVersion {
        if (quotes < 0L || bars < 0L || activities < 0L) {
            throw new IllegalArgumentException("Negative stock content version");
        }
    }

    void write(FriendlyByteBuf buffer) {
        buffer.m_130103_(this.quotes);
        buffer.m_130103_(this.bars);
        buffer.m_130103_(this.activities);
    }

    /**
     * Reads in the same order write emits; the constructor rejects decoded negatives.
     */
    static StockContentVersion read(FriendlyByteBuf buffer) {
        return new StockContentVersion(
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.m_130258_()
        );
    }
}
