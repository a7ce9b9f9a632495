// Stand-in of net.minecraft.network.PacketSendListener for the mod's build and run; not the game's code.
package net.minecraft.network;

/**
 * Empty here, unlike the game's interface, which has send callbacks.
 */
public interface PacketSendListener {
}
