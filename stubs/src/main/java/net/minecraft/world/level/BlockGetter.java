// Stand-in of net.minecraft.world.level.BlockGetter for the mod's build and run; not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    /** getMinBuildHeight */
    default int m_141937_() {
        // These limits are fixed here; the game's depend on the dimension.
        return -64;
    }

    /** getMaxBuildHeight */
    default int m_151558_() {
        return 320;
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}
