/*
 * Checks /valem pay through CommandChat. A payment moves the amount from payer to payee and tells
 * each of them one line. A refused payment returns 0, tells only the payer and changes no balance.
 * Amounts are typed in currency units and kept in hundredths, so 12.5 moves 1_250.
 */
package dev.valnerio.command;

import static dev.valnerio.command.CommandChat.player;
import static dev.valnerio.command.CommandChat.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.value.CurrencyFormat;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class PlayerPaymentCommandsTest {
    private static long balance(ServerPlayer player) {
        return CreditLedger.get(player.f_8924_).view(player.m_20148_()).balance();
    }

    @Test
    void payMovesValemAndTellsBothPlayers() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("PayAlex");
        ServerPlayer bob = player("PayBob");
        // Credits first so the payment is covered whatever balance earlier tests left.
        CreditLedger.get(alex.f_8924_).credit(alex.m_20148_(), 5_000L);
        long alexBefore = balance(alex);
        long bobBefore = balance(bob);

        assertEquals(1, chat.run(alex, "/valem pay PayBob 12.5"));

        assertEquals(alexBefore - 1_250L, balance(alex));
        assertEquals(bobBefore + 1_250L, balance(bob));
        assertEquals(List.of(text("commands.valnerio.pay.success", CurrencyFormat.exact(1_250L), bob.m_5446_(),
                CurrencyFormat.exact(alexBefore - 1_250L))), chat.told(alex));
        assertEquals(List.of(text("commands.valnerio.pay.received", alex.m_5446_(), CurrencyFormat.exact(1_250L))),
                chat.told(bob));
    }

    @Test
    void refusedPaymentsChangeNoBalance() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("PayAlex");
        ServerPlayer bob = player("PayBob");
        CreditLedger.get(alex.f_8924_).credit(alex.m_20148_(), 1_000L);
        long alexBefore = balance(alex);
        long bobBefore = balance(bob);
        // Whole units one above the balance, so it is always over it. For example, with 1_050
        // hundredths, 1_050 / 100 + 1 = 11, which is 1_100.
        String beyond = String.valueOf(alexBefore / 100 + 1);
        // 0 and 0.001, which is finer than a hundredth, are invalid amounts; paying oneself and
        // paying an unknown player are also refused. Map order is unspecified, which does not
        // matter because no refusal changes a balance.
        Map<String, String> refusals = Map.of(
                "/valem pay PayBob 0", text("commands.valnerio.pay.error.invalid_amount_value", "0"),
                "/valem pay PayBob 0.001", text("commands.valnerio.pay.error.invalid_amount_value", "0.001"),
                "/valem pay PayBob " + beyond, text("commands.valnerio.pay.error.insufficient_funds"),
                "/valem pay PayAlex 1", text("commands.valnerio.pay.error.same_account"),
                "/valem pay Nobody 1", "No player was found");
        refusals.forEach((command, message) -> {
            assertEquals(0, chat.run(alex, command), command);
            assertEquals(List.of(message), chat.told(alex), command);
            assertEquals(List.of(), chat.told(bob), command);
        });
        assertEquals(alexBefore, balance(alex));
        assertEquals(bobBefore, balance(bob));
    }
}
