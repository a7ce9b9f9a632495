/*
 * Carries a client's sell request to the server. It includes the trade session identity (container
 * id and nonce), a request id, and the wallet, rules, quote and catalog revisions the client
 * expected. handle checks the session on the game thread. On a match it passes the request to
 * PendingTradeService and delivers the resulting receipt; on a mismatch it sends a failure receipt
 * straight away.
 */
package dev.valnerio.network.packet;

import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeKind;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeService;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SellRequestC2S(int containerId, long nonce, long catalogRevision, long requestId,
        WalletId expectedWallet, long expectedWalletRevision, long expectedRulesRevision, long quoteTick,
        long quoteRevision) {
    public SellRequestC2S {
        Objects.requireNonNull(expectedWallet, "expectedWallet");
        // Only the expected wallet, rules and quote fields must be non-negative. The nonce,
        // request id and catalog revision are not range-checked.
        if (expectedWalletRevision < 0L || expectedRulesRevision < 0L || quoteTick < 0L || quoteRevision < 0L) {
            throw new DecoderException("Invalid expected Valnerio wallet revision");
        }
    }

    /**
     * The field order must match decode. The nonce, requestId, quoteTick and quoteRevision are
     * written with writeLong, and the other numbers with the buffer's other writers.
     */
    public static void encode(SellRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.writeLong(packet.nonce);
        buffer.m_130103_(packet.catalogRevision);
        buffer.writeLong(packet.requestId);
        WalletStateS2C.writeWalletId(buffer, packet.expectedWallet);
        buffer.m_130103_(packet.expectedWalletRevision);
        buffer.m_130103_(packet.expectedRulesRevision);
        buffer.writeLong(packet.quoteTick);
        buffer.writeLong(packet.quoteRevision);
    }

    public static SellRequestC2S decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads follow the encode order.
        return new SellRequestC2S(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(), buffer.readLong(),
                WalletStateS2C.readWalletId(buffer), buffer.m_130258_(), buffer.m_130258_(), buffer.readLong(),
                buffer.readLong());
    }

    public static void handle(SellRequestC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped without a reply.
            if (player == null) return;
            // The player's open menu must be a TradeMenu for this same container id and nonce.
            // Otherwise the client gets a failure receipt tagged with its requestId.
            if (!(player.f_36096_ instanceof TradeMenu menu)
                    || !menu.matchesSession(player, packet.containerId, packet.nonce)) {
                TradeReceipt rejected = TradeService.sessionFailure(player, TradeKind.SELL, packet.requestId);
                TradeNetwork.sendReceipt(player, rejected);
                return;
            }

            // PendingTradeService first produces the receipt from the client's expected revisions,
            // and deliver then sends it back through the menu.
            TradeReceipt result = PendingTradeService.submitSell(
                    player, menu, packet.catalogRevision, packet.requestId, packet.expectedWallet,
                    packet.expectedWalletRevision, packet.expectedRulesRevision, packet.quoteTick,
                    packet.quoteRevision);
            PendingTradeService.deliver(player, menu, result);
        });
        context.setPacketHandled(true);
    }
}
