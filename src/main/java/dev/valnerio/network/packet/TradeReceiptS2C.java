/*
 * Carries the server's receipt for a client trade request. It can be built from a TradeReceipt or
 * from single-item fields, and each path runs TradeReceipt's validation. encode writes the fields
 * in a fixed order, and decode reads them back in that same order. handle queues the decoded
 * message for ClientTradeBridge.receive. The itemId, count and unitPrice accessors give
 * single-item views over the line list.
 */
package dev.valnerio.network.packet;

import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.TradeKind;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/** Server-sent receipt for a client trade request. */
public record TradeReceiptS2C(long requestId, TradeKind kind, TradeStatus status,
        List<TradeReceipt.Line> items, long total, long balance, long accountRevision,
        long catalogRevision) {
    /**
     * Copies every field of a TradeReceipt, then passes through the compact constructor, which
     * validates them again by building a fresh TradeReceipt.
     */
    public TradeReceiptS2C(TradeReceipt receipt) {
        this(receipt.requestId(), receipt.kind(), receipt.status(), receipt.items(),
                receipt.total(), receipt.balance(), receipt.accountRevision(),
                receipt.catalogRevision());
    }

    public TradeReceiptS2C {
        // Reuse TradeReceipt's validation and take its item list.
        var receipt = new TradeReceipt(requestId, kind, status, items, total, balance,
                accountRevision, catalogRevision);
        items = receipt.items();
    }

    /**
     * In this single-item form, the fields go to TradeReceipt's single-item constructor. The
     * resulting receipt then flows through the record constructors above, so validation runs
     * twice.
     */
    public TradeReceiptS2C(long requestId, TradeKind kind, TradeStatus status,
            ResourceLocation itemId, int count, long unitPrice, long total, long balance,
            long accountRevision, long catalogRevision) {
        this(new TradeReceipt(requestId, kind, status, itemId, count, unitPrice, total,
                balance, accountRevision, catalogRevision));
    }

    /** NO_ITEM unless the receipt has exactly one line. */
    public ResourceLocation itemId() {
        return items.size() == 1 ? items.get(0).itemId() : TradeReceipt.NO_ITEM;
    }

    /**
     * Sums the counts of all lines. A two-line receipt with counts 3 and 5 reports 8, and an empty
     * list reports 0.
     */
    public int count() {
        return items.stream().mapToInt(TradeReceipt.Line::count).sum();
    }

    /** Zero unless the receipt has exactly one line. */
    public long unitPrice() {
        return items.size() == 1 ? items.get(0).unitPrice() : 0L;
    }

    /**
     * Fields are written in a fixed order that decode must read back identically. Each line
     * carries its item id, count and line total, not its unit price.
     */
    public static void encode(TradeReceiptS2C message, FriendlyByteBuf buffer) {
        buffer.writeLong(message.requestId);
        buffer.writeByte(message.kind.code());
        buffer.writeByte(message.status.code());
        buffer.m_130130_(message.items.size());
        for (TradeReceipt.Line line : message.items) {
            buffer.m_130085_(line.itemId());
            buffer.m_130130_(line.count());
            buffer.m_130103_(line.total());
        }
        buffer.m_130103_(message.total);
        buffer.m_130103_(message.balance);
        buffer.m_130103_(message.accountRevision);
        buffer.m_130103_(message.catalogRevision);
    }

    public static TradeReceiptS2C decode(FriendlyByteBuf buffer) {
        long request = buffer.readLong();
        TradeKind kind = TradeKind.fromCode(buffer.readUnsignedByte());
        TradeStatus status = TradeStatus.fromCode(buffer.readUnsignedByte());
        int size = buffer.m_130242_();
        // The size is checked before the list is allocated. A negative or oversized count from the
        // wire fails with IllegalArgumentException instead of reserving memory.
        if (size < 0 || size > SaleQuote.MAX_LINES) {
            throw new IllegalArgumentException("Too many receipt items");
        }
        List<TradeReceipt.Line> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(new TradeReceipt.Line(buffer.m_130281_(),
                    buffer.m_130242_(), buffer.m_130258_()));
        }
        // Java evaluates arguments left to right, so the four trailing reads land in total,
        // balance, accountRevision and catalogRevision in the order encode wrote them.
        return new TradeReceiptS2C(request, kind, status, items, buffer.m_130258_(),
                buffer.m_130258_(), buffer.m_130258_(), buffer.m_130258_());
    }

    public static void handle(TradeReceiptS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Hand the receipt to the client side through the bridge.
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }

    public boolean successful() {
        return status == TradeStatus.SUCCESS;
    }
}
