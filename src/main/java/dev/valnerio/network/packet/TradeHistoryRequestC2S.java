/*
 * Carries a client's request for one page of trade history, of 1 to 20 rows, starting from an
 * optional cursor. It also shares the cursor wire format with TradeHistoryPageS2C. On the server,
 * handle checks that the sender's open TradeMenu matches the session. Only then does it ask
 * TradeNetwork to send the page back, tagged with the same request id.
 */
package dev.valnerio.network.packet;

import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TradeHistoryRequestC2S(int containerId, long nonce, long requestId, TradeHistoryStore.Cursor cursor,
        int limit) {
    public TradeHistoryRequestC2S {
        // The page size bound matches the 20-row cap that TradeHistoryPageS2C enforces on replies.
        if (limit < 1 || limit > 20) throw new IllegalArgumentException("History page size must be 1–20");
    }

    public static void encode(TradeHistoryRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.writeLong(packet.nonce);
        buffer.writeLong(packet.requestId);
        writeCursor(buffer, packet.cursor);
        buffer.m_130130_(packet.limit);
    }

    public static TradeHistoryRequestC2S decode(FriendlyByteBuf buffer) {
        // The arguments are read left to right, in the same order encode writes them.
        return new TradeHistoryRequestC2S(buffer.m_130242_(), buffer.readLong(), buffer.readLong(), readCursor(buffer),
                buffer.m_130242_());
    }

    static void writeCursor(FriendlyByteBuf buffer, TradeHistoryStore.Cursor cursor) {
        // A presence flag comes first, so a null cursor costs a single false boolean. The month
        // text is capped at 7 characters on both write and read.
        buffer.writeBoolean(cursor != null);
        if (cursor != null) {
            buffer.m_130072_(cursor.month(), 7);
            buffer.m_130103_(cursor.beforeOffset());
        }
    }

    static TradeHistoryStore.Cursor readCursor(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        return new TradeHistoryStore.Cursor(
                buffer.m_130136_(7), buffer.m_130258_());
    }

    public static void handle(TradeHistoryRequestC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing player or mismatched session is ignored without any reply. This differs
            // from SellRequestC2S, which answers with a failure receipt.
            if (player != null && player.f_36096_ instanceof TradeMenu menu
                    && menu.matchesSession(player, packet.containerId, packet.nonce)) {
                TradeNetwork.sendHistory(player, menu, packet.requestId, packet.cursor, packet.limit);
            }
        });
        context.setPacketHandled(true);
    }
}
