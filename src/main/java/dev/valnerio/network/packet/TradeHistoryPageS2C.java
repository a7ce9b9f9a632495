/*
 * Sends one page of trade history rows, at most 20, from server to client. The page echoes the
 * container id, nonce and request id of the request it answers. Each row is written as a fixed
 * field sequence, followed by an optional batch of items. After the rows come the next-page
 * cursor, in TradeHistoryRequestC2S's cursor format, and an incomplete flag. decode reads
 * everything back in the same order.
 */
package dev.valnerio.network.packet;

import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.network.ClientTradeHistoryBridge;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.TradeKind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TradeHistoryPageS2C(int containerId, long nonce, long requestId, TradeHistoryStore.Page page) {
    /**
     * The character cap, 1,048,576, applies to each item NBT string in both directions.
     */
    private static final int MAX_ITEM_DATA = 1_048_576;

    public TradeHistoryPageS2C {
        // The 20-row cap matches the largest page size a history request may ask for.
        if (page.entries().size() > 20) throw new IllegalArgumentException("Too many history rows");
    }

    public static void encode(TradeHistoryPageS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.writeLong(packet.nonce);
        buffer.writeLong(packet.requestId);
        buffer.m_130130_(packet.page.entries().size());
        for (TradeHistoryEntry entry : packet.page.entries()) {
            buffer.m_130077_(entry.id());
            buffer.writeLong(entry.recordedAtMillis());
            buffer.writeLong(entry.worldTime());
            buffer.m_130077_(entry.actor());
            buffer.m_130068_(entry.kind());
            buffer.m_130068_(entry.source());
            buffer.m_130070_(entry.itemId());
            buffer.m_130072_(entry.itemNbt(), MAX_ITEM_DATA);
            buffer.m_130130_(entry.count());
            buffer.m_130103_(entry.unitPrice());
            buffer.m_130103_(entry.total());
            buffer.m_130068_(entry.wallet().scope());
            buffer.m_130077_(entry.wallet().id());
            buffer.m_130103_(entry.balanceAfter());
            // Rows that are not batches write 0 here, and decode turns 0 back into a null batch.
            buffer.m_130130_(entry.batch() ? entry.batchItems().size() : 0);
            if (entry.batch()) {
                for (TradeHistoryEntry.Item item : entry.batchItems()) {
                    buffer.m_130070_(item.itemId());
                    buffer.m_130072_(item.itemNbt(), MAX_ITEM_DATA);
                    buffer.m_130130_(item.count());
                    buffer.m_130103_(item.total());
                }
            }
        }
        // The cursor reuses the request packet's format, so both sides share one reader and
        // writer.
        TradeHistoryRequestC2S.writeCursor(buffer, packet.page.next());
        buffer.writeBoolean(packet.page.incomplete());
    }

    public static TradeHistoryPageS2C decode(FriendlyByteBuf buffer) {
        int container = buffer.m_130242_();
        long nonce = buffer.readLong();
        long requestId = buffer.readLong();
        int count = buffer.m_130242_();
        // The count is checked before the list is allocated, and is held to the same 20-row cap as
        // the constructor.
        if (count < 0 || count > 20) throw new IllegalArgumentException("Too many history rows");
        List<TradeHistoryEntry> entries = new ArrayList<>(count);
        for (int row = 0; row < count; row++) {
            UUID id = buffer.m_130259_();
            long recordedAt = buffer.readLong();
            long worldTime = buffer.readLong();
            UUID actor = buffer.m_130259_();
            TradeKind kind = buffer.m_130066_(TradeKind.class);
            TradeHistoryEntry.Source source = buffer.m_130066_(TradeHistoryEntry.Source.class);
            String itemId = buffer.m_130277_();
            String itemNbt = buffer.m_130136_(MAX_ITEM_DATA);
            int amount = buffer.m_130242_();
            long unitPrice = buffer.m_130258_();
            long total = buffer.m_130258_();
            WalletId wallet = new WalletId(buffer.m_130066_(WalletId.Scope.class), buffer.m_130259_());
            long balance = buffer.m_130258_();
            int itemCount = buffer.m_130242_();
            // A length of 0 means "not a batch", so a length of 1 is rejected. Lengths above
            // SaleQuote.MAX_LINES are also rejected.
            if (itemCount < 0 || itemCount > SaleQuote.MAX_LINES || itemCount == 1) throw new IllegalArgumentException("Invalid batch length");
            List<TradeHistoryEntry.Item> batch = new ArrayList<>();
            for (int index = 0; index < itemCount; index++) {
                batch.add(new TradeHistoryEntry.Item(buffer.m_130277_(),
                        buffer.m_130136_(MAX_ITEM_DATA), buffer.m_130242_(), buffer.m_130258_()));
            }
            entries.add(new TradeHistoryEntry(id, recordedAt, worldTime, actor, kind, source, itemId, itemNbt, amount,
                    unitPrice, total, wallet, balance, itemCount == 0 ? null : batch));
        }
        TradeHistoryStore.Cursor next = TradeHistoryRequestC2S.readCursor(buffer);
        return new TradeHistoryPageS2C(container, nonce, requestId,
                new TradeHistoryStore.Page(entries, next, buffer.readBoolean()));
    }

    public static void handle(TradeHistoryPageS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTradeHistoryBridge.receive(packet));
        context.setPacketHandled(true);
    }
}
