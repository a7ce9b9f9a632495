/*
 * Item that opens a TradeMenu on use and, while carried, ticks a furnace stored in its own tag. On
 * each server inventory tick where the stack has a furnace tag and a stored furnace upgrade, the
 * tick is first offered to an open TradeMenu through tickLinkFurnace. If that doesn't take it, a
 * temporary TerminalFurnace is loaded from the tag, ticked, and saved back only when its change
 * callback fired. Opening builds a TradeAccess for the hand's slot and a nonce, and both the
 * server menu and the opening buffer receive them.
 */
package dev.valnerio.content;

import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public final class TradeLinkItem extends Item {
    private static final Component TITLE = Component.m_237115_("container.valnerio.trade_link");

    public TradeLinkItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack,
                        @NotNull Level level,
                        @NotNull Entity entity,
                        int slot,
                        boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Returns early unless all hold: server level, a tag holding valnerio_furnace, and a
        // furnace upgrade stack read from that tag that isn't m_41619_.
        if (!(level instanceof ServerLevel serverLevel)
                || !stack.m_41782_()
                || !stack.m_41783_().m_128441_("valnerio_furnace")
                || TerminalUpgradeStorage.read(stack.m_41783_(), "valnerio_furnace_upgrade",
                ModContent.FURNACE_UPGRADE.get()).m_41619_()) {
            return;
        }

        // When the holder has a TradeMenu open and tickLinkFurnace returns true, the menu has
        // handled this stack and the stand-alone tick below is skipped.
        if (entity instanceof Player player
                && player.f_36096_ instanceof TradeMenu menu
                && menu.tickLinkFurnace(stack, serverLevel)) {
            return;
        }

        // A link that isn't open still ticks the furnace stored on the stack.
        boolean[] dirty = {false};
        TerminalFurnace furnace = new TerminalFurnace(() -> dirty[0] = true);
        furnace.load(stack.m_41784_());
        furnace.tick(serverLevel);
        // Only a furnace that reported a change is written back, so idle ticks leave the stack tag
        // untouched. The player's inventory then gets m_6596_.
        if (dirty[0]) {
            furnace.save(stack.m_41784_());
            if (entity instanceof Player player) {
                player.m_150109_().m_6596_();
            }
        }
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                               @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // The main hand uses the inventory's f_35977_ value and the off hand uses
            // TradeAccess.OFFHAND_SLOT.
            int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : TradeAccess.OFFHAND_SLOT;
            TradeAccess access = TradeAccess.forLink(hand, slot);
            // The same nonce goes to the server menu through LinkMenuProvider and to the client
            // through writeOpeningData, so both sides hold matching values.
            long nonce = TradeMenu.createNonce();
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.45F, 1.75F);
            // Particles are sent from the server level only; the sound above is played from the
            // same server-only branch.
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_175830_,
                        player.m_20185_(), player.m_20188_() - 0.28D, player.m_20189_(),
                        7, 0.18D, 0.13D, 0.18D, 0.012D);
            }
            NetworkHooks.openScreen(serverPlayer, new LinkMenuProvider(access, nonce),
                    buffer -> TradeMenu.writeOpeningData(buffer, access, nonce));
        }
        // The held stack is returned unchanged, and the result kind depends on level.f_46443_.
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                        net.minecraft.world.level.Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.valnerio.trade_link.tooltip")
                .m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Captures access and nonce so that m_7208_ builds the server TradeMenu with the values
     * written to the opening buffer.
     */
    private record LinkMenuProvider(TradeAccess access, long nonce) implements MenuProvider {
        @Override
        public AbstractContainerMenu m_7208_(int containerId,
                                             @NotNull Inventory inventory,
                                             @NotNull Player player) {
            return new TradeMenu(containerId, inventory, access, nonce);
        }

        @Override
        public @NotNull Component m_5446_() {
            return TITLE;
        }
    }
}
