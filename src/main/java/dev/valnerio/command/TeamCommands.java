/*
 * Registers the /team command tree for player sources, covering team creation, invitations,
 * membership and ownership changes, and moving credits between a player's personal wallet and the
 * team wallet. Each handler reads current state from the server's TeamRegistry and CreditLedger,
 * performs one mutation, converts any unsuccessful status into a translated
 * CommandSyntaxException, and then pushes refreshed wallet state to the affected players through
 * TradeNetwork. Pending invitations live in a per-server store obtained from TeamService and are
 * shared by invite, accept, decline, disband and tab completion. Registry mutations are given the
 * revision read at the start of the handler, so a team changed in between comes back as a
 * stale-revision error instead of being applied.
 */
package dev.valnerio.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.team.TeamRegistry;
import dev.valnerio.value.CurrencyFormat;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder of the command tree and its handlers; the private constructor prevents
 * instances.
 */
public final class TeamCommands {
    /**
     * Argument names shared by the tree builders and the handlers that read the values back. The
     * strings used for lookups must match the registrations exactly. PLAYER names an entity
     * argument on some branches and a profile argument on others, which works because any one
     * command path holds only one of them.
     */
    private static final String NAME = "name";
    private static final String PLAYER = "player";
    private static final String TEAM = "team";
    private static final String AMOUNT = "amount";

    private TeamCommands() {}

