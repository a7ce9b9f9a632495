// Stand-in of net.minecraftforge.network.simple.SimpleChannel for the mod's build and run; not the game's code.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel in one process: every message is encoded (one discriminator byte, then the message's own encoder) into a
 * FriendlyByteBuf and decoded from those bytes on the other side, whose handler then gets a NetworkEvent.Context.
 * To the server the sender is the local client's player; messages to a player go through that player's connection.
 */
public class SimpleChannel {
    private record Codec<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byId = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index " + index + " out of range on " + name);
        if (byId.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " used twice on " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException(messageType.getName() + " registered twice on " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byId.put(index, codec);
        byType.put(messageType, codec);
    }

    /** Client to server: handled on the server with the local client's player as sender. */
    public <M> void sendToServer(M message) {
        ByteBuf bytes = encode(message, NetworkDirection.PLAY_TO_SERVER);
        ServerPlayer sender = standin.StandIn.localServerPlayer();
        // Decoded and handled at once on the caller's thread, never sent; with no local player the
        // message is dropped.
        if (sender != null) receive(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /**
     * Server to client: the encoded message goes out on the player's connection as a custom payload packet; the local
     * client's connection hands it to {@link #handleClientbound}, other players' connections drop it.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ByteBuf bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        ServerPlayer player = target.player();
        if (player != null && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, new FriendlyByteBuf(bytes)));
        }
    }

    /** The client received a payload of this channel: decodes it and runs its handler. */
    public void handleClientbound(FriendlyByteBuf payload) {
        receive(payload, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <M> ByteBuf encode(M message, NetworkDirection direction) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " may only go " + codec.direction().get());
        }
        ByteBuf bytes = Unpooled.buffer();
        bytes.writeByte(codec.id());
        codec.encoder().accept(message, new FriendlyByteBuf(bytes));
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private void receive(ByteBuf bytes, NetworkEvent.Context context) {
        int id = bytes.readUnsignedByte();
        Codec<Object> codec = (Codec<Object>) byId.get(id);
        // Forge logs an unknown index and drops the message; this stub throws.
        if (codec == null) throw new IllegalStateException("Unknown message index " + id + " on " + name);
        Object message = codec.decoder().apply(new FriendlyByteBuf(bytes));
        if (bytes.isReadable()) {
            LOGGER.warn("{} left {} bytes unread on {}", codec.type().getSimpleName(), bytes.readableBytes(), name);
        }
        codec.handler().accept(message, () -> context);
        bytes.release();
    }
}
