// Stand-in of net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket for the mod's build and run; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** A mod channel's message to the client: the channel id and the encoded bytes. */
public class ClientboundCustomPayloadPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    /**
     * The game rejects payloads over 1048576 bytes, but this stub does not check.
     */
    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ResourceLocation m_132042_() { return identifier; }

    /** A copy of the payload, read from its start. */
    public FriendlyByteBuf m_132045_() { return new FriendlyByteBuf(data.copy()); }
}
