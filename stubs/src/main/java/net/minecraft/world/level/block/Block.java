// Stand-in of net.minecraft.world.level.block.Block for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();

    private final Holder.Reference<Block> f_204296_ = BuiltInRegistries.f_256975_.m_203693_(this);
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState f_49785_;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        // Unlike the game, which numbers block states once in the static setup of Blocks and only
        // for registered blocks, this stub numbers each state when its block is built, in build
        // order, whether or not the block is ever registered.
        synchronized (STATES_BY_ID) {
            for (BlockState state : f_49792_.m_61056_()) {
                IDS_BY_STATE.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
        m_49959_(f_49792_.m_61090_());
    }

    /** getId: the number of a block state */
    public static int m_49956_(BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = IDS_BY_STATE.get(state);
        // An unnumbered state gives -1 here, whereas the game's getId gives 0 for it.
        return id == null ? -1 : id;
    }

    /** box, in sixteenths of a block */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public Holder.Reference<Block> m_204297_() {
        return f_204296_;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    protected final void m_49959_(BlockState state) {
        this.f_49785_ = state;
    }

    public final BlockState m_49966_() {
        return f_49785_;
    }

    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** playerWillDestroy: the break effect */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Only the break level event is sent here; the game also spawns destroy particles, angers
        // piglins for guarded blocks and sends a block-destroy game event.
        level.m_5898_(player, 2001, pos, m_49956_(state));
    }

    /** playerDestroy: a harvesting player gets the drops for the tool used */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // This stub goes straight to the drops, while the game first awards the mined stat and
        // adds food exhaustion to the player.
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    /** animateTick: client effects */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public float m_7325_() {
        return f_60439_.explosionResistance();
    }

    /** Forge: how pistons treat the block */
    public PushReaction getPistonPushReaction(BlockState state) {
        return f_60439_.pushReaction();
    }

    @Override
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    public ResourceLocation m_60589_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? null : new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }

    /** getDrops: the block's loot table applied to this state and tool */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity entity, ItemStack tool) {
        return standin.BlockLoot.blockDrops(state, level, pos, blockEntity, entity, tool);
    }

    /** dropResources */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity,
                                ItemStack tool) {
        // The game also calls spawnAfterBreak on the state after popping the drops, which this
        // stub never does.
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack stack : m_49874_(state, serverLevel, pos, blockEntity, entity, tool)) {
                m_49840_(level, pos, stack);
            }
        }
    }

    /** popResource: an item entity near the block's centre */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) {
            return;
        }
        // Items appear at one fixed point with no random offset, and the doTileDrops game rule and
        // pickup delay are not applied here, unlike the game.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.375, pos.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    /** updateOrDestroy: a state that became air is destroyed, any other change is set */
    public static void m_49908_(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags,
                                int recursionLeft) {
        if (newState != oldState) {
            if (newState.m_60795_()) {
                if (!level.m_5776_()) {
                    level.m_7740_(pos, (flags & 32) == 0, null, recursionLeft);
                }
            } else {
                level.m_6933_(pos, newState, flags & ~32, recursionLeft);
            }
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
