// Stand-in of net.minecraftforge.network.NetworkDirection for the mod's build and run; not the game's code.
package net.minecraftforge.network;

/**
 * Forge also has the two login directions; this stub lacks them.
 */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT;
}
