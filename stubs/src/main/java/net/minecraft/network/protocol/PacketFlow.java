// Stand-in of net.minecraft.network.protocol.PacketFlow for the mod's build and run; not the game's code.
package net.minecraft.network.protocol;

/**
 * The game also has CLIENTBOUND.
 */
public enum PacketFlow {
    SERVERBOUND;
}
