/*
 * Reports market state to the client: the current rules and their revision, whether the player may
 * edit them, a world key, the day, and the used order count and amount. It also carries the
 * outcome of a rules save identified by acknowledgedRequestId. writeRules and readRules here
 * define the rules format that MarketRulesUpdateC2S reuses. The client handler passes the decoded
 * packet to ClientTradeBridge on the main thread.
 */
package dev.valnerio.network.packet;

import dev.valnerio.config.MarketRules;
import dev.valnerio.network.ClientTradeBridge;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MarketStateS2C(int containerId, long nonce, long acknowledgedRequestId, MarketStateS2C.SaveStatus status,
        MarketRules rules, long rulesRevision, boolean canEdit, String worldKey, long day,
        long usedOrders, long usedAmount) {
    /**
     * Sent as its ordinal in one byte, so reordering or inserting constants changes what existing
     * values mean. decode rejects ordinals past the last constant.
     */
    public enum SaveStatus { NONE, SAVED, FORBIDDEN, STALE, INVALID_SESSION, FAILED }

    public MarketStateS2C {
        Objects.requireNonNull(status);
        Objects.requireNonNull(rules);
        // worldKey must parse as a UUID string because encode sends it as a UUID. An unparsable
        // key fails here with IllegalArgumentException rather than a DecoderException.
        UUID.fromString(worldKey);
        if (containerId < 0 || nonce == 0 || acknowledgedRequestId < 0 || rulesRevision < 0
                || day < 0 || usedOrders < 0 || usedAmount < 0) throw new DecoderException("Invalid Valnerio market state");
    }

    public static void encode(MarketStateS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.acknowledgedRequestId);
        buffer.writeByte(message.status.ordinal());
        writeRules(buffer, message.rules);
        buffer.m_130103_(message.rulesRevision);
        buffer.writeBoolean(message.canEdit);
        buffer.m_130077_(UUID.fromString(message.worldKey));
        buffer.m_130103_(message.day);
        buffer.m_130103_(message.usedOrders);
        buffer.m_130103_(message.usedAmount);
    }

    public static MarketStateS2C decode(FriendlyByteBuf buffer) {
        int container = buffer.m_130242_();
        long nonce = buffer.readLong();
        long request = buffer.m_130258_();
        // readUnsignedByte yields 0..255, so only the upper bound needs checking.
        int status = buffer.readUnsignedByte();
        if (status >= SaveStatus.values().length) throw new DecoderException("Invalid market save status");
        return new MarketStateS2C(container, nonce, request, SaveStatus.values()[status], readRules(buffer),
                buffer.m_130258_(), buffer.readBoolean(), buffer.m_130259_().toString(),
                buffer.m_130258_(), buffer.m_130258_(), buffer.m_130258_());
    }

    /**
     * The field order must match readRules, since both rule-carrying packets depend on this one
     * layout.
     */
    static void writeRules(FriendlyByteBuf buffer, MarketRules rules) {
        buffer.m_130130_(rules.sellPercent());
        buffer.m_130103_(rules.dailyOrderLimit());
        buffer.m_130103_(rules.dailyAmountLimit());
        buffer.m_130130_(rules.durationTicks());
        buffer.m_130130_(rules.processingCostPercent());
        buffer.writeBoolean(rules.priceFluctuation());
        buffer.writeBoolean(rules.allItemsUnlocked());
    }

    static MarketRules readRules(FriendlyByteBuf buffer) {
        // Any IllegalArgumentException from building the rules is rethrown as a DecoderException,
        // so invalid rules fail like any other malformed packet.
        try {
            return new MarketRules(buffer.m_130242_(), buffer.m_130258_(), buffer.m_130258_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
        } catch (IllegalArgumentException invalid) { throw new DecoderException("Invalid Valnerio market rules", invalid); }
    }

    public static void handle(MarketStateS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }
}
