/*
 * Client request for a brokerage poll or action. The compact constructor validates every instance,
 * decoded ones included, and throws DecoderException on bad values.
 */
package dev.valnerio.stock.network;

import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.market.StockCompany;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StockRequestC2S(
        int containerId,
        long nonce,
        long requestId,
        StockAction action,
        int company,
        long amount,
        long expectedQuoteRevision,
        int rangeDays,
        StockContentVersion known,
        StockDirection direction,
        int leverage
) {
    /**
     * Form without known versions, which default to NONE; requestAction uses it.
     */
    public StockRequestC2S(
            int containerId,
            long nonce,
            long requestId,
            StockAction action,
            int company,
            long amount,
            long expectedQuoteRevision,
            int rangeDays,
            StockDirection direction,
            int leverage
    ) {
        this(containerId, nonce, requestId, action, company, amount,
                expectedQuoteRevision, rangeDays, StockContentVersion.NONE,
                direction, leverage);
    }

    /**
     * Rules: leverage 1 to 3; non-negative container id, request id, amount and revision; a
     * non-zero nonce; a company below StockCompany.COUNT; a listed range; and never LIQUIDATE.
     * Polls need request id 0 and actions a non-zero id, which the server uses to tell throttled
     * polls from deduplicated actions.
     */
    public StockRequestC2S {
        if (known == null || direction == null || leverage < 1
                || leverage > 3
                || containerId < 0 || nonce == 0L || requestId < 0L
                || action == null
                || action == StockAction.LIQUIDATE
                || (action == StockAction.NONE && requestId != 0L)
                || (action != StockAction.NONE && requestId == 0L)
                || company < 0 || company >= StockCompany.COUNT
                || amount < 0L || expectedQuoteRevision < 0L
                || !validRange(rangeDays)) {
            throw new DecoderException("Invalid brokerage request");
        }
    }

    /**
     * Ranges in days; a range of 1 also makes the server send line history.
     */
    public static boolean validRange(int days) {
        return days == 0
                || days == 1
                || days == 7
                || days == 30
                || days == 90
                || days == 180
                || days == 365;
    }

    /**
     * Order must match decode field for field, with the known versions between rangeDays and
     * direction.
     */
    public static void encode(StockRequestC2S request, FriendlyByteBuf buffer) {
        buffer.m_130130_(request.containerId);
        buffer.writeLong(request.nonce);
        buffer.m_130103_(request.requestId);
        buffer.m_130068_(request.action);
        buffer.m_130130_(request.company);
        buffer.m_130103_(request.amount);
        buffer.m_130103_(request.expectedQuoteRevision);
        buffer.m_130130_(request.rangeDays);
        request.known.write(buffer);
        buffer.m_130068_(request.direction);
        buffer.m_130130_(request.leverage);
    }

    /**
     * Java evaluates the arguments left to right, so the reads follow encode's order.
     */
    public static StockRequestC2S decode(FriendlyByteBuf buffer) {
        return new StockRequestC2S(buffer.m_130242_(), buffer.readLong(),
                buffer.m_130258_(), buffer.m_130066_(StockAction.class),
                buffer.m_130242_(), buffer.m_130258_(), buffer.m_130258_(),
                buffer.m_130242_(), StockContentVersion.read(buffer),
                buffer.m_130066_(StockDirection.class), buffer.m_130242_());
    }

    /**
     * The work is queued and a null sender is ignored; the packet is marked handled right away,
     * before the queued work runs.
     */
    public static void handle(
            StockRequestC2S request,
            Supplier<NetworkEvent.Context> supplier
    ) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null) StockNetwork.handle(context.getSender(), request);
        });
        context.setPacketHandled(true);
    }
}
