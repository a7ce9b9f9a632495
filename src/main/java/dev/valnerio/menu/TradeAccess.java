/*
 * Records how a player opened a trade menu, either a console block at a position or a trade link
 * held in a hand. isValid re-checks that access, and write and read turn it into bytes and back.
 * write puts a kind byte first, then the fields, and read switches on that byte, so both sides
 * must keep the same field order.
 */
package dev.valnerio.menu;

import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public sealed interface TradeAccess permits TradeAccess.Console, TradeAccess.Link {
    /**
     * Every off-hand Link must carry this slot value, and the Link constructor rejects any other.
     */
    int OFFHAND_SLOT = -1;
    byte CONSOLE_KIND = 0;
    byte LINK_KIND = 1;

    boolean isValid(Player player);

    void write(FriendlyByteBuf buf);

    static TradeAccess forConsole(BlockPos pos) {
        return new Console(pos.m_7949_());
    }

    static TradeAccess forLink(InteractionHand hand, int hotbarSlot) {
        return new Link(hand, hotbarSlot);
    }

    static TradeAccess read(FriendlyByteBuf buf) {
        // An unknown kind byte throws rather than guessing; the remaining fields are read in the
        // order each write method wrote them.
        return switch (buf.readByte()) {
            case CONSOLE_KIND -> new Console(buf.m_130135_());
            case LINK_KIND -> new Link(buf.m_130066_(InteractionHand.class), buf.m_130242_());
            default -> throw new IllegalArgumentException("Unknown Valnerio trade access kind");
        };
    }

    /** Block-bound Trade Console access. */
    record Console(BlockPos pos) implements TradeAccess {
        @Override
        public boolean isValid(Player player) {
            // All three checks must hold: the block at pos is still the trade console, its
            // structure is complete, and the value m_20275_ gives for the point offset 0.5, 1.0,
            // 0.5 from pos is at most 64.0.
            return player.m_9236_().m_8055_(pos).m_60713_(ModContent.TRADE_CONSOLE.get())
                    && TradeConsoleBlock.isCompleteStructure(player.m_9236_(), pos)
                    && player.m_20275_(pos.m_123341_() + 0.5,
                    pos.m_123342_() + 1.0,
                    pos.m_123343_() + 0.5) <= 64.0;
        }

        @Override
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(CONSOLE_KIND);
            buf.m_130064_(pos);
        }
    }

    /** Trade Link held in a main-hand hotbar slot or in the offhand. */
    record Link(InteractionHand hand, int slot) implements TradeAccess {
        public Link {
            // Main-hand links only use slots 0 to 8, so 9 or -1 throws; OFF_HAND with slot 3 also
            // throws.
            if (hand == InteractionHand.MAIN_HAND && (slot < 0 || slot >= 9)) {
                throw new IllegalArgumentException("Main-hand trade link slot must be in the hotbar");
            }
            if (hand == InteractionHand.OFF_HAND && slot != OFFHAND_SLOT) {
                throw new IllegalArgumentException("Off-hand trade link must use the offhand marker");
            }
        }

        public ItemStack stack(Player player) {
            return hand == InteractionHand.OFF_HAND
                    ? player.m_21206_()
                    : player.m_150109_().m_8020_(slot);
        }

        public boolean ownsInventorySlot(int inventorySlot) {
            return hand == InteractionHand.MAIN_HAND && slot == inventorySlot;
        }

        /**
         * A main-hand link blocks the button equal to its own slot, for example button 4 for slot
         * 4.
         */
        public boolean blocksSwap(int swapButton) {
            // 40 is the offhand swap button
            return hand == InteractionHand.OFF_HAND ? swapButton == 40 : swapButton == slot;
        }

        @Override
        public boolean isValid(Player player) {
            if (hand == InteractionHand.OFF_HAND) {
                return stack(player).m_150930_(ModContent.TRADE_LINK.get());
            }
            // A main hand also needs the inventory's f_35977_ field to still equal slot; the
            // off-hand branch above checks only the item.
            return player.m_150109_().f_35977_ == slot && stack(player).m_150930_(ModContent.TRADE_LINK.get());
        }

        @Override
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(LINK_KIND);
            buf.m_130068_(hand);
            buf.m_130130_(slot);
        }
    }
}
