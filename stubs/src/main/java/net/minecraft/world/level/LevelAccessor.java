// Stand-in of net.minecraft.world.level.LevelAccessor for the mod's build and run; not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;

public interface LevelAccessor extends LevelReader {
    /** setBlock; flags: 1 update neighbours, 2 send to clients, 16 no neighbour shape updates, 32 no drops, 64 moved */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    /** destroyBlock */
    boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);

    default boolean m_46961_(BlockPos pos, boolean drop) {
        return m_7740_(pos, drop, null, 512);
    }

    MinecraftServer m_7654_();

    ServerLevelData m_6106_();

    /** levelEvent: effects seen by players */
    void m_5898_(Player player, int type, BlockPos pos, int data);

    void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
}
