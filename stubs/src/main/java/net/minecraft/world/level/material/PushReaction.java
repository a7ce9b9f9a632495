// Stand-in of net.minecraft.world.level.material.PushReaction for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

public enum PushReaction {
    /**
     * The game has more values.
     */
    NORMAL, BLOCK;
}
