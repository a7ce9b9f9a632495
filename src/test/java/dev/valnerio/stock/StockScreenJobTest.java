/*
 * Drives one player through the terminal's stock screen and checks the ledger, the broker account
 * and the market after each step. Each step finds a widget on the open screen by its label, then
 * clicks, types or presses keys, and runs ticks so the server can handle the request and the
 * client can redraw before the next check. Typed amounts are whole dollars kept in hundredths:
 * typing 20000 spends up to 2,000,000. The test credits 60,000,000 at the start, and at the end it
 * debits back to the starting balance and moves the clock to the next day's start.
 */
package dev.valnerio.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;
import dev.valnerio.stock.account.BrokerAccounts;
import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.client.StockScreen;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockMarketData;
import dev.valnerio.stock.network.StockNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.StandIn;

/** J22 from the terminal's Stocks shortcut: account, funds, a 2x long opened and closed, views and refusals. */
class StockScreenJobTest {
    @Test
    void alexTradesStocksFromTheTerminal() {
        MinecraftServer server = TestGame.server();
        // Uses the player already on the local server when there is one; otherwise it joins a new
        // player named StockAlex.
        ServerPlayer alex = StandIn.localServerPlayer() != null ? StandIn.localServerPlayer() : StandIn.join("StockAlex");
        UUID id = alex.m_20148_();
        CreditLedger ledger = CreditLedger.get(server);
        BrokerAccounts accounts = ledger.brokerAccounts();
        ServerLevel level = server.m_129783_();
        // Every later balance check is an offset from this value, so the test does not depend on
        // the balance it starts with.
        long balanceBefore = ledger.view(id).balance();
        ledger.credit(id, 60_000_000L);
        // Puts the TRADE_LINK item into slot 0 and uses whatever is in the main hand. After 12
        // ticks the resulting screen must offer a Stocks button.
        alex.m_150109_().m_6836_(0, new ItemStack(ModContent.TRADE_LINK.get()));
        alex.m_150109_().f_35977_ = 0;
        alex.f_8941_.m_6261_(alex, level, alex.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        ticks(12);
        press("Stocks");
        assertInstanceOf(StockScreen.class, mc().f_91080_);
        ticks(10);

        press("Open account");
        ticks(2);
        assertTrue(accounts.opened(id));
        // The test credited 60,000,000, but only 55,000,000 above the start remains, so opening
        // the account took 5,000,000.
        assertEquals(balanceBefore + 55_000_000L, ledger.view(id).balance());

        // Move funds in the header, amount, Tab to Max, Tab to Submit, Enter.
        AbstractWidget funds = widget("Move funds", false);
        mc().mouseClick(funds.m_252754_() + 4, funds.m_252907_() + 4, 0, 0);
        mc().typeText("100000");
        ticks(1);
        key(GLFW.GLFW_KEY_TAB);
        key(GLFW.GLFW_KEY_TAB);
        key(GLFW.GLFW_KEY_ENTER);
        ticks(2);
        // Typing 100000 moves 10,000,000 out of the ledger, yet the account's cash stays 0 until
        // the transfer's due time.
        assertEquals(balanceBefore + 45_000_000L, ledger.view(id).balance());
        assertEquals(0L, accounts.cash(id));
        long due = accounts.transfers(id).get(0).dueTime();
        key(GLFW.GLFW_KEY_ESCAPE);

        // The market moves and the transfer settles as the server ticks on to the due time.
        StockMarketData market = StockMarketData.get(level);
        long revision = market.quoteRevision();
        // Jumps the level's time to the transfer's due time. The ticks that follow must both
        // settle the transfer and move the quotes past the recorded revision.
        level.m_8615_(due);
        ticks(10);
        assertTrue(market.quoteRevision() > revision && market.isCaughtUp() && market.isOpen());
        assertEquals(10_000_000L, accounts.cash(id));
        // Writing the market into a fresh CompoundTag and loading it back must give the same first
        // quote.
        assertEquals(market.quote(0), StockMarketData.load(market.m_7176_(new CompoundTag())).quote(0));

        // A 2x long in the first company (the one selected), reviewed then confirmed.
        press("2×");
        press("Amount to invest");
        mc().typeText("20000");
        ticks(1);
        press("Review: Buy");
        ticks(1);
        press("Confirm");
        ticks(3);
        assertTrue(accounts.shares(id, 0) > 0);
        assertEquals(StockDirection.LONG, accounts.direction(id, 0));
        assertEquals(2, accounts.leverage(id, 0));
        // Cash was 10,000,000 and a $20,000 budget is 2,000,000, so at least 8,000,000 must
        // remain. Staying below 8,010,000 means no more than 10,000 of the budget went unused.
        assertTrue(accounts.cash(id) >= 8_000_000L && accounts.cash(id) < 8_010_000L, "paid at most the $20,000 budget");
        press("Holdings");
        ticks(1);
        assertTrue(frameText().contains("ANVF Long 2×"));

        press("Sell");
        ticks(1);
        // With last set, this picks the final visible widget labelled All rather than the first
        // one.
        press("All", true);
        ticks(1);
        press("Review: Sell");
        ticks(1);
        press("Confirm");
        ticks(3);
        assertEquals(0L, accounts.shares(id, 0));
        // History comes newest first, so the four actions appear in the reverse of the order they
        // were taken.
        assertEquals(List.of(StockAction.CLOSE_ALL, StockAction.OPEN_POSITION, StockAction.DEPOSIT, StockAction.OPEN),
                accounts.history(id).stream().map(a -> a.action()).toList());
        press("Activity");
        ticks(1);
        assertTrue(frameText().containsAll(List.of("Sell  ANVF · Long · 2×", "Buy  ANVF · Long · 2×", "Deposit  ")));

        // More than the cash: the screen does not offer the review; the server refuses and the screen shows why.
        press("Market");
        press("Candles");
        press("Watch");
        press("Watching");
        press("Amount to invest");
        // 999999 dollars is 99,999,900 in hundredths, far above the cash left after the close.
        mc().typeText("999999");
        ticks(1);
        assertFalse(widget("Review: Buy", false).f_93623_);
        assertTrue(frameText().stream().anyMatch(text -> text.startsWith("15-minute candles")));
        long cash = accounts.cash(id);
        TradeMenu menu = (TradeMenu) alex.f_36096_;
        // Sends the same oversized buy straight to the server, bypassing the disabled review
        // button. The refusal must reach the screen as text starting with Not enough cash.
        StockNetwork.requestAction(menu, StockNetwork.nextRequestId(), StockAction.OPEN_POSITION, 0, 99_999_900L, 0L, 1, StockDirection.LONG, 2);
        ticks(2);
        assertTrue(frameText().stream().anyMatch(text -> text.startsWith("Not enough cash")));
        // Moves the clock to 13,000 ticks into the current day, a time at which the next request
        // is expected to be refused as closed.
        level.m_8615_(StockClock.day(level.m_46468_()) * StockClock.DAY_TICKS + 13_000L);
        ticks(3);
        // A request refused while the market is closed must leave the quote revision, the cash and
        // the shares unchanged.
        long closedRevision = market.quoteRevision();
        StockNetwork.requestAction(menu, StockNetwork.nextRequestId(), StockAction.OPEN_POSITION, 0, 1_000_000L, 0L, 1, StockDirection.LONG, 2);
        ticks(2);
        assertTrue(frameText().stream().anyMatch(text -> text.startsWith("The market is closed.")));
        assertEquals(cash, accounts.cash(id));
        assertEquals(0L, accounts.shares(id, 0));
        assertEquals(closedRevision, market.quoteRevision());

        alex.m_6915_();
        ticks(2);
        assertNull(mc().f_91080_);
        // Debits whatever the test left above the starting balance, then moves the clock to the
        // start of the next day.
        ledger.debit(id, ledger.view(id).balance() - balanceBefore);
        level.m_8615_((StockClock.day(level.m_46468_()) + 1) * StockClock.DAY_TICKS);
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) StandIn.tick();
    }

