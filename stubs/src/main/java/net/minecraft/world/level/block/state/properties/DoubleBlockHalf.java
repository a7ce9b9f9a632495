// Stand-in of net.minecraft.world.level.block.state.properties.DoubleBlockHalf for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
}
