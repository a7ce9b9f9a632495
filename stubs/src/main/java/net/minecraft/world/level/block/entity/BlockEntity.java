// Stand-in of net.minecraft.world.level.block.entity.BlockEntity for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    private final BlockEntityType<?> f_58855_;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState f_58856_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.f_58855_ = type;
        this.f_58858_ = pos;
        this.f_58856_ = state;
    }

    public Level m_58904_() {
        return f_58857_;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public BlockState m_58900_() {
        return f_58856_;
    }

    public void m_155250_(BlockState state) {
        this.f_58856_ = state;
    }

    public BlockEntityType<?> m_58903_() {
        return f_58855_;
    }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithFullMetadata: the data with the type id and position */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = BlockEntityType.m_58954_(f_58855_);
        if (id == null) {
            throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        }
        tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** loadStatic: a block entity of the saved type, loaded; null if the type is unknown */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        BlockEntityType<?> type = BuiltInRegistries.f_257049_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
        if (type == null) {
            return null;
        }
        // A failing create or load throws here; the game logs it and returns null.
        BlockEntity entity = type.m_155264_(pos, state);
        if (entity != null) {
            entity.m_142466_(tag);
        }
        return entity;
    }

    /** setChanged: the level will save it */
    public void m_6596_() {
        // Only marks the position for saving; the game also updates neighbouring comparators.
        if (f_58857_ != null) {
            f_58857_.m_151543_(f_58858_);
        }
    }

    public boolean m_58901_() {
        return f_58859_;
    }

    public void m_7651_() {
        this.f_58859_ = true;
        invalidateCaps();
    }

    public void m_6339_() {
        this.f_58859_ = false;
    }

    /** Forge: a capability this block entity offers on a side */
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return LazyOptional.empty();
    }

    /** Forge: the capabilities handed out become absent */
    public void invalidateCaps() {
    }

    /** Forge: the capabilities are offered again (after an invalidateCaps) */
    public void reviveCaps() {
    }

    /** Forge: called when the block entity joins a loaded level */
    public void onLoad() {
    }
}
