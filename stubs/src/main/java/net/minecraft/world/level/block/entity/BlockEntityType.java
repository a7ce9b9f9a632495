// Stand-in of net.minecraft.world.level.block.entity.BlockEntityType for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * The hopper is the only block entity type this stub defines.
     */
    public static final BlockEntityType<HopperBlockEntity> f_58933_ = Registry.m_122965_(BuiltInRegistries.f_257049_, "hopper",
            Builder.m_155273_(HopperBlockEntity::new, Blocks.f_50332_).m_58966_(null));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }

    /** create */
    public T m_155264_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }

    /** isValid */
    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    @Override
    public String toString() {
        return "BlockEntityType{" + m_58954_(this) + "}";
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws when a block is passed twice, while the game's builder copies into an
            // immutable set that drops duplicates.
            return new Builder<>(factory, Set.of(blocks));
        }

        /** build; the data-fixer type is not used by the stand-in */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
