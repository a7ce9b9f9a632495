/*
 * Drives a local or remote ConsoleRig against a placed trade console to check three TradeMenu
 * upgrade behaviours. The crafting upgrade crafts in the grid and supports shift-crafting. The
 * batch selling upgrade sells its nine-cell tray as one order with one history entry. The plugin
 * centre accepts each upgrade only in its own slot and keeps it there while its area holds items.
 * The batch test gives back the credit it earned in its finally block.
 */
package dev.valnerio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.content.ConsoleRig;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.network.TerminalClient;
import dev.valnerio.registry.ModContent;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J17 terminal crafting, the nine-cell tray of J5, and the plugin centre's rules. */
class TradeMenuUpgradesTest {
    /**
     * Menu slot indices from the start constant inclusive to the end constant exclusive, so they
     * follow any change to the TradeMenu ranges.
     */
    private static final int[] GRID = IntStream.range(TradeMenu.CRAFT_SLOT_START, TradeMenu.CRAFT_SLOT_END).toArray();
    private static final int[] TRAY = IntStream.range(TradeMenu.SALE_SLOT_START, TradeMenu.SALE_SLOT_END).toArray();

    @Test
    void craftingUpgradeCraftsInTheGridWithShiftCraft() {
        ConsoleRig rig = ConsoleRig.local(new BlockPos(-230, 64, -200));
        try {
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            rig.place(rig.pos);
            rig.hold(1, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
            // 18 items cover both spreads below; the asserts expect two results and none left in
            // the inventory.
            rig.hold(2, new ItemStack(Items.f_42416_, 18));
            TradeMenu menu = rig.open();
            rig.install(1);
            rig.tool(0);
            rig.spread(2, GRID);
            ConsoleRig.tick(1);
            // One tick after the first spread, the recipe's result appears without being taken.
            assertTrue(menu.m_38853_(TradeMenu.CRAFT_RESULT_SLOT).m_7993_().m_150930_(Items.f_41913_));
            rig.spread(2, GRID);
            // The first grid was not crafted, so the second spread adds to it; one shift-click on
            // the result then yields the two results, leaves the result slot empty and uses all 18
            // items.
            rig.click(TradeMenu.CRAFT_RESULT_SLOT, ClickType.QUICK_MOVE, 0);
            ConsoleRig.tick(1);
            assertEquals(2, rig.player.m_150109_().m_18947_(Items.f_41913_));
            assertEquals(0, rig.player.m_150109_().m_18947_(Items.f_42416_));
            assertTrue(menu.m_38853_(TradeMenu.CRAFT_RESULT_SLOT).m_7993_().m_41619_());
        } finally {
            rig.leave();
        }
    }

    @Test
    void batchSellingSellsNineCellsAsOneOrder() {
        ConsoleRig rig = ConsoleRig.local(new BlockPos(-240, 64, -200));
        UUID id = rig.player.m_20148_();
        CreditLedger ledger = CreditLedger.get(rig.player.f_8924_);
        // Read before the try so the finally block can debit exactly what the sale added.
        long before = ledger.view(id).balance();
        try {
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            rig.place(rig.pos);
            rig.hold(1, new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()));
            // Nine items for the nine tray cells.
            rig.hold(2, new ItemStack(Items.f_42594_, 9));
            TradeMenu menu = rig.open();
            rig.install(1);
            rig.spread(2, TRAY);
            // The tray is given 20 ticks before the sell-all press, and the outcome is checked 60
            // ticks after it.
            ConsoleRig.tick(20);
            TerminalClient.press(TerminalClient.text("screen.valnerio.sell_all"));
            ConsoleRig.tick(60);
            assertTrue(menu.saleStacks().stream().allMatch(ItemStack::m_41619_));
            // The expected gain is nine times the catalog's unit sell price, all booked as one
            // history entry.
            long unit = dev.valnerio.catalog.TradeCatalog.snapshot().find(Items.f_42594_).orElseThrow().sellPrice();
            assertEquals(before + 9 * unit, ledger.view(id).balance());
            TradeHistoryEntry entry = TradeHistory.page(rig.player.f_8924_, id, null, 1).entries().get(0);
            // One entry carries all nine cells as batch items, instead of nine separate orders.
            assertEquals(9, entry.batchItems().size());
            assertEquals(9 * unit, entry.total());
        } finally {
            rig.leave();
            // Debits the balance minus the starting value, so the ledger ends where it began even
            // if an assert failed.
            ledger.debit(id, ledger.view(id).balance() - before);
        }
    }

