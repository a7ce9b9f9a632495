// Stand-in of net.minecraft.sounds.SoundSource for the mod's build and run; not the game's code.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS;
}
