/*
 * Drives the bank screen as the local player does. A trade link opens the terminal, its bank
 * shortcut opens the bank, and each step presses visible widgets by label and waits for the
 * transitions to finish. It then checks the notes in the inventory, the ledger balance and the
 * balance drawn on screen. Amounts are in hundredths of a dollar, so a $10 note moves 1_000. The
 * test takes back at the end what it added, so the shared ledger and inventory are left as found.
 */
package dev.valnerio.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.registry.ModContent;
import dev.valnerio.value.CurrencyFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.StandIn;

/** J21: the bank screen, opened from the terminal's header shortcut, as the local player uses it. */
class BankScreenTest {
    private Minecraft client;

    @Test
    void bankScreenMovesCashAndDepositsThroughTheServer() throws InterruptedException {
        var server = TestGame.server();
        client = Minecraft.m_91087_();
        // A player already in the local game is reused; otherwise one named BankAlex joins.
        ServerPlayer alex = StandIn.localServerPlayer() != null ? StandIn.localServerPlayer() : StandIn.join("BankAlex");
        CreditLedger ledger = CreditLedger.get(server);
        long start = ledger.view(alex.m_20148_()).balance();
        ledger.credit(alex.m_20148_(), 100_000L);
        // The link goes into the selected hotbar slot 0, so using the main hand opens the terminal
        // with it.
        alex.m_150109_().f_35977_ = 0;
        alex.m_150109_().m_6836_(0, new ItemStack(ModContent.TRADE_LINK.get()));
        alex.f_8941_.m_6261_(alex, alex.m_284548_(), alex.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        settle();
        press("screen.valnerio.trade.bank", 0);
        settle();
        assertEquals("BankScreen", client.f_91080_.getClass().getSimpleName());
        // The starting balance plus the 100_000 credit must be drawn somewhere on the frame.
        shows(start + 100_000L);

        // Cash: two $10 notes out, one back.
        press("screen.valnerio.bank.enter", 1);
        settle();
        press(BankDenomination.TEN.label(), 0);
        type("2");
        press("screen.valnerio.bank.withdraw_cash", 0);
        settle();
        assertEquals(2, BankCashService.noteCounts(alex.m_150109_()).get(BankDenomination.TEN.ordinal()));
        // Two $10 notes at 1_000 each: 100_000 - 2_000 = 98_000 above start; depositing one back
        // gives 99_000.
        shows(start + 98_000L);
        type("1");
        press("screen.valnerio.bank.deposit_cash", 0);
        settle();
        assertEquals(1, BankCashService.noteCounts(alex.m_150109_()).get(BankDenomination.TEN.ordinal()));
        shows(start + 99_000L);

        // Deposits: $100 for 30 days claimed early after the confirmation, then one kept to maturity.
        press("screen.valnerio.bank.home", 0);
        press("screen.valnerio.bank.enter", 0);
        openDeposit();
        // The records button is found by its formatted label, which carries 1 and 128.
        press(Component.m_237110_("screen.valnerio.bank.records", 1, 128).getString(), 0);
        press("screen.valnerio.bank.early", 0);
        // Tab moves focus to the confirmation and Enter accepts it, which carries out the early
        // claim.
        client.keyPress(GLFW.GLFW_KEY_TAB, 0, 0);
        client.keyPress(GLFW.GLFW_KEY_ENTER, 0, 0);
        settle();
        assertTrue(ledger.bankAccounts().deposits(alex.m_20148_()).isEmpty());
        // The early claim gives back the $100 (10_000) without interest, so the balance is 99_000
        // again.
        shows(start + 99_000L);

        press("screen.valnerio.bank.open_deposit", 0);
        openDeposit();
        shows(start + 89_000L);
        var level = server.m_129783_();
        // Day time jumps one full 30-day term, and the 100 ticks let the bank clock catch up
        // before the claim.
        level.m_8615_(level.m_46468_() + BankTerm.DAYS_30.durationTicks());
        for (int tick = 0; tick < 100; tick++) StandIn.tick();
        press(Component.m_237110_("screen.valnerio.bank.records", 1, 128).getString(), 0);
        press("screen.valnerio.bank.claim", 0);
        settle();
        // Maturity pays 100 on 10_000: 89_000 + 10_100 = 99_100 above start.
        shows(start + 99_100L);
        assertEquals(start + 99_100L, ledger.view(alex.m_20148_()).balance());

        // Cleanup closes the screen and menu, debits the net 99_100 gained, and removes the link
        // and the $10 notes, so later tests find the player as before.
        client.m_91152_(null);
        alex.m_6915_();
        ledger.debit(alex.m_20148_(), 99_100L);
        alex.m_150109_().f_35974_.replaceAll(stack -> stack.m_41720_() == ModContent.TRADE_LINK.get()
                || stack.m_41720_() == BankContent.note(BankDenomination.TEN) ? ItemStack.f_41583_ : stack);
    }

    private void openDeposit() throws InterruptedException {
        settle();
        // Types the $100 amount into the first edit box, reviews it, then confirms with the second
        // Open deposit button.
        client.f_91080_.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow().m_94144_("100");
        press("screen.valnerio.bank.review", 0);
        press("screen.valnerio.bank.open_deposit", 1);
        settle();
    }

    /** Ticks past the open and close transitions, which run on the clock. */
    private static void settle() throws InterruptedException {
        for (int tick = 0; tick < 3; tick++) StandIn.tick();
        // The sleep gives the clock-driven transitions real time to finish; the ticks on either
        // side run the game around it.
        Thread.sleep(350);
        for (int tick = 0; tick < 3; tick++) StandIn.tick();
    }

    private void shows(long balance) {
        client.renderFrame();
        // The balance must appear exactly as CurrencyFormat.exact renders it, in the frame just
        // drawn.
        assertTrue(client.lastFrame().drawnText().stream().anyMatch(text -> text.text().equals(CurrencyFormat.exact(balance))),
                "balance " + CurrencyFormat.exact(balance));
    }

    private void type(String count) {
        client.f_91080_.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow().m_94144_(count);
    }

    /** Presses the index-th visible widget with that message (a translation key or the text itself). */
    private void press(String message, int index) {
        String text = Component.m_237115_(message).getString();
        List<AbstractWidget> matches = client.f_91080_.m_6702_().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(w -> w.f_93624_ && w.m_6035_().getString().equals(text)).toList();
        assertTrue(matches.size() > index, "no widget " + text);
        AbstractWidget widget = matches.get(index);
        double x = widget.m_252754_() + widget.m_5711_() / 2.0, y = widget.m_252907_() + widget.m_93694_() / 2.0;
        // The press is made at the widget's centre and must be taken, so an inactive widget fails
        // the test instead of being skipped silently.
        assertTrue(widget.m_6375_(x, y, 0), "inactive " + text);
        widget.m_6348_(x, y, 0);
    }
}
