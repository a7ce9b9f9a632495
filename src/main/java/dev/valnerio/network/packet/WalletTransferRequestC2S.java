/*
 * Carries a client's request to move credits from one wallet to another inside its open trade
 * menu, along with the source and member revisions the client expected. Malformed metadata fails
 * decode through the compact constructor. handle runs on the queued work: a missing sender is
 * ignored, and a session mismatch is answered with an INVALID_SESSION receipt. A matching session
 * is passed to TradeNetwork.handleWalletTransfer.
 */
package dev.valnerio.network.packet;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.service.WalletTransferReceipt;
import dev.valnerio.service.WalletTransferStatus;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Requests a transfer between wallets within the sender's current trade session.
 */
public record WalletTransferRequestC2S(int containerId, long nonce, long requestId,
                                       WalletId source, long expectedSourceRevision, long expectedMemberRevision,
                                       WalletId destination, long amount) {
    public WalletTransferRequestC2S {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        // Amounts are limited to 1 through CreditLedger.MAX_BALANCE. Revisions may be zero but not
        // negative, and requestId must be at least 1.
        if (containerId < 0 || nonce == 0L || requestId <= 0L || expectedSourceRevision < 0L
                || expectedMemberRevision < 0L || amount <= 0L
                || amount > CreditLedger.MAX_BALANCE) {
            throw new DecoderException("Invalid Valnerio wallet transfer metadata");
        }
    }

    public static void encode(WalletTransferRequestC2S message, FriendlyByteBuf buffer) {
        // The write order is container id, nonce, request id, source, source revision, member
        // revision, destination, amount. decode reads these positions in the same sequence.
        buffer.m_130130_(message.containerId); buffer.writeLong(message.nonce); buffer.m_130103_(message.requestId);
        WalletStateS2C.writeWalletId(buffer, message.source); buffer.m_130103_(message.expectedSourceRevision);
        buffer.m_130103_(message.expectedMemberRevision); WalletStateS2C.writeWalletId(buffer, message.destination);
        buffer.m_130103_(message.amount);
    }

    public static WalletTransferRequestC2S decode(FriendlyByteBuf buffer) {
        return new WalletTransferRequestC2S(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(),
                WalletStateS2C.readWalletId(buffer), buffer.m_130258_(), buffer.m_130258_(),
                WalletStateS2C.readWalletId(buffer), buffer.m_130258_());
    }

    public static void handle(WalletTransferRequestC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender there is nobody to reply to, so the request is dropped.
            if (player == null) {
                return;
            }
            // A request outside the sender's open trade session gets an invalid-session receipt.
            if (!(player.f_36096_ instanceof TradeMenu menu)
                    || !menu.matchesSession(player, message.containerId, message.nonce)) {
                // The receipt echoes the request's own container id, nonce, request id, wallets,
                // revisions and amount, so the client can match the rejection to what it sent.
                TradeNetwork.sendWalletTransferReceipt(player, message.containerId, message.nonce, new WalletTransferReceipt(
                        message.requestId, message.source, message.expectedSourceRevision, message.expectedMemberRevision,
                        message.destination, message.amount, WalletTransferStatus.INVALID_SESSION));
                return;
            }
            TradeNetwork.handleWalletTransfer(player, menu, message);
        });
        context.setPacketHandled(true);
    }
}
