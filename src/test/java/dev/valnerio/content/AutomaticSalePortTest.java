/*
 * Checks the Pipe Upgrade's sale port: items inserted through the console's item-handler
 * capability are sold at the catalog sell price into the bound personal wallet and logged as
 * automatic sales. consoleWithPipe places the console, installs the upgrade and binds the wallet,
 * and handler fetches the capability for one side. Only some sides expose it, simulated inserts
 * leave the balance alone, and a second insert is refused until the market's trade duration has
 * passed. Each test records the starting balance and debits the difference in its finally block,
 * so the shared player's wallet is unchanged afterwards.
 */
package dev.valnerio.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

/** J19: with the Pipe Upgrade, what another mod's pipe offers the lower half is sold into the bound wallet. */
class AutomaticSalePortTest {
    /**
     * Each console test file uses its own x coordinate (-200, -210, -220), so their consoles never
     * share a block.
     */
    private static final BlockPos POS = new BlockPos(-220, 64, -200);

    @Test
    void pipedItemsAreSoldIntoTheBoundWallet() {
        ConsoleRig rig = ConsoleRig.remote("PipeBea", POS);
        CreditLedger ledger = CreditLedger.get(rig.player.f_8924_);
        // The balance before anything happens, used to undo every sale in finally.
        long start = ledger.view(rig.player.m_20148_()).balance();
        try {
            TradeConsoleBlockEntity console = consoleWithPipe(rig);
            MinecraftServer server = rig.player.f_8924_;
            UUID bea = rig.player.m_20148_();
            long before = CreditLedger.get(server).view(bea).balance();
            // The per-item sell price from the current catalog snapshot; orElseThrow fails the
            // test if the item is not listed.
            long unit = dev.valnerio.catalog.TradeCatalog.snapshot().find(Items.f_42594_).orElseThrow().sellPrice();

            ItemStack left = handler(console, Direction.NORTH).insertItem(0, new ItemStack(Items.f_42594_, 10), false);
            assertTrue(left.m_41619_());
            // Ten items at the unit price: with a unit of 3 the wallet gains exactly 30.
            assertEquals(before + 10 * unit, CreditLedger.get(server).view(bea).balance());
            // The sale is expected as the first entry on page 1 of this player's history.
            TradeHistoryEntry entry = TradeHistory.page(server, bea, null, 1).entries().get(0);
            assertEquals(TradeHistoryEntry.Source.AUTOMATIC, entry.source());
            assertEquals(10, entry.count());
        } finally {
            rig.leave();
            // Debits whatever was earned: from 100 up to 130 gives a debit of 30, back to 100.
            ledger.debit(rig.player.m_20148_(), ledger.view(rig.player.m_20148_()).balance() - start);
        }
    }

    @Test
    void onlyTheLowerSidesTakeItemsOncePerCooldownAndSimulationChangesNothing() {
        ConsoleRig rig = ConsoleRig.remote("PipeBea", POS);
        CreditLedger ledger = CreditLedger.get(rig.player.f_8924_);
        long start = ledger.view(rig.player.m_20148_()).balance();
        try {
            TradeConsoleBlockEntity console = consoleWithPipe(rig);
            MinecraftServer server = rig.player.f_8924_;
            UUID bea = rig.player.m_20148_();
            assertFalse(console.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).isPresent());
            // Neither the top face nor a null side exposes a handler.
            assertFalse(console.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent());
            // The lookup at the position above POS must come back null.
            assertTrue(rig.player.m_284548_().m_7702_(POS.m_7494_()) == null);

            long before = CreditLedger.get(server).view(bea).balance();
            ItemStack offered = new ItemStack(Items.f_42594_, 5);
            // A simulated insert reports the stack as taken but must leave the balance untouched.
            assertTrue(handler(console, Direction.EAST).insertItem(0, offered, true).m_41619_());
            assertEquals(before, CreditLedger.get(server).view(bea).balance());
            assertTrue(handler(console, Direction.EAST).insertItem(0, offered, false).m_41619_());
            long after = CreditLedger.get(server).view(bea).balance();
            assertTrue(after > before);

            // The next insert waits the trade delay (durationTicks), then goes through.
            assertSame(offered, handler(console, Direction.DOWN).insertItem(0, offered, false));
            assertEquals(after, CreditLedger.get(server).view(bea).balance());
            // Waiting the market's trade duration ends the cooldown, so the next insert goes
            // through.
            ConsoleRig.tick(MarketRulesData.get(server).rules().durationTicks());
            assertTrue(handler(console, Direction.DOWN).insertItem(0, offered, false).m_41619_());

            // Taking the upgrade out removes the handler and the binding.
            rig.open();
            // Button 20 opens the plugin centre, where the upgrade slot can be shift-clicked.
            rig.button(20);
            rig.click(TradeMenu.PIPE_UPGRADE_SLOT, ClickType.QUICK_MOVE, 0);
            assertFalse(console.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).isPresent());
            // Binding kind 0 after removal, where 1 was set by button 30 in consoleWithPipe.
            assertEquals(0, console.automaticSalePort().bindingKind());
        } finally {
            rig.leave();
            ledger.debit(rig.player.m_20148_(), ledger.view(rig.player.m_20148_()).balance() - start);
        }
    }

    /** Places a console, installs the Pipe Upgrade through the plugin centre and binds the personal wallet (button 30). */
    private static TradeConsoleBlockEntity consoleWithPipe(ConsoleRig rig) {
        rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
        rig.place(rig.pos);
        rig.hold(1, new ItemStack(ModContent.PIPE_UPGRADE.get()));
        rig.open();
        rig.button(20);
        // menuSlot(1) is 37, the menu slot showing hotbar slot 1 with the upgrade.
        rig.click(ConsoleRig.menuSlot(1), ClickType.QUICK_MOVE, 0);
        rig.button(30);
        rig.closeMenu();
        TradeConsoleBlockEntity console = (TradeConsoleBlockEntity) rig.player.m_284548_().m_7702_(rig.pos);
        // Kind 1 is what button 30 leaves, and the tests' later checks start from it.
        assertEquals(1, console.automaticSalePort().bindingKind());
        return console;
    }

    private static IItemHandler handler(TradeConsoleBlockEntity console, Direction side) {
        // orElseThrow makes the test fail at once if this side exposes no handler.
        return console.getCapability(ForgeCapabilities.ITEM_HANDLER, side).resolve().orElseThrow();
    }
}
