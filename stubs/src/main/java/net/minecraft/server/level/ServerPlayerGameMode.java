// Stand-in of net.minecraft.server.level.ServerPlayerGameMode for the mod's build and run; not the game's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** How a player acts on the level: breaking blocks (survival tool rules and drops) and using items. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9246_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9246_ = player;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() { return gameModeForPlayer; }

    /** changeGameModeForPlayer: false when the mode is already set. */
    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    /** isCreative */
    public boolean m_9295_() { return gameModeForPlayer == GameType.CREATIVE; }

    /**
     * destroyBlock: the block hears the player is breaking it, is removed, and (not in creative) drops its loot
     * when the held tool is right for it.
     */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9246_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE)
            return false;
        if (state.m_60800_(level, pos) < 0 && !m_9295_()) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = state.m_60734_();
        block.m_5707_(level, pos, state, f_9246_);
        boolean canHarvest = f_9246_.m_36298_(state);
        ItemStack tool = f_9246_.m_21205_().m_41777_();
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (m_9295_()) return true;
        if (canHarvest) block.m_6240_(level, f_9246_, pos, state, blockEntity, tool);
        return true;
    }

    /** useItem: the held item's use; what it hands back replaces the held stack. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack after = result.m_19095_();
        if (after == stack && after.m_41613_() == count) return result.m_19089_();
        if (result.m_19089_() == InteractionResult.FAIL) return result.m_19089_();
        if (m_9295_() && after != stack) after.m_41764_(count);
        player.m_21008_(hand, after.m_41619_() ? ItemStack.f_41583_ : after);
        return result.m_19089_();
    }

    /** useItemOn: the block is used first (unless sneaking with items); if it does nothing, the held item acts on it. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        InteractionResult used = state.m_60664_(level, player, hand, hit);
        if (used.m_19077_()) return used;
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (m_9295_()) stack.m_41764_(count);
        return result;
    }
}
