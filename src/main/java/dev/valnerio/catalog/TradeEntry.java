/*
 * Holds one tradable item whose buy and sell prices must be positive and equal.
 */
package dev.valnerio.catalog;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public record TradeEntry(ResourceLocation itemId, Item item, long buyPrice, long sellPrice) {
    public TradeEntry(ResourceLocation itemId, Item item, long buyPrice, long sellPrice) {
        // A zero or negative price fails here, while (5, 6) passes this check and then fails the
        // next.
        if (buyPrice <= 0 || sellPrice <= 0) {
            throw new IllegalArgumentException("Trade prices must be positive");
        }
        if (buyPrice != sellPrice) {
            throw new IllegalArgumentException("The baseline economy requires equal buy and sell prices");
        }
        this.itemId = itemId;
        this.item = item;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }
}
