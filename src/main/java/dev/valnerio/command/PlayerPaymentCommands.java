/*
 * Registers a pay command, available only to player sources, that moves an amount from the
 * sender's wallet to another player's through the server's CreditLedger. The amount is taken as a
 * raw word and parsed by ValemAmount, so input it rejects becomes a translated command error that
 * shows the typed text. On success it messages both players, syncs both wallets over TradeNetwork
 * and logs the transfer. Each ledger failure status maps to its own translation key.
 */
package dev.valnerio.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.logging.LogUtils;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.value.CurrencyFormat;
import dev.valnerio.value.ValemAmount;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Personal, explicit wallet-to-wallet transfers. */
final class PlayerPaymentCommands {
    private static final String PLAYER = "player";
    private static final String AMOUNT = "amount";
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DynamicCommandExceptionType INVALID_AMOUNT = new DynamicCommandExceptionType(
            value -> Component.m_237110_("commands.valnerio.pay.error.invalid_amount_value", value));

    private PlayerPaymentCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> buildTree() {
        // The argument names must match PLAYER and AMOUNT, which pay uses to read them back, and
        // requires limits the command to sources whose m_81373_ is a ServerPlayer.
        return Commands.m_82127_("pay")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", StringArgumentType.word())
                                .executes(PlayerPaymentCommands::pay)));
    }

    private static int pay(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer sender = context.getSource().m_81375_();
        ServerPlayer recipient = EntityArgument.m_91474_(context, PLAYER);
        String rawAmount = StringArgumentType.getString(context, AMOUNT);
        long amount;
        try {
            // Any IllegalArgumentException from parsing is replaced by a command error that echoes
            // the raw text.
            amount = ValemAmount.parsePositive(rawAmount);
        } catch (IllegalArgumentException exception) {
            throw INVALID_AMOUNT.create(rawAmount);
        }

        // The ledger decides the outcome: a payment to the same account, missing funds or a
        // balance limit come back as statuses, not exceptions.
        CreditLedger.PaymentResult result =
                CreditLedger.get(sender.f_8924_).pay(sender.m_20148_(), recipient.m_20148_(), amount);
        if (!result.successful()) {
            throw paymentFailure(result);
        }

        // The reply shows the sender's balance after the transfer, taken from the ledger result
        // rather than read again.
        context.getSource().m_288197_(
                () -> Component.m_237110_("commands.valnerio.pay.success",
                        CurrencyFormat.exact(amount), recipient.m_5446_(),
                        CurrencyFormat.exact(result.sender().balance())),
                false);
        recipient.m_213846_(Component.m_237110_("commands.valnerio.pay.received",
                sender.m_5446_(), CurrencyFormat.exact(amount)));
        // Both wallets are synced in one call, and only after the ledger has reported success.
        TradeNetwork.syncWalletStates(sender.f_8924_, List.of(sender.m_20148_(), recipient.m_20148_()));
        // The log records raw minor units, while the chat messages use the formatted amount.
        LOGGER.info("Valnerio personal payment: {} -> {}, {} minor units",
                sender.m_20148_(), recipient.m_20148_(), amount);
        return 1;
    }

    private static CommandSyntaxException paymentFailure(CreditLedger.PaymentResult result) {
        // The switch expression has no default, so a new status in the ledger enum will not
        // compile here until it gets a key; SUCCESS is handled even though pay calls this method
        // only on failure.
        String key = switch (result.status()) {
            case INVALID_AMOUNT -> "commands.valnerio.pay.error.invalid_amount";
            case SAME_ACCOUNT -> "commands.valnerio.pay.error.same_account";
            case INSUFFICIENT_FUNDS -> "commands.valnerio.pay.error.insufficient_funds";
            case BALANCE_LIMIT -> "commands.valnerio.pay.error.balance_limit";
            case SUCCESS -> "commands.valnerio.pay.error.unexpected_success";
        };
        return new SimpleCommandExceptionType(Component.m_237115_(key)).create();
    }
}