    @Test
    void upgradesGoOnlyIntoTheirSlotsAndBusyOnesStayIn() {
        ConsoleRig rig = ConsoleRig.remote("PluginBea", new BlockPos(-250, 64, -200));
        try {
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            rig.place(rig.pos);
            rig.hold(1, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
            // Two furnace upgrades, but the slot takes only one, so one is left, as asserted
            // below.
            rig.hold(2, new ItemStack(ModContent.FURNACE_UPGRADE.get(), 2));
            rig.hold(3, new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()));
            // Not an upgrade; passed to install as the stray and asserted to keep all three items.
            rig.hold(4, new ItemStack(Items.f_42594_, 3));
            rig.hold(5, new ItemStack(Items.f_151050_));
            // Two full stacks test the tray size: with the centre closed and no batch upgrade,
            // only one cell fills and the second stack stays at 64.
            rig.hold(6, new ItemStack(Items.f_42594_, 64));
            rig.hold(7, new ItemStack(Items.f_42594_, 64));
            TradeMenu menu = rig.open();

            // Closed plugin centre: its slots take nothing; without the batch upgrade the tray is one cell.
            rig.click(TradeMenu.UPGRADE_SLOT, ClickType.PICKUP, 0);
            rig.click(ConsoleRig.menuSlot(6), ClickType.QUICK_MOVE, 0);
            rig.click(ConsoleRig.menuSlot(7), ClickType.QUICK_MOVE, 0);
            assertEquals(1, menu.saleStacks().stream().filter(stack -> !stack.m_41619_()).count());
            assertEquals(64, rig.player.m_150109_().m_8020_(7).m_41613_());

            // Each upgrade goes to its own slot, one item each; a stray item finds no upgrade slot.
            rig.install(1, 2, 3, 4);
            assertTrue(menu.hasCraftingUpgrade() && menu.hasFurnaceUpgrade() && menu.hasBatchSellingUpgrade());
            assertEquals(1, rig.player.m_150109_().m_8020_(2).m_41613_());
            assertEquals(3, rig.player.m_150109_().m_8020_(4).m_41613_());

            // Busy: grid, furnace and tray hold items, so their upgrades cannot be taken out.
            rig.tool(0);
            // Puts an item into the first grid cell under view 0, then into the furnace input
            // under view 1, so every upgraded area is busy.
            rig.spread(4, TradeMenu.CRAFT_SLOT_START);
            rig.tool(1);
            rig.spread(5, TradeMenu.FURNACE_INPUT_SLOT);
            rig.button(20);
            // Shift-clicking each upgrade slot tries to move the upgrade out; all three stay
            // because their areas hold items.
            for (int slot : new int[] {TradeMenu.UPGRADE_SLOT, TradeMenu.FURNACE_UPGRADE_SLOT, TradeMenu.BATCH_SELLING_UPGRADE_SLOT})
                rig.click(slot, ClickType.QUICK_MOVE, 0);
            assertTrue(menu.hasCraftingUpgrade() && menu.hasFurnaceUpgrade() && menu.hasBatchSellingUpgrade());

            // Emptied, they come out.
            rig.button(21);
            // Each area is emptied by a shift-click in its own view: the grid under view 0, the
            // furnace input under view 1, then the sale slot.
            rig.tool(0);
            rig.click(TradeMenu.CRAFT_SLOT_START, ClickType.QUICK_MOVE, 0);
            rig.tool(1);
            rig.click(TradeMenu.FURNACE_INPUT_SLOT, ClickType.QUICK_MOVE, 0);
            rig.click(TradeMenu.SALE_SLOT, ClickType.QUICK_MOVE, 0);
            rig.button(20);
            for (int slot : new int[] {TradeMenu.UPGRADE_SLOT, TradeMenu.FURNACE_UPGRADE_SLOT, TradeMenu.BATCH_SELLING_UPGRADE_SLOT})
                rig.click(slot, ClickType.QUICK_MOVE, 0);
            // With the areas empty, the same shift-clicks remove all three upgrades.
            assertFalse(menu.hasCraftingUpgrade() || menu.hasFurnaceUpgrade() || menu.hasBatchSellingUpgrade());
        } finally {
            rig.leave();
        }
    }
}
