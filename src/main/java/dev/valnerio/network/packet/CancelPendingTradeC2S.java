/*
 * Asks the server to cancel one pending trade, identified by requestId, inside the trade menu
 * session named by containerId and nonce. The handler runs on the server thread and forwards to
 * PendingTradeService.cancel only when the sender's open menu matches that session.
 */
package dev.valnerio.network.packet;

import dev.valnerio.menu.TradeMenu;
import dev.valnerio.service.PendingTradeService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CancelPendingTradeC2S(int containerId, long nonce, long requestId) {
    public static void encode(CancelPendingTradeC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId());
        buffer.writeLong(message.nonce());
        buffer.writeLong(message.requestId());
    }

    public static CancelPendingTradeC2S decode(FriendlyByteBuf buffer) {
        return new CancelPendingTradeC2S(buffer.m_130242_(), buffer.readLong(), buffer.readLong());
    }

    public static void handle(CancelPendingTradeC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Unlike a buy, a missing sender or mismatched session is ignored silently and no
            // receipt is sent back.
            if (player == null
                    || !(player.f_36096_ instanceof TradeMenu menu && menu.matchesSession(
                    player, message.containerId(), message.nonce()))) {
                return;
            }
            PendingTradeService.cancel(player, menu, message.requestId());
        });
        context.setPacketHandled(true);
    }
}
