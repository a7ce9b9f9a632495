/*
 * Defines a two-block-tall console that faces one of four horizontal directions. Only the lower
 * half has a block entity, which ticks and drops its contents. The two halves check each other's
 * HALF and facing, remove themselves when their partner goes, and breaking the upper half also
 * clears the lower. Using either half resolves to the lower position and opens a TradeMenu with a
 * fresh nonce. Outline shapes are modelled once as north-facing boxes spanning two blocks, split
 * per half and rotated into four lookup arrays.
 */
package dev.valnerio.content;

import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every rule here keys off HALF: lower-only behaviour (block entity, ticker, drops, loot) and
 * upper-only behaviour (ambient particles) are chosen by that one property.
 */
public final class TradeConsoleBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Which of the two stacked positions a state occupies; isMatchingCounterpart requires the
     * partner to hold the other value.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Returned by ConsoleMenuProvider as the title of every opened screen.
     */
    private static final Component TITLE = Component.m_237115_("container.valnerio.trade_console");

    /**
     * Box coordinates are in sixteenths of a block, so 16 is both the height where addWorldPart
     * splits a part between halves and the base used to mirror coordinates in rotateFromNorth.
     */
    private static final double BLOCK_UNITS = 16.0;
    /**
     * Wedge constants feed the slice loop in buildNorthOutlineParts; for slice 9, support minY is
     * 12.47 + 9 * 1.08 = 22.19 and front Z is 3.15 + 9 * 1.20 = 13.95, matching the top cap box
     * built just before the loop.
     */
    private static final double WEDGE_REAR_Z = 15.55;
    private static final double FIRST_WEDGE_FRONT_Z = 3.15;
    private static final double FIRST_SUPPORT_MIN_Y = 12.47;
    private static final double FIRST_SCREEN_MIN_Y = 12.02;
    private static final double FIRST_SCREEN_MIN_Z = 2.75;
    private static final double WEDGE_VERTICAL_STEP = 1.08;
    private static final double WEDGE_DEPTH_STEP = 1.20;
    private static final double SCREEN_ENVELOPE_Y = 2.0;
    private static final double SCREEN_ENVELOPE_Z = 2.0;
    private static final int WEDGE_SLICES = 10;
    /**
     * Static fields initialise in text order, so this must stay above LOWER_SHAPES and
     * UPPER_SHAPES, which read it during class initialisation.
     */
    private static final OutlineParts NORTH_OUTLINE_PARTS = buildNorthOutlineParts();
    /**
     * Four precomputed shapes per half, stored at the slot given by facing.m_122416_(), the same
     * index outlineShape reads.
     */
    private static final VoxelShape[] LOWER_SHAPES = buildHorizontalShapes(NORTH_OUTLINE_PARTS.lower());
    private static final VoxelShape[] UPPER_SHAPES = buildHorizontalShapes(NORTH_OUTLINE_PARTS.upper());

    public TradeConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces NORTH as the LOWER half; both properties must already be declared in
        // m_7926_ for these calls to succeed.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Only the lower half gets a block entity, so any lookup from the upper half must first go
        // through lowerPos.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new TradeConsoleBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            @NotNull Level level,
            @NotNull BlockState state,
            @NotNull BlockEntityType<T> type) {
        // No ticker when f_46443_ is set, when the type is not the registered console type, or for
        // the upper half; the type check is what makes the cast in the lambda below sound.
        if (level.f_46443_ || type != ModContent.TRADE_CONSOLE_BLOCK_ENTITY.get() || state.m_61143_(HALF) != DoubleBlockHalf.LOWER) {
            return null;
        }
        return (world, pos, blockState, entity) -> TradeConsoleBlockEntity.serverTick(world, pos, blockState, (TradeConsoleBlockEntity) entity);
    }

    @Override
    public void m_6810_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState replacement,
            boolean moving) {
        // Contents drop only when the replacement belongs to another block, so switching between
        // states of this same block keeps the inventory. The drop runs before super so the block
        // entity can still be read.
        if (!state.m_60713_(replacement.m_60734_())
                && state.m_61143_(HALF) == DoubleBlockHalf.LOWER
                && !level.f_46443_
                && level.m_7702_(pos) instanceof TradeConsoleBlockEntity tradeConsole) {
            tradeConsole.dropContents(level, pos);
        }
        super.m_6810_(state, level, pos, replacement, moving);
    }

    @Override
    public @Nullable BlockState m_5573_(@NotNull BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        // Placement needs room for the upper half: pos must sit below m_151558_() - 1 and the
        // state above must pass m_60629_ for this context. Otherwise null is returned and nothing
        // is placed.
        if (pos.m_123342_() < level.m_151558_() - 1
                && level.m_8055_(pos.m_7494_()).m_60629_(context)) {
            return m_49966_()
                    .m_61124_(f_54117_, context.m_8125_().m_122424_())
                    .m_61124_(HALF, DoubleBlockHalf.LOWER);
        }
        return null;
    }

    @Override
    public void m_6402_(
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState state,
            @Nullable LivingEntity placer,
            @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the lower half places its partner, a copy of this state with HALF switched to
        // UPPER, so the facing matches.
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        }
    }

    @Override
    public @NotNull BlockState m_7417_(
            @NotNull BlockState state,
            @NotNull Direction direction,
            @NotNull BlockState neighborState,
            @NotNull LevelAccessor level,
            @NotNull BlockPos pos,
            @NotNull BlockPos neighborPos) {
        // Each half watches just its partner's side. When that neighbour stops matching, this half
        // turns into Blocks.f_50016_'s default state, so removing either half takes the other with
        // it. Updates from other sides fall through to super.
        Direction counterpartDirection = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
        if (direction == counterpartDirection) {
            return isMatchingCounterpart(state, neighborState)
                    ? state
                    : Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // The lower half may stand anywhere; the upper half survives only on top of a matching
        // lower half.
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return true;
        }
        return isMatchingCounterpart(state, level.m_8055_(pos.m_7495_()));
    }

    @Override
    public void m_5707_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Player player) {
        if (!level.f_46443_ && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lowerPos = pos.m_7495_();
            BlockState lowerState = level.m_8055_(lowerPos);
            if (isMatchingCounterpart(state, lowerState)) {
                // Loot for the console comes from the lower state, using the player's held item.
                // It is skipped when m_7500_ holds or m_36298_ rejects the lower state, in which
                // case the lower half is still cleared below.
                if (!player.m_7500_() && player.m_36298_(lowerState)) {
                    Block.m_49881_(lowerState, level, lowerPos, level.m_7702_(lowerPos), player, player.m_21205_());
                }
                // Update all neighbours and suppress the default drops handled above.
                level.m_7731_(lowerPos, Blocks.f_50016_.m_49966_(), 35);
                // Block destruction particles and sound.
                level.m_5898_(player, 2001, lowerPos, Block.m_49956_(lowerState));
            }
        }
        // Still runs for the upper position itself, after the lower half has been handled.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public @NotNull PushReaction getPistonPushReaction(@NotNull BlockState state) {
        // Pistons can move neither half, so the pair is never pushed apart.
        return PushReaction.BLOCK;
    }

    @Override
    public @NotNull BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rotation) {
        // Only facing rotates; HALF is untouched, so rotated halves still match each other.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here or every read and write of facing or HALF in
        // this class fails.
        builder.m_61104_(f_54117_, HALF);
    }

    @Override
    public @NotNull VoxelShape m_5940_(
            @NotNull BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context) {
        // Shape and collision return the same precomputed instance, so no geometry is built per
        // call.
        return outlineShape(state.m_61143_(f_54117_), state.m_61143_(HALF));
    }

    @Override
    public @NotNull VoxelShape m_5939_(
            @NotNull BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context) {
        return outlineShape(state.m_61143_(f_54117_), state.m_61143_(HALF));
    }

    @Override
    public @NotNull InteractionResult m_6227_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull InteractionHand hand,
            @NotNull BlockHitResult hit) {
        // When f_46443_ is set, report success and open nothing; the menu is opened on the server
        // path below.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        // Both halves resolve to the lower position, so clicking either one opens the same
        // console.
        BlockPos lowerPos = lowerPos(pos, state);
        TradeAccess access = TradeAccess.forConsole(lowerPos);
        // When the access check fails, the click passes and no sound, particles or screen follow.
        if (!access.isValid(player)) {
            return InteractionResult.PASS;
        }

        // One nonce is handed both to the server-side menu and to the opening data buffer, so both
        // ends see the same value.
        long nonce = TradeMenu.createNonce();
        level.m_5594_(null, lowerPos, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.55F, 1.45F);
        if (level instanceof ServerLevel serverLevel) {
            Direction facing = state.m_61143_(f_54117_);
            // Eight particles at 1.25 blocks above the lower position (a quarter block into the
            // upper half), pushed 0.18 toward the facing, with spread 0.25/0.10/0.25 and speed
            // 0.015.
            serverLevel.m_8767_(
                    ParticleTypes.f_175830_,
                    lowerPos.m_123341_() + 0.5 + facing.m_122429_() * 0.18,
                    lowerPos.m_123342_() + 1.25,
                    lowerPos.m_123343_() + 0.5 + facing.m_122431_() * 0.18,
                    8,
                    0.25,
                    0.10,
                    0.25,
                    0.015
            );
        }
        NetworkHooks.openScreen(
                serverPlayer,
                new ConsoleMenuProvider(access, nonce),
                buffer -> TradeMenu.writeOpeningData(buffer, access, nonce)
        );
        // Consumed only after the screen has been requested.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Ambient particles come only from the upper half, and only on calls where
        // random.m_188503_(18) gives 0.
        if (state.m_61143_(HALF) != DoubleBlockHalf.UPPER || random.m_188503_(18) != 0) {
            return;
        }
        Direction facing = state.m_61143_(f_54117_);
        double x = pos.m_123341_() + 0.5 + facing.m_122429_() * 0.18;
        double z = pos.m_123343_() + 0.5 + facing.m_122431_() * 0.18;
        // y + 0.25 on the upper position is the same world height as the server burst at lower +
        // 1.25, with the same 0.18 offset toward the facing.
        level.m_7106_(ParticleTypes.f_175830_, x, pos.m_123342_() + 0.25, z, 0.0, 0.006, 0.0);
    }

    /**
     * True only when lowerPos holds this block's lower half with a matching upper half above;
     * passing the upper position returns false even for a complete pair.
     */
    public static boolean isCompleteStructure(BlockGetter level, BlockPos lowerPos) {
        BlockState lowerState = level.m_8055_(lowerPos);
        if (!(lowerState.m_60734_() instanceof TradeConsoleBlock) || lowerState.m_61143_(HALF) != DoubleBlockHalf.LOWER) {
            return false;
        }
        return isMatchingCounterpart(lowerState, level.m_8055_(lowerPos.m_7494_()));
    }

    static BlockPos lowerPos(BlockPos pos, BlockState state) {
        // The upper half maps to the block below; a lower half returns pos unchanged.
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
    }

    static boolean isMatchingCounterpart(BlockState state, BlockState counterpart) {
        // The m_61138_ checks run before the m_61143_ reads, so a counterpart lacking the
        // properties is rejected instead of read. A matching partner needs the other HALF value
        // and the same facing.
        return counterpart.m_60734_() == state.m_60734_()
                && counterpart.m_61138_(HALF)
                && counterpart.m_61138_(f_54117_)
                && counterpart.m_61143_(HALF) != state.m_61143_(HALF)
                && counterpart.m_61143_(f_54117_) == state.m_61143_(f_54117_);
    }

    static VoxelShape outlineShape(Direction facing, DoubleBlockHalf half) {
        // Vertical facings are refused here because only four horizontal shapes exist.
        if (facing.m_122434_().m_122478_()) {
            throw new IllegalArgumentException("Trade console requires a horizontal facing: " + facing);
        }
        VoxelShape[] shapes = half == DoubleBlockHalf.LOWER ? LOWER_SHAPES : UPPER_SHAPES;
        return shapes[facing.m_122416_()];
    }

    private static OutlineParts buildNorthOutlineParts() {
        // Boxes in sixteenths for a north-facing console, wrapped in an ArrayList because
        // addWorldPart appends the split pieces of the two-block parts.
        List<ShapeBox> lower = new ArrayList<>(List.of(
                new ShapeBox(0.25, 0.0, 0.25, 15.75, 1.5, 15.75),
                new ShapeBox(1.0, 1.5, 1.25, 15.0, 11.5, 15.0),
                new ShapeBox(0.7, 1.5, 0.65, 2.3, 12.0, 2.5),
                new ShapeBox(13.7, 1.5, 0.65, 15.3, 12.0, 2.5),
                new ShapeBox(0.7, 1.75, 13.5, 2.3, 11.75, 15.35),
                new ShapeBox(13.7, 1.75, 13.5, 15.3, 11.75, 15.35),
                new ShapeBox(0.7, 3.5, 3.0, 1.15, 9.75, 13.0),
                new ShapeBox(14.85, 3.5, 3.0, 15.3, 9.75, 13.0),
                new ShapeBox(2.25, 3.5, 0.80, 13.75, 9.5, 1.3),
                new ShapeBox(3.0, 2.35, 0.65, 13.0, 3.5, 1.35),
                new ShapeBox(2.25, 8.75, 0.55, 12.5, 9.5, 0.95),
                new ShapeBox(0.5, 11.25, 0.5, 15.5, 12.55, 15.5),
                new ShapeBox(0.75, 12.55, 0.75, 15.25, 13.65, 15.25),
                new ShapeBox(10.25, 11.75, 0.25, 13.25, 12.75, 0.8)
        ));

        List<ShapeBox> upper = new ArrayList<>();
        // Parts from here on use two-block coordinates with y from 0 to 32. This one ends at
        // 15.05, so it lands wholly in the lower list, while the rear panel below (12.56 to 23.18)
        // splits into lower 12.56 to 16 and upper 0 to 7.18.
        addWorldPart(lower, upper, new ShapeBox(0.4, 13.5, 0.4, 15.6, BLOCK_UNITS - 0.95, 15.6));
        addWorldPart(lower, upper, new ShapeBox(1.25, FIRST_SUPPORT_MIN_Y, FIRST_WEDGE_FRONT_Z, 14.75, 13.28, WEDGE_REAR_Z));
        addWorldPart(lower, upper, new ShapeBox(1.1, 12.56, WEDGE_REAR_Z - 0.50, 14.9, 23.18, WEDGE_REAR_Z));
        addWorldPart(lower, upper, new ShapeBox(1.35, 22.19, 13.95, 14.65, 23.27, WEDGE_REAR_Z));

        // Stepped wedge: each slice rises and moves back, approximating the slanted screen.
        for (int index = 0; index < WEDGE_SLICES; index++) {
            double supportMinY = FIRST_SUPPORT_MIN_Y + index * WEDGE_VERTICAL_STEP;
            double supportFrontZ = FIRST_WEDGE_FRONT_Z + index * WEDGE_DEPTH_STEP;
            // Side supports run from each slice's front Z all the way back to WEDGE_REAR_Z, so the
            // stair-step shows only on the front and top.
            addWorldPart(lower, upper, new ShapeBox(0.20, supportMinY, supportFrontZ, 1.65, supportMinY + WEDGE_VERTICAL_STEP, WEDGE_REAR_Z));
            addWorldPart(lower, upper, new ShapeBox(14.35, supportMinY, supportFrontZ, 15.80, supportMinY + WEDGE_VERTICAL_STEP, WEDGE_REAR_Z));

            double screenMinY = FIRST_SCREEN_MIN_Y + index * WEDGE_VERTICAL_STEP;
            double screenMinZ = FIRST_SCREEN_MIN_Z + index * WEDGE_DEPTH_STEP;
            // Screen slice 9 spans y 21.74 to 23.74 and z 13.55 to 15.55, ending flush with
            // WEDGE_REAR_Z.
            addWorldPart(lower, upper, new ShapeBox(
                    0.20,
                    screenMinY,
                    screenMinZ,
                    15.80,
                    screenMinY + SCREEN_ENVELOPE_Y,
                    screenMinZ + SCREEN_ENVELOPE_Z
            ));
        }

        return new OutlineParts(lower.toArray(ShapeBox[]::new), upper.toArray(ShapeBox[]::new));
    }

    // Splits a box given in two-block coordinates into its lower-half and upper-half pieces.
    private static void addWorldPart(List<ShapeBox> lower, List<ShapeBox> upper, ShapeBox worldPart) {
        // A part ending exactly at 16 goes only to the lower list, and one starting exactly at 16
        // goes only to the upper list; straddling parts are clipped into both.
        if (worldPart.minY < BLOCK_UNITS) {
            lower.add(new ShapeBox(
                    worldPart.minX,
                    worldPart.minY,
                    worldPart.minZ,
                    worldPart.maxX,
                    Math.min(worldPart.maxY, BLOCK_UNITS),
                    worldPart.maxZ
            ));
        }
        // Upper pieces are shifted down by 16 so they sit in the upper block's own coordinates.
        if (worldPart.maxY > BLOCK_UNITS) {
            upper.add(new ShapeBox(
                    worldPart.minX,
                    Math.max(worldPart.minY, BLOCK_UNITS) - BLOCK_UNITS,
                    worldPart.minZ,
                    worldPart.maxX,
                    worldPart.maxY - BLOCK_UNITS,
                    worldPart.maxZ
            ));
        }
    }

    /**
     * Each facing starts from m_83040_ and unions every rotated part. The result passes through
     * m_83296_ once, after all unions, instead of after each one.
     */
    private static VoxelShape[] buildHorizontalShapes(ShapeBox[] northParts) {
        VoxelShape[] shapes = new VoxelShape[4];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.m_83040_();
            for (ShapeBox part : northParts) {
                shape = Shapes.m_83110_(shape, part.rotateFromNorth(facing).asShape());
            }
            shapes[facing.m_122416_()] = shape.m_83296_();
        }
        return shapes;
    }

    private record OutlineParts(ShapeBox[] lower, ShapeBox[] upper) {
    }

    private record ShapeBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * North is the modelled orientation; the other cases remap x and z. For example, the front
         * panel at x 2.25 to 13.75, z 0.80 to 1.30 becomes x 14.7 to 15.2 and z 2.25 to 13.75 for
         * EAST.
         */
        private ShapeBox rotateFromNorth(Direction facing) {
            return switch (facing) {
                case NORTH -> this;
                // Quarter turn in the horizontal plane: x becomes 16 - z and z becomes x, and min/max swap
                // where a coordinate is mirrored so every box keeps min <= max.
                case EAST -> new ShapeBox(
                        BLOCK_UNITS - maxZ,
                        minY,
                        minX,
                        BLOCK_UNITS - minZ,
                        maxY,
                        maxX
                );
                // Half turn: both x and z are mirrored, so the same panel moves to z 14.7 to 15.2
                // along the south edge.
                case SOUTH -> new ShapeBox(
                        BLOCK_UNITS - maxX,
                        minY,
                        BLOCK_UNITS - maxZ,
                        BLOCK_UNITS - minX,
                        maxY,
                        BLOCK_UNITS - minZ
                );
                // The other quarter turn: x takes z directly and z is mirrored x, putting that
                // panel at x 0.8 to 1.3.
                case WEST -> new ShapeBox(
                        minZ,
                        minY,
                        BLOCK_UNITS - maxX,
                        maxZ,
                        maxY,
                        BLOCK_UNITS - minX
                );
                // The switch covers every Direction, so the vertical ones land here;
                // buildHorizontalShapes never passes them.
                default -> throw new IllegalArgumentException("Trade console requires a horizontal facing: " + facing);
            };
        }

        private VoxelShape asShape() {
            // Block.m_49796_ receives the coordinates in the same sixteenth units the boxes use.
            return Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * Carries the access and nonce from the click, so the menu built on the server uses the same
     * nonce that was written into the opening data.
     */
    private record ConsoleMenuProvider(TradeAccess access, long nonce) implements MenuProvider {
        @Override
        public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory inventory, @NotNull Player player) {
            // A new TradeMenu is built for each call, bound to this provider's access and nonce.
            return new TradeMenu(containerId, inventory, access, nonce);
        }

        @Override
        public @NotNull Component m_5446_() {
            return TITLE;
        }
    }
}