    /**
     * The requires filter applies to the root literal, so every subcommand is offered only when
     * the source's entity is a ServerPlayer. The service is captured in lambdas only on branches
     * that touch invitations, while the other branches use plain method references. A bare /team
     * falls through to info.
     */
    static LiteralArgumentBuilder<CommandSourceStack> buildTree(TeamService service) {
        return Commands.m_82127_("team")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(TeamCommands::info)
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_(NAME, StringArgumentType.string()).executes(context -> create(context))))
                .then(Commands.m_82127_("members").executes(TeamCommands::members))
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_(PLAYER, EntityArgument.m_91466_()).executes(context -> invite(context, service))))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_(TEAM, StringArgumentType.string())
                                .suggests((context, builder) -> suggestInvitations(context, builder, service))
                                .executes(context -> accept(context, service))))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_(TEAM, StringArgumentType.string())
                                .suggests((context, builder) -> suggestInvitations(context, builder, service))
                                .executes(context -> decline(context, service))))
                .then(Commands.m_82127_("leave").executes(TeamCommands::leave))
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_(PLAYER, GameProfileArgument.m_94584_()).executes(TeamCommands::kick)))
                .then(Commands.m_82127_("transfer-owner")
                        .then(Commands.m_82129_(PLAYER, GameProfileArgument.m_94584_()).executes(TeamCommands::transferOwner)))
                .then(buildWalletTree())
                .then(Commands.m_82127_("disband").executes(context -> disband(context, service)));
    }

    /**
     * Under deposit and withdraw, the literal "all" sits beside a single-word amount argument.
     * Brigadier prefers a literal match, so typing "all" always reaches the all branch and never
     * the amount parser.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildWalletTree() {
        return Commands.m_82127_("wallet")
                .executes(TeamCommands::walletStatus)
                .then(Commands.m_82127_("use")
                        .then(Commands.m_82127_("personal").executes(context -> useWallet(context, WalletId.Scope.PERSONAL)))
                        .then(Commands.m_82127_("team").executes(context -> useWallet(context, WalletId.Scope.TEAM))))
                .then(Commands.m_82127_("deposit")
                        .then(Commands.m_82127_("all").executes(context -> deposit(context, true)))
                        .then(Commands.m_82129_(AMOUNT, StringArgumentType.word()).executes(context -> deposit(context, false))))
                .then(Commands.m_82127_("withdraw")
                        .then(Commands.m_82127_("all").executes(context -> withdraw(context, true)))
                        .then(Commands.m_82129_(AMOUNT, StringArgumentType.word()).executes(context -> withdraw(context, false))))
                .then(Commands.m_82127_("pay")
                        .then(Commands.m_82129_(PLAYER, EntityArgument.m_91466_())
                                .then(Commands.m_82129_(AMOUNT, StringArgumentType.word()).executes(TeamCommands::pay))));
    }

    /**
     * The registry validates the name and creates the team. On failure, its status is mapped to a
     * message. On success, orElseThrow relies on the result carrying the new team, whose members
     * then get their wallet state synced.
     */
    private static int create(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        var player = player(context);
        var result = registry(context).create(player.m_20148_(), StringArgumentType.getString(context, NAME));
        if (!result.successful()) {
            throw registryFailure(result.status());
        }
        var team = result.team().orElseThrow();
        syncWallets(context.getSource().m_81377_(), team);
        success(context, "commands.valnerio.team.create.success", team.name());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * A caller without a team still succeeds and sees the "none" message. The owner's name goes
     * through playerName, so an offline owner is shown from the server's stored profile or as
     * unknown.
     */
    private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var membership = registry(context).teamForPlayer(player(context).m_20148_());
        if (membership.isEmpty()) {
            success(context, "commands.valnerio.team.info.none");
            return Command.SINGLE_SUCCESS;
        }
        var team = membership.orElseThrow();
        long balance = ledger(context).view(WalletId.team(team.id())).balance();
        var owner = playerName(context.getSource().m_81377_(), team.ownerId());
        success(
            context,
            "commands.valnerio.team.info",
            team.name(),
            owner,
            team.members().size(),
            CurrencyFormat.exact(balance)
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sends a header and then one feedback line per member. The return value is the member count
     * floored at 1: three members return 3, and an empty list returns 1.
     */
    private static int members(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var membership = membership(context);
        success(context, "commands.valnerio.team.members.header", membership.team().name(), membership.team().members().size());
        for (var member : membership.team().members()) {
            var name = playerName(context.getSource().m_81377_(), member.playerId());
            var role = Component.m_237115_(member.owner() ? "commands.valnerio.team.role.owner" : "commands.valnerio.team.role.member");
            context.getSource().m_288197_(
                () -> Component.m_237110_("commands.valnerio.team.members.entry", name, role),
                false
            );
        }
        return Math.max(1, membership.team().members().size());
    }

    /**
     * Only the owner may invite. The target must be a single online player, must not be the
     * inviter, and must not already belong to any team. The invitation is recorded before the
     * target is messaged, so the notice never refers to an invitation that was not stored.
     */
    private static int invite(CommandContext<CommandSourceStack> context, TeamService service)
            throws CommandSyntaxException {
        var owner = owner(context);
        var target = EntityArgument.m_91474_(context, PLAYER);
        if (target.m_20148_().equals(owner.player().m_20148_())) {
            throw error("commands.valnerio.team.error.cannot_invite_self");
        }
        if (registry(context).teamForPlayer(target.m_20148_()).isPresent()) {
            throw error("commands.valnerio.team.error.player_already_in_team");
        }
        service.invitations(context.getSource().m_81377_()).invite(target.m_20148_(), owner.team().id());
        target.m_213846_(Component.m_237110_(
            "commands.valnerio.team.invite.received",
            owner.player().m_5446_(),
            owner.team().name()
        ));
        success(context, "commands.valnerio.team.invite.sent", target.m_5446_());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The order of checks matters. The caller must be teamless, the team is resolved by name, the
     * invitation must exist, and the join uses the team revision read here. The invitation
     * bookkeeping runs only after requireSuccess passes, so a failed join leaves the caller's
     * invitations untouched.
     */
    private static int accept(CommandContext<CommandSourceStack> context, TeamService service)
            throws CommandSyntaxException {
        var player = player(context);
        var registry = registry(context);
        if (registry.teamForPlayer(player.m_20148_()).isPresent()) {
            throw error("commands.valnerio.team.error.player_already_in_team");
        }
        var team = resolveTeam(context, StringArgumentType.getString(context, TEAM));
        var invitations = service.invitations(context.getSource().m_81377_());
        if (!invitations.hasInvite(player.m_20148_(), team.id())) {
            throw error("commands.valnerio.team.error.invitation_missing_or_expired");
        }
        var result = registry.addMember(team.id(), player.m_20148_(), team.revision());
        requireSuccess(result);
        invitations.consume(player.m_20148_(), team.id());
        invitations.clearInvitee(player.m_20148_());
        // Wallets are synced from the team view returned by the mutation rather than the one
        // resolved before the join.
        syncWallets(context.getSource().m_81377_(), result.team().orElseThrow());
        success(context, "commands.valnerio.team.accept.success", team.name());
        // The joiner is excluded because they already received the success message. The supplier
        // builds a fresh component for each recipient.
        notifyTeam(
            context.getSource().m_81377_(),
            result.team().orElseThrow(),
            () -> Component.m_237110_("commands.valnerio.team.member.joined", player.m_5446_()),
            player.m_20148_()
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike accept, this does not check current membership. The store's decline returns false
     * when there is nothing to decline, and that false becomes the missing-or-expired error.
     */
    private static int decline(CommandContext<CommandSourceStack> context, TeamService service)
            throws CommandSyntaxException {
        var player = player(context);
        var team = resolveTeam(context, StringArgumentType.getString(context, TEAM));
        if (!service.invitations(context.getSource().m_81377_()).decline(player.m_20148_(), team.id())) {
            throw error("commands.valnerio.team.error.invitation_missing_or_expired");
        }
        success(context, "commands.valnerio.team.decline.success", team.name());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * An owner cannot leave and must transfer ownership or disband first. The leaving player is
     * passed as an extra to syncWallets, so they are refreshed even when the returned team no
     * longer lists them.
     */
    private static int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var membership = membership(context);
        if (membership.member().owner()) {
            throw error("commands.valnerio.team.error.owner_must_transfer_or_disband");
        }
        var result = registry(context).removeMember(
            membership.team().id(),
            membership.player().m_20148_(),
            membership.team().revision()
        );
        requireSuccess(result);
        syncWallets(context.getSource().m_81377_(), result.team().orElseThrow(), membership.player().m_20148_());
        success(context, "commands.valnerio.team.leave.success", membership.team().name());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The profile argument lets the owner kick members who are offline. Naming yourself reuses the
     * owner message. Whether the target is actually a member is left to removeMember, whose status
     * is mapped by requireSuccess.
     */
    private static int kick(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var owner = owner(context);
        var target = oneProfile(context);
        if (target.getId().equals(owner.player().m_20148_())) {
            throw error("commands.valnerio.team.error.owner_must_transfer_or_disband");
        }
        var result = registry(context).removeMember(owner.team().id(), target.getId(), owner.team().revision());
        requireSuccess(result);
        syncWallets(context.getSource().m_81377_(), result.team().orElseThrow(), target.getId());
        success(context, "commands.valnerio.team.kick.success", profileName(target));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Self-transfer is rejected here. Any other non-member target is rejected by the registry,
     * which then maps to the new_owner_not_member message. On success, the whole team is resynced.
     */
    private static int transferOwner(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var owner = owner(context);
        var target = oneProfile(context);
        if (target.getId().equals(owner.player().m_20148_())) {
            throw error("commands.valnerio.team.error.already_owner");
        }
        var result = registry(context).transferOwnership(owner.team().id(), target.getId(), owner.team().revision());
        requireSuccess(result);
        syncWallets(context.getSource().m_81377_(), result.team().orElseThrow());
        success(context, "commands.valnerio.team.transfer_owner.success", profileName(target));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * This works for players outside a team too, and then shows only the personal balance. For
     * members, the label reflects the member's active scope, with any scope other than TEAM shown
     * as personal.
     */
    private static int walletStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = player(context);
        var registry = registry(context);
        var ledger = ledger(context);
        long personal = ledger.view(WalletId.personal(player.m_20148_())).balance();
        var member = registry.member(player.m_20148_());
        if (member.isEmpty()) {
            success(context, "commands.valnerio.team.wallet.status.personal_only", CurrencyFormat.exact(personal));
            return Command.SINGLE_SUCCESS;
        }
        var team = registry.find(member.orElseThrow().teamId()).orElseThrow();
        long teamBalance = ledger.view(WalletId.team(team.id())).balance();
        var scope = Component.m_237115_(member.orElseThrow().activeScope() == WalletId.Scope.TEAM
            ? "commands.valnerio.team.wallet.scope.team"
            : "commands.valnerio.team.wallet.scope.personal");
        success(
            context,
            "commands.valnerio.team.wallet.status",
            scope,
            CurrencyFormat.exact(personal),
            team.name(),
            CurrencyFormat.exact(teamBalance)
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Switching to TEAM requires membership, while switching to PERSONAL does not. When there is
     * no member record, 0 is passed as the expected revision. Only the caller is synced because
     * only their own active scope changes.
     */
    private static int useWallet(CommandContext<CommandSourceStack> context, WalletId.Scope scope)
            throws CommandSyntaxException {
        var player = player(context);
        var registry = registry(context);
        var member = registry.member(player.m_20148_());
        if (scope == WalletId.Scope.TEAM && member.isEmpty()) {
            throw error("commands.valnerio.team.error.player_not_member");
        }
        long expectedRevision = member.map(TeamRegistry.MemberView::revision).orElse(0L);
        var result = registry.setActiveWallet(player.m_20148_(), scope, expectedRevision);
        requireSuccess(result);
        TradeNetwork.syncWalletStates(context.getSource().m_81377_(), List.of(player.m_20148_()));
        success(context, scope == WalletId.Scope.TEAM
            ? "commands.valnerio.team.wallet.use.team"
            : "commands.valnerio.team.wallet.use.personal");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * With "all", the amount is the caller's personal balance as read at that moment. Otherwise
     * the typed word is parsed. The balances in the message come from the transfer result, not
     * from fresh reads.
     */
    private static int deposit(CommandContext<CommandSourceStack> context, boolean all)
            throws CommandSyntaxException {
        var membership = membership(context);
        var ledger = ledger(context);
        long amount = all ? ledger.view(WalletId.personal(membership.player().m_20148_())).balance() : parseAmount(context);
        var result = ledger.contribute(membership.player().m_20148_(), membership.team().id(), amount);
        requireTransferSuccess(result);
        syncWallets(context.getSource().m_81377_(), membership.team());
        success(
            context,
            "commands.valnerio.team.wallet.deposit.success",
            CurrencyFormat.exact(amount),
            CurrencyFormat.exact(result.personal().balance()),
            CurrencyFormat.exact(result.team().balance())
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Any member may withdraw, since this uses membership rather than owner. With "all", the whole
     * team balance read here is requested.
     */
    private static int withdraw(CommandContext<CommandSourceStack> context, boolean all)
            throws CommandSyntaxException {
        var membership = membership(context);
        var ledger = ledger(context);
        long amount = all ? ledger.view(WalletId.team(membership.team().id())).balance() : parseAmount(context);
        var result = ledger.payout(membership.team().id(), membership.player().m_20148_(), amount);
        requireTransferSuccess(result);
        syncWallets(context.getSource().m_81377_(), membership.team());
        success(
            context,
            "commands.valnerio.team.wallet.withdraw.success",
            CurrencyFormat.exact(amount),
            CurrencyFormat.exact(result.personal().balance()),
            CurrencyFormat.exact(result.team().balance())
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Paying yourself is refused so that self-payouts go through withdraw. The target is passed to
     * syncWallets as an extra because they need not belong to the team. The target is messaged
     * only after the payout succeeds.
     */
    private static int pay(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var membership = membership(context);
        var target = EntityArgument.m_91474_(context, PLAYER);
        if (target.m_20148_().equals(membership.player().m_20148_())) {
            throw error("commands.valnerio.team.error.use_withdraw_for_self");
        }
        long amount = parseAmount(context);
        var result = ledger(context).payout(membership.team().id(), target.m_20148_(), amount);
        requireTransferSuccess(result);
        syncWallets(context.getSource().m_81377_(), membership.team(), target.m_20148_());
        success(
            context,
            "commands.valnerio.team.wallet.pay.success",
            target.m_5446_(),
            CurrencyFormat.exact(amount),
            CurrencyFormat.exact(result.team().balance())
        );
        target.m_213846_(Component.m_237110_(
            "commands.valnerio.team.wallet.pay.received",
            membership.team().name(),
            CurrencyFormat.exact(amount)
        ));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Owner-only, and the team wallet must be exactly zero, so funds have to be withdrawn or paid
     * out first. Invitations and wallet sync both use the team view captured before disbanding,
     * which is the list of former members.
     */
    private static int disband(CommandContext<CommandSourceStack> context, TeamService service)
            throws CommandSyntaxException {
        var owner = owner(context);
        long balance = ledger(context).view(WalletId.team(owner.team().id())).balance();
        if (balance != 0L) {
            throw error("commands.valnerio.team.error.nonzero_balance");
        }
        var result = registry(context).disband(owner.team().id(), owner.team().revision());
        requireSuccess(result);
        service.invitations(context.getSource().m_81377_()).clearTeam(owner.team().id());
        syncWallets(context.getSource().m_81377_(), owner.team());
        success(context, "commands.valnerio.team.disband.success", owner.team().name());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Maps the caller's pending invitations to team names. Invitations whose team no longer
     * resolves are dropped by flatMap(Optional::stream). Names are escaped because the argument is
     * a quoted-capable string, and accept or decline resolves the team by that same name.
     */
    private static CompletableFuture<Suggestions> suggestInvitations(
        CommandContext<CommandSourceStack> context,
        SuggestionsBuilder builder,
        TeamService service
    ) throws CommandSyntaxException {
        var player = player(context);
        var registry = registry(context);
        var names = service.invitations(context.getSource().m_81377_()).pending(player.m_20148_()).stream()
            .map(registry::find)
            .flatMap(Optional::stream)
            .map(team -> StringArgumentType.escapeIfRequired(team.name()));
        return SharedSuggestionProvider.m_82981_(names, builder);
    }

    /**
     * Teams are looked up by display name, so the argument is a name and not an id.
     */
    private static TeamRegistry.TeamView resolveTeam(CommandContext<CommandSourceStack> context, String key)
            throws CommandSyntaxException {
        return registry(context).findByName(key).orElseThrow(
            () -> error("commands.valnerio.team.error.team_not_found")
        );
    }

    /**
     * Resolves caller, member record and team in one place. A missing member record and a missing
     * team produce different messages.
     */
    private static Membership membership(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        var player = player(context);
        var registry = registry(context);
        var member = registry.member(player.m_20148_()).orElseThrow(
            () -> error("commands.valnerio.team.error.player_not_member")
        );
        var team = registry.find(member.teamId()).orElseThrow(
            () -> error("commands.valnerio.team.error.team_not_found")
        );
        return new Membership(player, team, member);
    }

    /**
     * Adds the owner check on top of membership, so every owner-only command also gets the
     * membership errors first.
     */
    private static Membership owner(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        var membership = membership(context);
        if (!membership.member().owner()) {
            throw error("commands.valnerio.team.error.not_owner");
        }
        return membership;
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return context.getSource().m_81375_();
    }

    private static TeamRegistry registry(CommandContext<CommandSourceStack> context) {
        return TeamRegistry.get(context.getSource().m_81377_());
    }

    private static CreditLedger ledger(CommandContext<CommandSourceStack> context) {
        return CreditLedger.get(context.getSource().m_81377_());
    }

    /**
     * A profile selector can match several players or none. Anything other than exactly one is
     * rejected, and a profile without an id is reported as not found.
     */
    private static GameProfile oneProfile(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        var profiles = GameProfileArgument.m_94590_(context, PLAYER);
        if (profiles.size() != 1) {
            throw error("commands.valnerio.team.error.single_player_required");
        }
        var profile = profiles.iterator().next();
        if (profile.getId() == null) {
            throw error("commands.valnerio.team.error.player_not_found");
        }
        return profile;
    }

    /**
     * Falls back to the translated "unknown" text when the profile has no name.
     */
    private static Component profileName(GameProfile profile) {
        return profile.getName() == null
            ? Component.m_237115_("commands.valnerio.team.player.unknown")
            : Component.m_237113_(profile.getName());
    }

    /**
     * Prefers the display name of an online player. Otherwise it looks up a stored profile by id,
     * and finally falls back to "unknown". This lets member lists and owner names work for offline
     * players.
     */
    private static Component playerName(MinecraftServer server, UUID playerId) {
        var online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            return online.m_5446_();
        }
        return server.m_129927_().m_11002_(playerId)
            .map(TeamCommands::profileName)
            .orElseGet(() -> Component.m_237115_("commands.valnerio.team.player.unknown"));
    }

    /**
     * Parsing is delegated to ValemPriceArgument, and any exception it throws propagates as the
     * command's error.
     */
    private static long parseAmount(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return ValemPriceArgument.parse(StringArgumentType.getString(context, AMOUNT));
    }

    /**
     * The result's status is passed through unchanged, so each distinct registry failure reaches
     * the player as its own message.
     */
    private static void requireSuccess(TeamRegistry.MutationResult result) throws CommandSyntaxException {
        if (!result.successful()) {
            throw registryFailure(result.status());
        }
    }

    private static void requireTransferSuccess(CreditLedger.TransferResult result)
            throws CommandSyntaxException {
        if (!result.successful()) {
            throw transferFailure(result.status());
        }
    }

    /**
     * A switch expression over an enum without a default must name every constant, so a new status
     * breaks compilation until it is mapped here. For example, NAME_TAKEN becomes the key
     * commands.valnerio.team.error.name_taken. SUCCESS is mapped only to keep the switch
     * exhaustive, because callers reach this method only for unsuccessful results.
     */
    private static CommandSyntaxException registryFailure(TeamRegistry.Status status) {
        String key = switch (status) {
            case SUCCESS -> "unexpected_success";
            case INVALID_NAME -> "invalid_name";
            case NAME_TAKEN -> "name_taken";
            case TEAM_NOT_FOUND -> "team_not_found";
            case PLAYER_ALREADY_IN_TEAM -> "player_already_in_team";
            case PLAYER_NOT_MEMBER -> "player_not_member";
            case OWNER_MUST_TRANSFER -> "owner_must_transfer_or_disband";
            case NEW_OWNER_NOT_MEMBER -> "new_owner_not_member";
            case STALE_TEAM_REVISION -> "stale_team_revision";
            case STALE_MEMBER_REVISION -> "stale_member_revision";
        };
        return error("commands.valnerio.team.error." + key);
    }

    /**
     * Same exhaustive mapping for ledger transfer statuses. For example, INSUFFICIENT_FUNDS
     * becomes commands.valnerio.team.error.insufficient_funds.
     */
    private static CommandSyntaxException transferFailure(CreditLedger.TransferStatus status) {
        String key = switch (status) {
            case SUCCESS -> "unexpected_success";
            case INVALID_AMOUNT -> "invalid_amount";
            case INSUFFICIENT_FUNDS -> "insufficient_funds";
            case BALANCE_LIMIT -> "balance_limit";
        };
        return error("commands.valnerio.team.error." + key);
    }

    /**
     * A new exception type is built for each call. Its translated message is what Brigadier
     * reports to the player when the handler throws.
     */
    private static CommandSyntaxException error(String key) {
        return new SimpleCommandExceptionType(Component.m_237115_(key)).create();
    }

    /**
     * The arguments array is captured by the supplier, so the formatted component is built only
     * when the feedback is produced.
     */
    private static void success(
        CommandContext<CommandSourceStack> context,
        String key,
        Object... arguments
    ) {
        context.getSource().m_288197_(() -> Component.m_237110_(key, arguments), false);
    }

    /**
     * Looks up each member other than exceptPlayer among online players. Members who are not
     * online come back as null and are filtered out, so offline members simply miss the notice.
     */
    private static void notifyTeam(
        net.minecraft.server.MinecraftServer server,
        TeamRegistry.TeamView team,
        Supplier<Component> message,
        UUID exceptPlayer
    ) {
        team.members().stream()
            .map(TeamRegistry.MemberView::playerId)
            .filter(playerId -> !playerId.equals(exceptPlayer))
            .map(server.m_6846_()::m_11259_)
            .filter(Objects::nonNull)
            .forEach(player -> player.m_213846_(message.get()));
    }

    /**
     * Extra ids cover players who are affected but may not be listed in the team view. Duplicates
     * are removed: members A and B with extra A send [A, B] once each, and with no extras only the
     * members are synced.
     */
    private static void syncWallets(net.minecraft.server.MinecraftServer server, TeamRegistry.TeamView team, UUID... extra) {
        var players = Stream.concat(
            team.members().stream().map(TeamRegistry.MemberView::playerId),
            Stream.of(extra)
        ).distinct().toList();
        TradeNetwork.syncWalletStates(server, players);
    }

    /**
     * Caller, team view and member record, all resolved in one call, so handlers use a consistent
     * snapshot and its revisions.
     */
    private record Membership(
        ServerPlayer player,
        TeamRegistry.TeamView team,
        TeamRegistry.MemberView member
    ) {}
}
