// Stand-in of net.minecraft.world.level.block.Rotation for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    /**
     * This stub has no COUNTERCLOCKWISE_90, unlike the game's enum.
     */
    NONE, CLOCKWISE_90, CLOCKWISE_180;

    /** rotate: a horizontal facing turned seen from above; up and down stay */
    public Direction m_55954_(Direction direction) {
        if (direction.m_122434_() == Direction.Axis.Y) {
            return direction;
        }
        int steps = ordinal();
        int value = Math.floorMod(direction.m_122416_() + steps, 4);
        for (Direction candidate : Direction.values()) {
            if (candidate.m_122434_() != Direction.Axis.Y && candidate.m_122416_() == value) {
                return candidate;
            }
        }
        return direction;
    }
}
