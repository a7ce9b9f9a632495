// Stand-in of net.minecraft.world.level.Level for the mod's build and run; not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A world of blocks kept by position (absent means air), block entities with their tickers, and
 * entities in a list. Block changes run the blocks' own callbacks as the game does.
 */
public abstract class Level implements LevelAccessor {
    /** the order neighbours get shape updates in */
    private static final Direction[] UPDATE_SHAPE_ORDER = {
            Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    private static final Object ALL_FEATURES = new Object() {
        @Override
        public String toString() {
            return "FeatureFlagSet[all]";
        }
    };

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final ServerLevelData f_46442_;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected boolean unsaved;

    protected Level(ServerLevelData levelData, boolean clientSide) {
        this.f_46442_ = levelData;
        this.f_46443_ = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public ServerLevelData m_6106_() {
        return f_46442_;
    }

    public long m_46467_() {
        return f_46442_.m_6793_();
    }

    public long m_46468_() {
        return f_46442_.m_6792_();
    }

    /** getServer: none on a client */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    public abstract RecipeManager m_7465_();

    public abstract RegistryAccess m_9598_();

    /** enabledFeatures: the stand-in has no feature flags, every item is enabled */
    public Object m_246046_() {
        return ALL_FEATURES;
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    // ---- blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Outside the build height the game answers void air, a separate air block; this stub
        // answers plain air there too.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) {
            return false;
        }
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) {
            return false;
        }
        Block block = state.m_60734_();
        boolean moving = (flags & 64) != 0;
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        unsaved = true;
        if (!f_46443_) {
            old.m_60753_(this, pos, state, moving);
        } else if (!old.m_60713_(block) && old.m_155947_()) {
            m_46747_(pos);
        }
        if (!m_8055_(pos).m_60713_(block)) {
            return false;
        }
        if (!f_46443_) {
            state.m_60696_(this, pos, old, moving);
        }
        if (state.m_155947_()) {
            BlockEntity present = blockEntities.get(pos);
            if (present == null) {
                BlockEntity created = ((EntityBlock) block).m_142194_(pos, state);
                if (created != null) {
                    m_151523_(created);
                }
            } else {
                present.m_155250_(state);
                updateTicker(present);
            }
        }
        // Unlike the game, nothing is sent to clients, and comparators beside a block with an
        // analog output signal are not updated.
        if ((flags & 1) != 0) {
            m_46672_(pos, old.m_60734_());
        }
        // Only direct neighbour shapes are updated; the game also runs the indirect shape updates
        // of the old and new states and rechecks light here.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(1 | 32);
            for (Direction direction : UPDATE_SHAPE_ORDER) {
                BlockPos neighbourPos = pos.m_121945_(direction);
                BlockState neighbour = m_8055_(neighbourPos);
                BlockState updated = neighbour.m_60728_(direction.m_122424_(), m_8055_(pos), this, neighbourPos, pos);
                Block.m_49908_(neighbour, updated, this, neighbourPos, neighbourFlags, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        m_5898_(null, 2001, pos, Block.m_49956_(state));
        if (drop) {
            BlockEntity blockEntity = state.m_155947_() ? m_7702_(pos) : null;
            Block.m_49881_(state, this, pos, blockEntity, breaker, ItemStack.f_41583_);
        }
        // The game sets the block form of the fluid here, so a waterlogged block leaves water, and
        // sends a destroy game event; this stub always leaves air.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    /** updateNeighborsAt: Forge's neighbour-notify event, then each of the six neighbours hears of the change */
    public void m_46672_(BlockPos pos, Block fromBlock) {
        BlockEvent.NeighborNotifyEvent event = new BlockEvent.NeighborNotifyEvent(this, pos, m_8055_(pos),
                EnumSet.allOf(Direction.class), false);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        // Each neighbour update runs at once in this loop, so chained updates nest; the game's
        // server queues them through a neighbour updater that caps the chain.
        for (Direction direction : event.getNotifiedSides()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            m_8055_(neighbourPos).m_60690_(this, neighbourPos, fromBlock, pos, false);
        }
    }

    // ---- block entities

    /** getBlockEntity; one missing under a block that has one is made now, as the game does */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) {
            return null;
        }
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && blockEntity.m_58901_()) {
            blockEntities.remove(pos);
            tickers.remove(pos);
            return null;
        }
        if (blockEntity == null) {
            BlockState state = m_8055_(pos);
            if (state.m_155947_()) {
                blockEntity = ((EntityBlock) state.m_60734_()).m_142194_(pos.m_7949_(), state);
                if (blockEntity != null) {
                    m_151523_(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    /** setBlockEntity: only where the block has one; replaces and removes an older one */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        if (m_151570_(pos) || !m_8055_(pos).m_155947_()) {
            return;
        }
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
        }
        updateTicker(blockEntity);
        unsaved = true;
        if (old != blockEntity) {
            blockEntity.onLoad();
        }
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        tickers.remove(pos);
        if (removed != null) {
            removed.m_7651_();
            unsaved = true;
        }
    }

    /** blockEntityChanged */
    public void m_151543_(BlockPos pos) {
        unsaved = true;
    }

    private void updateTicker(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        BlockState state = m_8055_(pos);
        BlockEntityTicker<?> ticker = state.m_60734_() instanceof EntityBlock entityBlock
                ? entityBlock.m_142354_(this, state, blockEntity.m_58903_()) : null;
        if (ticker == null) {
            tickers.remove(pos);
        } else {
            tickers.put(pos, ticker);
        }
    }

    /** tickBlockEntities */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void m_46463_() {
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> entry : new ArrayList<>(tickers.entrySet())) {
            BlockPos pos = entry.getKey();
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null || blockEntity.m_58901_() || tickers.get(pos) != entry.getValue()) {
                continue;
            }
            BlockState state = m_8055_(pos);
            if (blockEntity.m_58903_().m_155262_(state)) {
                ((BlockEntityTicker) entry.getValue()).m_155252_(this, pos, state, blockEntity);
            }
        }
    }

    // ---- entities

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        // The game also refuses an entity whose UUID is already in use and posts Forge's
        // entity-join event, which can cancel the add; this stub does neither.
        if (entity.m_213877_() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    /** getEntitiesOfClass: live entities of the type whose position is in the box */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        entities.removeIf(Entity::m_213877_);
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            // The game takes entities whose bounding box meets the box; this stub tests only the
            // position point, missing an entity reaching in from outside.
            if (type.isInstance(entity) && box.m_82390_(entity.m_20182_())) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    // ---- effects: no one sees or hears them in the stand-in

    @Override
    public void m_5898_(Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
