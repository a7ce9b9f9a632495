// Stand-in of net.minecraft.world.level.GameType for the mod's build and run; not the game's code.
package net.minecraft.world.level;


public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

}
