// Stand-in of net.minecraft.world.level.block.state.properties.BlockStateProperties for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** ENABLED */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("enabled");
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /** FACING_HOPPER */
    public static final DirectionProperty f_61373_ = DirectionProperty.m_156003_("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
}
