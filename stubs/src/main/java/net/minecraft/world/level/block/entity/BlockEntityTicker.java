// Stand-in of net.minecraft.world.level.block.entity.BlockEntityTicker for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
    void m_155252_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, T blockEntity);
}
