/*
 * Carries one bank request from client to server. decode builds it through the validating
 * constructor, so a malformed packet fails as a DecoderException, and handle passes valid ones to
 * BankNetwork on the work queue.
 */
package dev.valnerio.bank;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BankRequestC2S(int containerId, long nonce, long requestId, BankAction action,
                              long amount, int option, long depositId) {
    public BankRequestC2S {
        // Rejects negative ids and amounts and a zero nonce. It also rejects a NONE poll with any
        // non-zero request id, amount, option or deposit id, and an action with request id 0.
        // Option is range-checked only later, by the cash actions.
        if (containerId < 0 || nonce == 0 || requestId < 0 || action == null
                || amount < 0 || depositId < 0
                || (action == BankAction.NONE && (requestId != 0 || amount != 0
                || option != 0 || depositId != 0))
                || (action != BankAction.NONE && requestId == 0)) {
            throw new DecoderException("Invalid bank request");
        }
    }

    /**
     * The field order here must match decode exactly.
     */
    public static void encode(BankRequestC2S packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.containerId);
        buf.writeLong(packet.nonce);
        buf.m_130103_(packet.requestId);
        buf.m_130068_(packet.action);
        buf.m_130103_(packet.amount);
        buf.m_130130_(packet.option);
        buf.m_130103_(packet.depositId);
    }

    public static BankRequestC2S decode(FriendlyByteBuf buf) {
        return new BankRequestC2S(buf.m_130242_(), buf.readLong(), buf.m_130258_(),
                buf.m_130066_(BankAction.class), buf.m_130258_(), buf.m_130242_(),
                buf.m_130258_());
    }

    public static void handle(BankRequestC2S packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> {
            // Packets without a sending player are dropped.
            if (context.getSender() != null) BankNetwork.handle(context.getSender(), packet);
        });
        context.setPacketHandled(true);
    }
}
