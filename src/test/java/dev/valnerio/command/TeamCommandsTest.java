/*
 * Exercises the team commands from chat: forming a team, inviting and accepting, funding and
 * spending its wallet, switching a member's active wallet, the ownership rules and disbanding.
 * Results are checked through return values, the lines each player is told, TeamRegistry lookups
 * and wallet balances in hundredths. The last test drives TeamInvitationService with a clock set
 * by hand to pin down exactly when an invitation expires.
 */
package dev.valnerio.command;

import static dev.valnerio.command.CommandChat.player;
import static dev.valnerio.command.CommandChat.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.team.TeamRegistry;
import dev.valnerio.value.CurrencyFormat;

import com.mojang.brigadier.suggestion.Suggestion;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TeamCommandsTest {
    private static TeamRegistry teams() {
        return TeamRegistry.get(TestGame.server());
    }

    private static long balance(WalletId wallet) {
        return CreditLedger.get(TestGame.server()).view(wallet).balance();
    }

    /**
     * Asks the server's command dispatcher what it would complete after the input, as seen by the
     * player, and returns the suggestion texts.
     */
    private static List<String> suggestions(ServerPlayer player, String input) {
        var server = TestGame.server();
        var source = new CommandSourceStack(server, player, 0, player.m_36316_().getName(), player.m_5446_());
        var dispatcher = server.m_129892_().m_82094_();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join().getList().stream()
                .map(Suggestion::getText).toList();
    }

    @Test
    void teamIsFormedFundedLeftAndDisbandedFromChat() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("TeamAlex");
        ServerPlayer bob = player("TeamBob");
        CreditLedger.get(bob.f_8924_).credit(bob.m_20148_(), 1_000L);
        // Read after the credit, so the final withdrawal message can be checked against it.
        long bobStart = CreditLedger.get(bob.f_8924_).view(bob.m_20148_()).balance();

        assertEquals(1, chat.run(alex, "/valem team create \"Cmd Fox\""));
        UUID team = teams().findByName("Cmd Fox").orElseThrow().id();
        assertEquals(1, chat.run(alex, "/valem team invite TeamBob"));
        assertEquals(List.of(text("commands.valnerio.team.invite.received", alex.m_5446_(), "Cmd Fox")), chat.told(bob));
        // The pending invitation is offered to Bob in quotes because the team name contains a
        // space.
        assertEquals(List.of("\"Cmd Fox\""), suggestions(bob, "valem team accept "));
        assertEquals(1, chat.run(bob, "/valem team accept \"Cmd Fox\""));
        assertEquals(List.of(text("commands.valnerio.team.member.joined", bob.m_5446_())), chat.told(alex));
        // The members command returns the member count, two here.
        assertEquals(2, chat.run(alex, "/valem team members"));

        assertEquals(1, chat.run(bob, "/valem team wallet deposit 7.5"));
        // 7.5 is 750 hundredths, taken from Bob.
        assertEquals(750L, balance(WalletId.team(team)));
        assertEquals(1, chat.run(bob, "/valem team wallet use team"));
        assertEquals(WalletId.team(team), teams().activeWallet(bob.m_20148_()));
        assertEquals(1, chat.run(alex, "/valem team wallet pay TeamBob 2.5"));
        assertEquals(List.of(text("commands.valnerio.team.wallet.pay.received", "Cmd Fox", CurrencyFormat.exact(250L))),
                chat.told(bob));
        // The team's 750 less the 250 paid out leaves 500 to withdraw. Bob's personal balance is
        // then bobStart − 750 + 250 + 500 = bobStart, and the team wallet is left at 0.
        assertEquals(1, chat.run(bob, "/valem team wallet withdraw all"));
        assertEquals(List.of(text("commands.valnerio.team.wallet.withdraw.success", CurrencyFormat.exact(500L),
                CurrencyFormat.exact(bobStart), CurrencyFormat.exact(0L))), chat.told(bob));
        assertEquals(0L, balance(WalletId.team(team)));

        assertEquals(1, chat.run(bob, "/valem team leave"));
        assertTrue(teams().teamForPlayer(bob.m_20148_()).isEmpty());
        // Leaving moves Bob's active wallet back to his personal one.
        assertEquals(WalletId.personal(bob.m_20148_()), teams().activeWallet(bob.m_20148_()));
        assertEquals(1, chat.run(alex, "/valem team disband"));
        assertEquals(List.of(text("commands.valnerio.team.disband.success", "Cmd Fox")), chat.told(alex));
        assertTrue(teams().findByName("Cmd Fox").isEmpty());
    }

    @Test
    void onlyTheOwnerManagesTheTeamAndOwnersMustHandOverBeforeLeaving() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("TeamAlex");
        ServerPlayer bob = player("TeamBob");
        ServerPlayer cid = player("TeamCid");
        // Lets Alex afford the deposit of 1 (100 hundredths) further down.
        CreditLedger.get(alex.f_8924_).credit(alex.m_20148_(), 100L);
        chat.run(alex, "/valem team create CmdRules");
        chat.run(alex, "/valem team invite TeamBob");
        chat.run(bob, "/valem team accept CmdRules");

        // Bob is a member but not the owner, so each of these is refused with the same line.
        for (String command : List.of("/valem team invite TeamCid", "/valem team kick TeamAlex",
                "/valem team transfer-owner TeamBob", "/valem team disband")) {
            assertEquals(0, chat.run(bob, command), command);
            assertEquals(List.of(text("commands.valnerio.team.error.not_owner")), chat.told(bob), command);
        }
        assertEquals(0, chat.run(alex, "/valem team leave"));
        assertEquals(List.of(text("commands.valnerio.team.error.owner_must_transfer_or_disband")), chat.told(alex));
        // Inviting oneself is refused.
        assertEquals(0, chat.run(alex, "/valem team invite TeamAlex"));
        assertEquals(0, chat.run(alex, "/valem team transfer-owner TeamCid"));
        assertEquals(List.of(text("commands.valnerio.team.error.new_owner_not_member")), chat.told(alex));
        assertEquals(0, chat.run(cid, "/valem team wallet deposit 1"));
        assertEquals(List.of(text("commands.valnerio.team.error.player_not_member")), chat.told(cid));

        // A nonzero team balance blocks disbanding, and withdrawing 2 from a wallet holding 1
        // fails. Withdraw all then empties the wallet so ownership can move and the team can be
        // disbanded.
        chat.run(alex, "/valem team wallet deposit 1");
        assertEquals(0, chat.run(alex, "/valem team disband"));
        assertEquals(List.of(text("commands.valnerio.team.error.nonzero_balance")), chat.told(alex));
        assertEquals(0, chat.run(alex, "/valem team wallet withdraw 2"));
        assertEquals(List.of(text("commands.valnerio.team.error.insufficient_funds")), chat.told(alex));
        chat.run(alex, "/valem team wallet withdraw all");

        // After the handover Bob is the owner, so he can kick Alex and disband.
        assertEquals(1, chat.run(alex, "/valem team transfer-owner TeamBob"));
        assertEquals(1, chat.run(bob, "/valem team kick TeamAlex"));
        assertTrue(teams().teamForPlayer(alex.m_20148_()).isEmpty());
        assertEquals(1, chat.run(bob, "/valem team disband"));
        assertTrue(teams().teamForPlayer(bob.m_20148_()).isEmpty());
    }

    @Test
    void invitationsAreNeededOnceAndExpire() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("TeamAlex");
        ServerPlayer bob = player("TeamBob");
        chat.run(alex, "/valem team create CmdInvites");
        assertEquals(0, chat.run(bob, "/valem team accept CmdInvites"));
        assertEquals(List.of(text("commands.valnerio.team.error.invitation_missing_or_expired")), chat.told(bob));
        chat.run(alex, "/valem team invite TeamBob");
        assertEquals(1, chat.run(bob, "/valem team decline CmdInvites"));
        assertEquals(0, chat.run(bob, "/valem team accept CmdInvites"), "a declined invitation is gone");
        assertFalse(teams().teamForPlayer(bob.m_20148_()).isPresent());
        chat.run(alex, "/valem team disband");

        AtomicLong now = new AtomicLong();
        // The clock and the 100-nanosecond lifetime use the same unit, and the invitation is made
        // at time 0.
        TeamInvitationService invitations = new TeamInvitationService(now::get, Duration.ofNanos(100));
        UUID invitee = UUID.randomUUID();
        UUID team = UUID.randomUUID();
        invitations.invite(invitee, team);
        now.set(99);
        assertTrue(invitations.hasInvite(invitee, team));
        // At exactly the lifetime the invitation has lapsed, so it is valid up to 99, and pending
        // then lists nothing.
        now.set(100);
        assertFalse(invitations.hasInvite(invitee, team));
        assertEquals(List.of(), invitations.pending(invitee));
    }
}
