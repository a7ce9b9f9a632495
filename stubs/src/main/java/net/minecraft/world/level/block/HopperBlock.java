// Stand-in of net.minecraft.world.level.block.HopperBlock for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HopperBlock extends BaseEntityBlock {
    public static final DirectionProperty f_54021_ = BlockStateProperties.f_61373_;
    public static final BooleanProperty f_54022_ = BlockStateProperties.f_61443_;

    public HopperBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54021_, Direction.DOWN).m_61124_(f_54022_, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54021_, f_54022_);
    }

    /** faces into the block clicked on, or down when placed on a top or bottom face */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_43719_().m_122424_();
        // ENABLED is set true here and nothing in this stub ever clears it, while the game's
        // hopper turns it off when powered by redstone.
        return m_49966_().m_61124_(f_54021_, facing.m_122434_() == Direction.Axis.Y ? Direction.DOWN : facing)
                .m_61124_(f_54022_, true);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HopperBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.f_46443_ || type != BlockEntityType.f_58933_) {
            return null;
        }
        return (BlockEntityTicker<T>) (BlockEntityTicker<HopperBlockEntity>) HopperBlockEntity::m_155573_;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Each slot pops at the block's centre here; the game scatters the contents through
        // Containers and updates comparators, which this stub skips.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof HopperBlockEntity hopper) {
            for (int slot = 0; slot < hopper.m_6643_(); slot++) {
                m_49840_(level, pos, hopper.m_8016_(slot));
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
