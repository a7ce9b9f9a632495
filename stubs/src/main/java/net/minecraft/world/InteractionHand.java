// Stand-in of net.minecraft.world.InteractionHand for the mod's build and run; not the game's code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
