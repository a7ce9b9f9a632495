/*
 * Carries an edited set of market rules from the client's trade menu to the server, with a request
 * id and the rules revision the client based its edit on. Construction rejects a negative
 * container id, a zero nonce, a non-positive request id and a negative revision. The rules are
 * read through MarketStateS2C's shared readRules. The handler forwards to
 * TradeNetwork.handleMarketRulesUpdate only when the sender's open menu has the same container id
 * and nonce.
 */
package dev.valnerio.network.packet;

import dev.valnerio.config.MarketRules;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record MarketRulesUpdateC2S(int containerId, long nonce, long requestId,
                                   long expectedRevision, MarketRules rules) {
    public MarketRulesUpdateC2S {
        Objects.requireNonNull(rules);
        if (containerId < 0 || nonce == 0 || requestId <= 0 || expectedRevision < 0) {
            throw new DecoderException("Invalid Valnerio market update");
        }
    }

    public static void encode(MarketRulesUpdateC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.requestId);
        buffer.m_130103_(message.expectedRevision);
        MarketStateS2C.writeRules(buffer, message.rules);
    }

    public static MarketRulesUpdateC2S decode(FriendlyByteBuf buffer) {
        return new MarketRulesUpdateC2S(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(),
                buffer.m_130258_(), MarketStateS2C.readRules(buffer));
    }

    public static void handle(MarketRulesUpdateC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // The session is compared field by field here rather than through matchesSession. A
            // mismatch is dropped without any reply.
            if (!(player.f_36096_ instanceof TradeMenu menu)
                    || menu.f_38840_ != message.containerId
                    || menu.nonce() != message.nonce) {
                return;
            }
            TradeNetwork.handleMarketRulesUpdate(player, menu, message);
        });
        context.setPacketHandled(true);
    }
}
