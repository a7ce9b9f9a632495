/*
 * Carries a client's request to switch the active wallet scope of its open trade menu. Decoding
 * builds the record through the compact constructor, so malformed metadata throws
 * DecoderException. handle then runs on the queued work. It forwards a request to
 * TradeNetwork.handleWalletSelection only when the container id and nonce match the sender's
 * TradeMenu session.
 */
package dev.valnerio.network.packet;

import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Requests active-wallet selection for the current trade session.
 * Requests that do not match the sender's open container session are ignored.
 */
public record WalletSelectionC2S(int containerId, long nonce, long requestId,
                                 long expectedMemberRevision, WalletId.Scope requestedScope) {
    public WalletSelectionC2S {
        Objects.requireNonNull(requestedScope, "requestedScope");
        // A request is rejected while decoding, before any handler sees it, if the nonce is zero,
        // the container id or revision is negative, or the request id is below 1.
        if (containerId < 0 || nonce == 0L || requestId <= 0L || expectedMemberRevision < 0L) {
            throw new DecoderException("Invalid Valnerio wallet selection metadata");
        }
    }

    public static void encode(WalletSelectionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.requestId);
        buffer.m_130103_(message.expectedMemberRevision);
        // These codes must stay in step with WalletStateS2C.readScope, which decode uses: 0 for
        // PERSONAL, 1 for TEAM.
        buffer.writeByte(switch (message.requestedScope) {
            case PERSONAL -> 0;
            case TEAM -> 1;
        });
    }

    public static WalletSelectionC2S decode(FriendlyByteBuf buffer) {
        return new WalletSelectionC2S(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(),
                buffer.m_130258_(), WalletStateS2C.readScope(buffer.readUnsignedByte()));
    }

    public static void handle(WalletSelectionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender, another open menu or a stale session drops the request silently.
            // Unlike a transfer request, it gets no reply.
            if (player == null || !(player.f_36096_ instanceof TradeMenu menu)
                    || !menu.matchesSession(player, message.containerId, message.nonce)) {
                return;
            }
            TradeNetwork.handleWalletSelection(player, menu, message);
        });
        context.setPacketHandled(true);
    }
}
