/*
 * Serializes a BankSnapshot for the client and rebuilds it there under strict checks, then passes
 * it to BankClientState on the client work queue. encode and decode must keep the same field
 * order. Any value out of range aborts decoding with a DecoderException instead of producing a
 * partial snapshot.
 */
package dev.valnerio.bank;

import dev.valnerio.bank.client.BankClientState;
import dev.valnerio.ledger.CreditLedger;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BankSnapshotS2C(BankSnapshot snapshot) {
    public static void encode(BankSnapshotS2C packet, FriendlyByteBuf buf) {
        var snapshot = packet.snapshot;
        buf.m_130130_(snapshot.containerId());
        buf.writeLong(snapshot.nonce());
        buf.m_130103_(snapshot.requestId());
        buf.m_130068_(snapshot.status());
        buf.m_130068_(snapshot.action());
        buf.writeLong(snapshot.personalBalance());
        buf.writeLong(snapshot.bankTime());
        buf.writeBoolean(snapshot.available());
        // The deposit list is prefixed with its size, which decode caps at 128.
        buf.m_130130_(snapshot.deposits().size());
        for (var deposit : snapshot.deposits()) {
            buf.m_130103_(deposit.id());
            buf.writeLong(deposit.principal());
            buf.m_130130_(deposit.termDays());
            buf.m_130130_(deposit.rateBasisPoints());
            buf.writeLong(deposit.openedAt());
            buf.writeLong(deposit.maturesAt());
            buf.writeLong(deposit.interest());
        }
        // Note counts carry no length prefix: decode reads one per BankDenomination value, so the
        // list must have exactly that many entries.
        for (int count : snapshot.noteCounts()) buf.m_130130_(count);
    }

    public static BankSnapshotS2C decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        long nonce = buf.readLong();
        long requestId = buf.m_130258_();
        var status = buf.m_130066_(BankStatus.class);
        var action = buf.m_130066_(BankAction.class);
        long balance = buf.readLong();
        long time = buf.readLong();
        boolean available = buf.readBoolean();
        int count = buf.m_130242_();
        // These header checks run before any deposit is read. The balance must lie between 0 and
        // CreditLedger.MAX_BALANCE, and ids, time and count must be non-negative.
        if (containerId < 0 || nonce == 0 || requestId < 0 || balance < 0
                || balance > CreditLedger.MAX_BALANCE || time < 0
                || count < 0 || count > 128) {
            throw new DecoderException("Invalid bank snapshot");
        }
        List<BankDeposit> deposits = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (int index = 0; index < count; index++) {
            try {
                var deposit = new BankDeposit(buf.m_130258_(), buf.readLong(),
                        buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                        buf.readLong(), buf.readLong());
                // A repeated deposit id, or a deposit opened after the snapshot's time, rejects
                // the whole packet; for a time of 5000, an openedAt of 5001 fails.
                if (!ids.add(deposit.id()) || deposit.openedAt() > time) {
                    throw new DecoderException("Invalid deposit list");
                }
                deposits.add(deposit);
            } catch (IllegalArgumentException invalid) {
                throw new DecoderException("Invalid bank deposit", invalid);
            }
        }
        List<Integer> notes = new ArrayList<>();
        for (var ignored : BankDenomination.values()) {
            int noteCount = buf.m_130242_();
            // Each count must be between 0 and 2304 (36 * 64).
            if (noteCount < 0 || noteCount > 36 * 64) throw new DecoderException("Invalid note count");
            notes.add(noteCount);
        }
        return new BankSnapshotS2C(new BankSnapshot(containerId, nonce, requestId, status,
                action, balance, time, available, deposits, notes));
    }

    public static void handle(BankSnapshotS2C packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> BankClientState.accept(packet.snapshot));
        context.setPacketHandled(true);
    }
}
