/*
 * Lets the client ask for a fresh copy of the catalog for its open trade menu. The server replies
 * through TradeNetwork.sendCatalog only when the sender's open menu matches the given container id
 * and nonce. Otherwise nothing is sent, just as when there is no sender.
 */
package dev.valnerio.network.packet;

import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CatalogRequestC2S(int containerId, long nonce) {
    public static void encode(CatalogRequestC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
    }

    public static CatalogRequestC2S decode(FriendlyByteBuf buffer) {
        return new CatalogRequestC2S(buffer.m_130242_(), buffer.readLong());
    }

    public static void handle(CatalogRequestC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // The session check stops a request from an old or different screen from triggering a
            // catalog send.
            if (player.f_36096_ instanceof TradeMenu menu
                    && menu.matchesSession(player, message.containerId, message.nonce)) {
                TradeNetwork.sendCatalog(player, menu);
            }
        });
        context.setPacketHandled(true);
    }
}