    private static void key(int code) {
        mc().keyPress(code, 0, 0);
    }

    /**
     * Scans the current screen's children for a widget with f_93624_ set whose label text equals
     * message. With last false it stops at the first match; with last true it keeps the final one.
     * If nothing matches, it fails and lists the text drawn in a new frame.
     */
    private static AbstractWidget widget(String message, boolean last) {
        AbstractWidget found = null;
        for (var child : mc().f_91080_.m_6702_())
            if (child instanceof AbstractWidget w && w.f_93624_ && w.m_6035_().getString().equals(message)) {
                found = w;
                if (!last) break;
            }
        if (found == null) throw new AssertionError("no widget " + message + " in " + frameText());
        return found;
    }

    /** A press on the widget itself (the screen may draw its widgets scaled), which then holds the focus. */
    private static void press(String message) {
        press(message, false);
    }

    private static void press(String message, boolean last) {
        AbstractWidget w = widget(message, last);
        // Clicks the widget's centre through its own handler, using floating division so that an
        // odd width centres on a half pixel. If the click is not taken, the assertion fails and
        // names the label.
        assertTrue(w.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0), message);
        mc().f_91080_.m_7522_(w);
    }

    private static List<String> frameText() {
        // Renders a fresh frame first so the text reflects the state after the latest ticks rather
        // than an older frame.
        mc().renderFrame();
        return mc().lastFrame().drawnText().stream().map(GuiGraphics.DrawnText::text).toList();
    }
}
