/*
 * Moves credits between personal and team wallets at most once per request id. transfer first asks
 * the TradeMenu for a receipt stored under the id and replays it; otherwise it checks the amount,
 * the route with the team membership revision, and the source wallet revision, then runs the
 * ledger call chosen by execute. Each first-time outcome, failures included, is stored on the menu
 * through remember, so a repeated request returns the same receipt instead of moving credits
 * twice. Ledger status enums are translated into WalletTransferStatus by switches with no default.
 */
package dev.valnerio.service;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.team.TeamRegistry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class WalletTransferService {
    private WalletTransferService() {
    }

    public static Execution transfer(
            ServerPlayer player,
            TradeMenu menu,
            long requestId,
            WalletId source,
            long expectedSourceRevision,
            long expectedMemberRevision,
            WalletId destination,
            long amount
    ) {
        Optional<WalletTransferReceipt> prior = menu.completedWalletTransfer(requestId);
        if (prior.isPresent()) {
            WalletTransferReceipt receipt = prior.orElseThrow();
            // Identical parameters replay the stored outcome, success or failure, with
            // firstExecution false and no ledger access.
            if (receipt.matches(source, expectedSourceRevision, expectedMemberRevision, destination, amount)) {
                return new Execution(receipt, false);
            }
            // Reusing an id with other parameters yields REQUEST_CONFLICT; this receipt is not
            // remembered, so the stored one stays the answer for that id.
            return new Execution(receipt(
                    requestId,
                    source,
                    expectedSourceRevision,
                    expectedMemberRevision,
                    destination,
                    amount,
                    WalletTransferStatus.REQUEST_CONFLICT), false);
        }

        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        WalletTransferStatus status;
        // A nonpositive requestId is also reported as INVALID_AMOUNT; amounts must lie in
        // 1..CreditLedger.MAX_BALANCE.
        if (requestId <= 0
                || amount <= 0
                || amount > CreditLedger.MAX_BALANCE) {
            status = WalletTransferStatus.INVALID_AMOUNT;
        } else {
            Optional<TeamRegistry.MemberView> member = TeamRegistry.get(player.f_8924_)
                    .member(player.m_20148_());
            status = validateRoute(
                    player.m_20148_(),
                    member,
                    expectedMemberRevision,
                    source,
                    destination);
            // The source revision is compared only after the route passes, so route and membership
            // errors take precedence over STALE_SOURCE_WALLET.
            if (status == WalletTransferStatus.SUCCESS
                    && ledger.view(source).revision() != expectedSourceRevision) {
                status = WalletTransferStatus.STALE_SOURCE_WALLET;
            }
            if (status == WalletTransferStatus.SUCCESS) {
                status = execute(player, ledger, source, destination, amount);
            }
        }

        WalletTransferReceipt receipt = receipt(
                requestId,
                source,
                expectedSourceRevision,
                expectedMemberRevision,
                destination,
                amount,
                status);
        // Failures are remembered too, so resending a failed id with the same parameters returns
        // that failure rather than retrying.
        menu.remember(receipt);
        return new Execution(receipt, true);
    }

    /**
     * A personal source must be the actor's own, else INVALID_ROUTE; personal to personal succeeds
     * unless the destination is also the actor (SAME_ACCOUNT). Any other source gets INVALID_ROUTE
     * when the destination is a team wallet. Routes touching a team wallet need the actor's
     * membership to name that team at expectedMemberRevision, else TEAM_CHANGED.
     */
    static WalletTransferStatus validateRoute(
            UUID actorId,
            Optional<TeamRegistry.MemberView> member,
            long expectedMemberRevision,
            WalletId source,
            WalletId destination
    ) {
        if (source.scope() == WalletId.Scope.PERSONAL) {
            if (!source.id().equals(actorId)) {
                return WalletTransferStatus.INVALID_ROUTE;
            }
            if (destination.scope() == WalletId.Scope.PERSONAL) {
                return destination.id().equals(actorId)
                        ? WalletTransferStatus.SAME_ACCOUNT
                        : WalletTransferStatus.SUCCESS;
            }
            return matchesMembership(member, expectedMemberRevision, destination.id())
                    ? WalletTransferStatus.SUCCESS
                    : WalletTransferStatus.TEAM_CHANGED;
        }
        if (destination.scope() == WalletId.Scope.TEAM) {
            return WalletTransferStatus.INVALID_ROUTE;
        }
        return matchesMembership(member, expectedMemberRevision, source.id())
                ? WalletTransferStatus.SUCCESS
                : WalletTransferStatus.TEAM_CHANGED;
    }

    /**
     * True only when the member is present, belongs to teamId and has exactly the expected
     * revision; an empty Optional or any revision change gives false.
     */
    private static boolean matchesMembership(
            Optional<TeamRegistry.MemberView> member,
            long expectedMemberRevision,
            UUID teamId
    ) {
        return member.filter(current -> current.teamId().equals(teamId)
                        && current.revision() == expectedMemberRevision)
                .isPresent();
    }

    /**
     * A personal destination whose id lookup returns null ends as TARGET_OFFLINE before any ledger
     * call; personal to personal uses pay, a personal source otherwise uses contribute, and any
     * other source uses payout.
     */
    private static WalletTransferStatus execute(
            ServerPlayer player,
            CreditLedger ledger,
            WalletId source,
            WalletId destination,
            long amount
    ) {
        if (destination.scope() == WalletId.Scope.PERSONAL
                && player.f_8924_.m_6846_().m_11259_(destination.id()) == null) {
            return WalletTransferStatus.TARGET_OFFLINE;
        }
        if (source.scope() == WalletId.Scope.PERSONAL
                && destination.scope() == WalletId.Scope.PERSONAL) {
            return paymentStatus(ledger.pay(
                    source.id(),
                    destination.id(),
                    amount).status());
        }
        CreditLedger.TransferResult result = source.scope() == WalletId.Scope.PERSONAL
                ? ledger.contribute(source.id(), destination.id(), amount)
                : ledger.payout(source.id(), destination.id(), amount);
        return transferStatus(result.status());
    }

    /**
     * These switch expressions have no default, so a new ledger status without a case here stops
     * compilation instead of being mapped silently.
     */
    private static WalletTransferStatus paymentStatus(CreditLedger.PaymentStatus status) {
        return switch (status) {
            case SUCCESS -> WalletTransferStatus.SUCCESS;
            case INVALID_AMOUNT -> WalletTransferStatus.INVALID_AMOUNT;
            case SAME_ACCOUNT -> WalletTransferStatus.SAME_ACCOUNT;
            case INSUFFICIENT_FUNDS -> WalletTransferStatus.INSUFFICIENT_FUNDS;
            case BALANCE_LIMIT -> WalletTransferStatus.BALANCE_LIMIT;
        };
    }

    private static WalletTransferStatus transferStatus(CreditLedger.TransferStatus status) {
        return switch (status) {
            case SUCCESS -> WalletTransferStatus.SUCCESS;
            case INVALID_AMOUNT -> WalletTransferStatus.INVALID_AMOUNT;
            case INSUFFICIENT_FUNDS -> WalletTransferStatus.INSUFFICIENT_FUNDS;
            case BALANCE_LIMIT -> WalletTransferStatus.BALANCE_LIMIT;
        };
    }

    private static WalletTransferReceipt receipt(
            long requestId,
            WalletId source,
            long expectedSourceRevision,
            long expectedMemberRevision,
            WalletId destination,
            long amount,
            WalletTransferStatus status
    ) {
        return new WalletTransferReceipt(
                requestId,
                source,
                expectedSourceRevision,
                expectedMemberRevision,
                destination,
                amount,
                status);
    }

    /**
     * firstExecution is true only when this call ran the checks and stored the receipt; replays
     * and conflicts report false.
     */
    public record Execution(WalletTransferReceipt receipt, boolean firstExecution) {
    }
}
