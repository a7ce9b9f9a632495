/*
 * Routes bank traffic: clients send BankRequestC2S packets, the server runs execute against the
 * player's open TradeMenu and the CreditLedger bank accounts, and it answers with a
 * BankSnapshotS2C. A Session per menu, held weakly, throttles plain polls and orders action
 * requests by a rising id. register must run first, since every send uses the channel it stores.
 */
package dev.valnerio.bank;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class BankNetwork {
    private static SimpleChannel channel;
    private static final Map<TradeMenu, Session> SESSIONS = new WeakHashMap<>();
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    private BankNetwork() {}

    /**
     * Ids start at 1, which matches Session.claim needing each action id to be above the last one;
     * 0 is reserved for polls.
     */
    public static long nextRequestId() {
        return REQUEST_IDS.incrementAndGet();
    }

    public static void register(SimpleChannel next, int firstId) {
        channel = next;
        channel.registerMessage(firstId, BankRequestC2S.class, BankRequestC2S::encode,
                BankRequestC2S::decode, BankRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(firstId + 1, BankSnapshotS2C.class, BankSnapshotS2C::encode,
                BankSnapshotS2C::decode, BankSnapshotS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void requestSnapshot(TradeMenu menu) {
        // A poll sets every field except container id and nonce to zero, the only shape the
        // request constructor accepts for NONE.
        channel.sendToServer(new BankRequestC2S(menu.f_38840_, menu.nonce(), 0L, BankAction.NONE, 0L, 0, 0L));
    }

    public static void requestAction(TradeMenu menu, long requestId, BankAction action,
                                     long amount, int option, long depositId) {
        channel.sendToServer(new BankRequestC2S(menu.f_38840_, menu.nonce(), requestId,
                action, amount, option, depositId));
    }

    static void handle(ServerPlayer player, BankRequestC2S request) {
        var result = execute(player, request);
        // A throttled poll gets no reply.
        if (result == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), new BankSnapshotS2C(result));
        // Only a success also triggers a further call on the open menu and a resend of the wallet
        // state.
        if (result.status() == BankStatus.SUCCESS && player.f_36096_ instanceof TradeMenu menu) {
            player.f_36096_.m_38946_();
            TradeNetwork.sendWalletState(player, menu);
        }
    }

    static BankSnapshot execute(ServerPlayer player, BankRequestC2S request) {
        // A container id or nonce that does not match the open TradeMenu gets INVALID_SESSION with
        // zeroed data. The note list still holds one zero per denomination, because the decoder
        // reads that many.
        if (!(player.f_36096_ instanceof TradeMenu menu)
                || !menu.matchesSession(player, request.containerId(), request.nonce())) {
            return new BankSnapshot(request.containerId(), request.nonce(), request.requestId(),
                    BankStatus.INVALID_SESSION, request.action(), 0, 0, false, List.of(),
                    Collections.nCopies(BankDenomination.values().length, 0));
        }
        var session = SESSIONS.computeIfAbsent(menu, ignored -> new Session());
        long tick = player.f_8924_.m_129783_().m_46467_();
        if (request.action() == BankAction.NONE) {
            // Plain snapshot polls are throttled to one every 5 ticks.
            if (session.lastPoll >= 0 && tick >= session.lastPoll && tick - session.lastPoll < 5) return null;
            session.lastPoll = tick;
        } else {
            // A resent request gets the cached answer; older ids are rejected.
            if (request.requestId() == session.lastRequest && session.lastSnapshot != null) return session.lastSnapshot;
            if (!session.claim(request.requestId())) {
                return snapshot(player, request, BankStatus.REPLAYED_REQUEST);
            }
        }
        var ledger = CreditLedger.get(player.f_8924_);
        // Accounts are advanced before the action runs, so both the action and the reply see
        // up-to-date deposits.
        ledger.bankAccounts().advance(ledger, player.f_8924_.m_129783_().m_46468_());
        var status = BankStatus.NONE;
        if (request.action() != BankAction.NONE) {
            status = switch (request.action()) {
                // Each action needs its unused fields empty, and a cash action also needs an
                // option that indexes BankDenomination.values(). Otherwise INVALID_REQUEST is
                // returned without touching the ledger.
                case OPEN_DEPOSIT -> request.depositId() == 0
                        ? ledger.bankAccounts().open(ledger, player.m_20148_(),
                                request.amount(), request.option())
                        : BankStatus.INVALID_REQUEST;
                case CLAIM_DEPOSIT -> request.amount() == 0 && request.option() == 0
                        ? ledger.bankAccounts().claim(ledger, player.m_20148_(), request.depositId())
                        : BankStatus.INVALID_REQUEST;
                case DEPOSIT_CASH, WITHDRAW_CASH -> request.depositId() == 0
                        && request.option() >= 0 && request.option() < BankDenomination.values().length
                        ? BankCashService.exchange(ledger, player.m_20148_(), player.m_150109_(),
                                BankDenomination.values()[request.option()], request.amount(),
                                request.action() == BankAction.WITHDRAW_CASH)
                        : BankStatus.INVALID_REQUEST;
                default -> BankStatus.INVALID_REQUEST;
            };
        }
        var response = snapshot(player, request, status);
        if (request.action() != BankAction.NONE) {
            session.lastSnapshot = response;
        }
        return response;
    }

    /**
     * Status NONE, which only polls reach, becomes BANK_UNAVAILABLE when accounts are unavailable;
     * an action's own status passes through unchanged.
     */
    private static BankSnapshot snapshot(ServerPlayer player, BankRequestC2S request, BankStatus status) {
        var ledger = CreditLedger.get(player.f_8924_);
        var accounts = ledger.bankAccounts();
        return new BankSnapshot(request.containerId(), request.nonce(), request.requestId(),
                status == BankStatus.NONE && !accounts.available()
                        ? BankStatus.BANK_UNAVAILABLE : status,
                request.action(), ledger.view(player.m_20148_()).balance(), accounts.time(),
                accounts.available(), accounts.deposits(player.m_20148_()),
                BankCashService.noteCounts(player.m_150109_()));
    }

    static final class Session {
        long lastRequest;
        long lastPoll = -1;
        BankSnapshot lastSnapshot;

        /**
         * Only strictly rising ids pass: after 7, both 7 and 5 return false and leave lastRequest
         * as it is, while 8 is accepted.
         */
        boolean claim(long id) {
            if (id <= lastRequest) return false;
            lastRequest = id;
            return true;
        }
    }
}
