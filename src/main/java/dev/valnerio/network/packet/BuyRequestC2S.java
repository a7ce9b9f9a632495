/*
 * Carries a client's buy order for a trade menu to the server, together with the catalog, wallet,
 * rules and quote revisions the client saw, so the server can compare them with current state. The
 * compact constructor rejects a null wallet or item id and negative revisions or quote values.
 * Because decode also goes through it, a malformed packet fails as a DecoderException. On the
 * server thread the handler checks the open menu session. On a match it submits the buy to
 * PendingTradeService and delivers the receipt; otherwise it sends a session-failure receipt keyed
 * by the request id.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BuyRequestC2S(int containerId, long nonce, long catalogRevision, long requestId, WalletId expectedWallet,
        long expectedWalletRevision, ResourceLocation itemId, int quantity, long expectedRulesRevision,
        long quoteTick, long quoteRevision) {
    public BuyRequestC2S {
        Objects.requireNonNull(expectedWallet, "expectedWallet");
        Objects.requireNonNull(itemId, "itemId");
        // Only the expected revisions, quote tick and quote revision are range-checked here. A
        // DecoderException is used so that a rejected decode surfaces as a codec error.
        if (expectedWalletRevision < 0 || expectedRulesRevision < 0 || quoteTick < 0 || quoteRevision < 0) {
            throw new DecoderException("Invalid expected Valnerio wallet revision");
        }
    }

    /**
     * The field order here must match the argument order in decode exactly. nonce, requestId and
     * the two quote fields use writeLong, while the rest use the buffer's m_130130_, m_130103_ and
     * m_130085_ calls.
     */
    public static void encode(BuyRequestC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.catalogRevision);
        buffer.writeLong(message.requestId);
        WalletStateS2C.writeWalletId(buffer, message.expectedWallet);
        buffer.m_130103_(message.expectedWalletRevision);
        buffer.m_130085_(message.itemId);
        buffer.m_130130_(message.quantity);
        buffer.m_130103_(message.expectedRulesRevision);
        buffer.writeLong(message.quoteTick);
        buffer.writeLong(message.quoteRevision);
    }

    public static BuyRequestC2S decode(FriendlyByteBuf buffer) {
        return new BuyRequestC2S(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(), buffer.readLong(),
                WalletStateS2C.readWalletId(buffer), buffer.m_130258_(),
                buffer.m_130281_(), buffer.m_130242_(), buffer.m_130258_(),
                buffer.readLong(), buffer.readLong());
    }

    public static void handle(BuyRequestC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender player there is no menu to check and no one to send a receipt to, so
            // the packet is dropped.
            if (player == null) {
                return;
            }
            if (player.f_36096_ instanceof TradeMenu menu
                    && menu.matchesSession(player, message.containerId, message.nonce)) {
                TradeReceipt receipt = PendingTradeService.submitBuy(player, menu,
                        message.catalogRevision, message.requestId,
                        message.expectedWallet, message.expectedWalletRevision, message.itemId,
                        message.quantity, message.expectedRulesRevision, message.quoteTick, message.quoteRevision);
                PendingTradeService.deliver(player, menu, receipt);
            } else {
                // A closed menu or a stale container id or nonce still gets a BUY failure receipt
                // carrying the client's requestId, so the client hears back about that request.
                TradeReceipt receipt = TradeService.sessionFailure(player, TradeKind.BUY, message.requestId);
                TradeNetwork.sendReceipt(player, receipt);
            }
        });
        context.setPacketHandled(true);
    }
}
