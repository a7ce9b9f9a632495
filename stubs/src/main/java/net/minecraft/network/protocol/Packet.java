// Stand-in of net.minecraft.network.protocol.Packet for the mod's build and run; not the game's code.
package net.minecraft.network.protocol;

/** A game packet; in the one-process stand-in packets are handed over as objects, not encoded. */
public interface Packet<T> {
}
