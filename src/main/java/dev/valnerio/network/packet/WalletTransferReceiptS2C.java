/*
 * Carries the server's answer to a wallet transfer request back to the client, tagged with the
 * trade session's container id and nonce. It can be built from a WalletTransferReceipt plus that
 * session pair. The compact constructor range-checks the values on both sides of the wire. Wallet
 * ids use WalletStateS2C's shared scope-and-id encoding, and handle queues the decoded receipt for
 * ClientTradeBridge.receive.
 */
package dev.valnerio.network.packet;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.service.WalletTransferReceipt;
import dev.valnerio.service.WalletTransferStatus;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record WalletTransferReceiptS2C(int containerId, long nonce, long requestId, WalletId source,
                                       WalletId destination, long amount, WalletTransferStatus status) {
    public WalletTransferReceiptS2C {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(status, "status");
        // The amount must be between 1 and CreditLedger.MAX_BALANCE even for a failed status. This
        // is the same range WalletTransferRequestC2S enforces on its amount.
        if (containerId < 0 || nonce == 0L || requestId <= 0L || amount <= 0L
                || amount > CreditLedger.MAX_BALANCE) {
            throw new DecoderException("Invalid Valnerio wallet transfer receipt");
        }
    }

    /**
     * Building from a service receipt whose amount is out of that range throws DecoderException on
     * the sending side.
     */
    public WalletTransferReceiptS2C(int containerId, long nonce, WalletTransferReceipt receipt) {
        this(containerId, nonce, receipt.requestId(), receipt.source(), receipt.destination(),
                receipt.amount(), receipt.status());
    }

    public static void encode(WalletTransferReceiptS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.requestId);
        WalletStateS2C.writeWalletId(buffer, message.source);
        WalletStateS2C.writeWalletId(buffer, message.destination);
        buffer.m_130103_(message.amount);
        buffer.writeByte(message.status.code());
    }

    public static WalletTransferReceiptS2C decode(FriendlyByteBuf buffer) {
        // Arguments are read left to right, matching encode's order. The two readWalletId calls
        // give the source, then the destination.
        return new WalletTransferReceiptS2C(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(),
                WalletStateS2C.readWalletId(buffer), WalletStateS2C.readWalletId(buffer), buffer.m_130258_(),
                WalletTransferStatus.fromCode(buffer.readUnsignedByte()));
    }

    public static void handle(WalletTransferReceiptS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }

    public boolean successful() { return status == WalletTransferStatus.SUCCESS; }
}
