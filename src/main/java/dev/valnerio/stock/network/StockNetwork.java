/*
 * Serves the brokerage screen. The client sends polls or actions tied to its open trade menu, and
 * the server answers each with a snapshot of account totals, quotes, chart and activity. Each menu
 * gets a server-side Session that caches these sections under keys and bumps a section's version
 * when its key changes, so polls can leave out sections the client already holds. Actions carry
 * increasing request ids: older ids are refused, and a repeat of the last id gets the stored
 * reply. register must run first, since every send uses the stored channel.
 */
package dev.valnerio.stock.network;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.stock.StockRuntime;
import dev.valnerio.stock.account.BrokerAccounts;
import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockActivity;
import dev.valnerio.stock.account.StockAmounts;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockStatus;
import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockCompany;
import dev.valnerio.stock.market.StockMarketData;
import dev.valnerio.stock.market.StockTradingDay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StockNetwork {
    /**
     * Null until register is called.
     */
    private static SimpleChannel channel;
    /**
     * Weak keys let a session go once its menu is no longer referenced.
     */
    private static final Map<TradeMenu, Session> SESSIONS = new WeakHashMap<>();
    /**
     * The first id handed out is 1, because the request's checks reserve 0 for polls.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    private StockNetwork() {
    }

    public static long nextRequestId() {
        return REQUEST_IDS.incrementAndGet();
    }

    /**
     * Uses two ids: firstId for requests to the server and firstId + 1 for snapshots to the
     * client.
     */
    public static void register(SimpleChannel next, int firstId) {
        channel = next;
        channel.registerMessage(firstId, StockRequestC2S.class,
                StockRequestC2S::encode,
                StockRequestC2S::decode,
                StockRequestC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(firstId + 1, StockSnapshotS2C.class,
                StockSnapshotS2C::encode,
                StockSnapshotS2C::decode,
                StockSnapshotS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void requestSnapshot(TradeMenu menu, int company, int rangeDays) {
        requestSnapshot(menu, company, rangeDays, null);
    }

    /**
     * Sends known versions only when previous is from this menu session (same container id and
     * nonce); otherwise NONE asks for every section.
     */
    public static void requestSnapshot(
            TradeMenu menu,
            int company,
            int rangeDays,
            StockSnapshot previous
    ) {
        StockContentVersion known = StockContentVersion.NONE;
        if (previous != null
                && previous.containerId() == menu.f_38840_
                && previous.nonce() == menu.nonce()) {
            // The bars version is reused only for the same company and range. A 0 never matches,
            // because the server's first build already raises it to 1, so switching range resends
            // the chart.
            known = new StockContentVersion(
                    previous.versions().quotes(),
                    previous.selectedCompany() == company && previous.rangeDays() == rangeDays
                            ? previous.versions().bars() : 0L,
                    previous.versions().activities()
            );
        }
        // A poll has request id 0; direction LONG and leverage 1 only satisfy the constructor,
        // since the server's poll path does not read them.
        channel.sendToServer(new StockRequestC2S(menu.f_38840_, menu.nonce(), 0L,
                StockAction.NONE, company, 0L, 0L, rangeDays, known,
                StockDirection.LONG, 1));
    }

    /**
     * requestId must be non-zero, normally from nextRequestId. No known versions are sent, and the
     * server returns every section for actions anyway.
     */
    public static void requestAction(
            TradeMenu menu,
            long requestId,
            StockAction action,
            int company,
            long amount,
            long expectedQuoteRevision,
            int rangeDays,
            StockDirection direction,
            int leverage
    ) {
        channel.sendToServer(new StockRequestC2S(menu.f_38840_, menu.nonce(), requestId,
                action, company, amount, expectedQuoteRevision, rangeDays, direction, leverage));
    }

    /**
     * Order: check the session, then throttle polls or deduplicate action ids, then run
     * StockRuntime.tick and the action, then store the action's reply for replays.
     */
    static void handle(ServerPlayer player, StockRequestC2S request) {
        // A menu that is not open or does not match gets an INVALID_SESSION reply with empty
        // sections, and no session is created.
        if (!(player.f_36096_ instanceof TradeMenu menu) || !menu.matchesSession(
                player, request.containerId(), request.nonce())) {
            send(player, new StockSnapshot(request.containerId(), request.nonce(), request.requestId(),
                    StockStatus.INVALID_SESSION, request.action(), false, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    false, false, 0L, false, request.company(), request.rangeDays(), List.of(), List.of(), List.of(), null));
            return;
        }
        Session session = SESSIONS.computeIfAbsent(menu, ignored -> new Session());
        long tick = player.f_8924_.m_129783_().m_46467_();
        // Dropped polls get no reply. With lastPoll 100, polls at ticks 101 to 104 are dropped and
        // 105 is answered; a tick below lastPoll is let through.
        if (request.action() == StockAction.NONE) {
            // Plain polls are throttled to one every 5 ticks per menu.
            if (session.lastPoll >= 0L && tick >= session.lastPoll && tick - session.lastPoll < 5L) return;
            session.lastPoll = tick;
        } else if (request.requestId() == session.lastRequest && session.lastSnapshot != null) {
            // A resent action with the last claimed id gets the stored reply, so it is not
            // executed twice.
            send(player, session.lastSnapshot);
            return;
        } else if (!session.claim(request.requestId())) {
            // Ids at or below the last claimed one are refused, still with a full current
            // snapshot.
            send(player, snapshot(player, request, BrokerAccounts.Result.failure(StockStatus.REPLAYED_REQUEST), session));
            return;
        }

        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        StockMarketData market = StockMarketData.get(player.f_8924_.m_129783_());
        // Runs before the rejection checks and execution, so they see market state after this
        // call.
        StockRuntime.tick(player.f_8924_);
        // Polls keep NONE, which snapshot may turn into an account or market status.
        BrokerAccounts.Result result = BrokerAccounts.Result.failure(StockStatus.NONE);
        if (request.action() != StockAction.NONE) {
            // A rejection skips execution; otherwise the trade uses the market's current quote for
            // the company.
            StockStatus rejection = tradeRejection(request, market);
            result = rejection == null ? ledger.brokerAccounts().execute(
                    ledger,
                    player.m_20148_(),
                    request.action(),
                    request.company(),
                    request.amount(),
                    market.quote(request.company()),
                    Math.max(0L, player.f_8924_.m_129783_().m_46468_()),
                    request.direction(),
                    request.leverage()
            ) : BrokerAccounts.Result.failure(rejection);
        }
        StockSnapshot response = snapshot(player, request, result, session);
        if (request.action() != StockAction.NONE) session.lastSnapshot = response;
        send(player, response);
        if (result.status() == StockStatus.SUCCESS) TradeNetwork.sendWalletState(player, menu);
    }

    /**
     * Returns null to allow the action, else the status to report. Deposits and withdrawals need a
     * healthy, caught-up market. Trades also need the market open and an expected revision from 0
     * up to the server's. Other actions always pass. Example: with the server at revision 15, a
     * client revision of 12 is allowed and 16 gives STALE_QUOTE.
     */
    static StockStatus tradeRejection(StockRequestC2S request, StockMarketData market) {
        if (request.action() == StockAction.DEPOSIT || request.action() == StockAction.WITHDRAW) {
            return market.isHealthy() && market.isCaughtUp() ? null
                    : StockStatus.MARKET_UNAVAILABLE;
        }
        if (!request.action().isTrade()) return null;
        if (!market.isHealthy()) return StockStatus.MARKET_UNAVAILABLE;
        if (!market.isCaughtUp()) return StockStatus.MARKET_UNAVAILABLE;
        if (!market.isOpen()) return StockStatus.MARKET_CLOSED;
        return request.expectedQuoteRevision() >= 0L
                && request.expectedQuoteRevision() <= market.quoteRevision()
                ? null : StockStatus.STALE_QUOTE;
    }

    /**
     * Each cached section is rebuilt only when its key differs from the stored one, and each
     * rebuild bumps that section's version, so versions only grow.
     */
    private static StockSnapshot snapshot(
            ServerPlayer player,
            StockRequestC2S request,
            BrokerAccounts.Result result,
            Session session
    ) {
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        BrokerAccounts accounts = ledger.brokerAccounts();
        UUID owner = player.m_20148_();
        StockMarketData market = StockMarketData.get(player.f_8924_.m_129783_());
        // An unhealthy account counts as not opened, which empties every section and the
        // transfers.
        boolean opened = accounts.opened(owner) && accounts.healthy(owner);
        QuoteKey quoteKey = new QuoteKey(market.quoteRevision(), accounts.revision(owner),
                opened, market.isHealthy());
        if (!quoteKey.equals(session.quoteKey)) {
            List<StockQuote> quotes = new ArrayList<>();
            long value = 0L;
            long cost = 0L;
            if (opened) {
                for (int id = 0; id < StockCompany.COUNT; id++) {
                    long current = market.quote(id);
                    long held = accounts.shares(owner, id);
                    long basis = accounts.cost(owner, id);
                    long positionValue = StockAmounts.displayValue(held, current);
                    quotes.add(new StockQuote(id, current, market.previousClose(id), held,
                            basis, positionValue,
                            accounts.margin(owner, id),
                            accounts.direction(owner, id),
                            accounts.leverage(owner, id)));
                    value = StockAmounts.displaySum(value, positionValue);
                    cost = StockAmounts.displaySum(cost, basis);
                }
            }
            session.quotes = List.copyOf(quotes);
            session.value = value;
            session.cost = cost;
            session.quoteKey = quoteKey;
            // Bumped even when the contents are unchanged; the first build makes it 1.
            session.quotesVersion++;
        }

        // The day comes from the later of current and resume time, so charts rebuild on a day
        // change even without a new quote revision.
        ChartKey chartKey = new ChartKey(market.quoteRevision(),
                StockClock.calendarDay(Math.max(market.currentTime(), market.resumeTime())),
                request.company(), request.rangeDays(), opened, market.isHealthy());
        if (!chartKey.equals(session.chartKey)) {
            session.bars = opened
                    ? market.history(request.company(), request.rangeDays())
                    : List.of();
            // Line bars and the coarse flag apply only to the one-day range; other ranges get an
            // empty list and false.
            session.lineBars = opened && request.rangeDays() == 1
                    ? market.lineHistory(request.company())
                    : List.of();
            session.tradingDays = opened ? market.tradingDays(request.rangeDays()) : List.of();
            session.coarseLineHistory = opened
                    && request.rangeDays() == 1
                    && market.coarseLineHistory(request.company());
            session.chartKey = chartKey;
            session.barsVersion++;
        }

        ActivityKey activityKey = new ActivityKey(accounts.revision(owner), opened);
        if (!activityKey.equals(session.activityKey)) {
            session.activities = opened ? accounts.history(owner) : List.of();
            session.activityKey = activityKey;
            session.activitiesVersion++;
        }

        // Totals come from the cached quote pass, so they agree with the quotes section even when
        // it is omitted.
        long value = session.value;
        long cost = session.cost;
        // Sections the client already holds at the current version are sent as null.
        StockContentVersion known = request.action() == StockAction.NONE
                ? request.known() : StockContentVersion.NONE;
        // An execution status wins. Only when it is NONE is an unhealthy account reported, and
        // failing that an unhealthy market.
        StockStatus status = result.status();
        if (status == StockStatus.NONE && !accounts.healthy(owner)) {
            status = StockStatus.ACCOUNT_UNAVAILABLE;
        }
        if (status == StockStatus.NONE && !market.isHealthy()) {
            status = StockStatus.MARKET_UNAVAILABLE;
        }
        // The chart goes out as one unit: bars, line bars and trading days are all null or all
        // present, as StockSnapshot requires, and coarseLineHistory is false when they are
        // omitted. Catching up is reported only while the market is healthy, not caught up, and at
        // or past resume time. The sequence rises once per built snapshot.
        return new StockSnapshot(request.containerId(), request.nonce(), request.requestId(),
                status, request.action(), opened, ledger.view(owner).balance(),
                accounts.cash(owner), value, cost,
                accounts.realizedProfit(owner), Math.max(0L, player.f_8924_.m_129783_().m_46468_()),
                Math.max(0L, market.initializedTime()),
                market.firstQuoteTime(), market.resumeTime(),
                market.isHealthy() && !market.isCaughtUp()
                        && market.currentTime() >= market.resumeTime(),
                market.hasPreviousClose(), market.quoteRevision(),
                market.isOpen() && market.isCaughtUp() && market.isHealthy(),
                request.company(), request.rangeDays(),
                known.quotes() == session.quotesVersion ? null : session.quotes,
                known.bars() == session.barsVersion ? null : session.bars,
                known.activities() == session.activitiesVersion ? null : session.activities,
                result.execution(), ++session.sequence,
                new StockContentVersion(session.quotesVersion, session.barsVersion,
                        session.activitiesVersion),
                market.displaySession().openTick(), market.displaySession().closeTick(),
                known.bars() == session.barsVersion ? null : session.lineBars,
                known.bars() == session.barsVersion ? null : session.tradingDays,
                known.bars() != session.barsVersion && session.coarseLineHistory,
                opened ? accounts.transfers(owner) : List.of());
    }

    private static void send(ServerPlayer player, StockSnapshot snapshot) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new StockSnapshotS2C(snapshot));
    }

    /**
     * A section is rebuilt when its key differs from the stored one; stored keys start null, so
     * the first call always builds.
     */
    private record QuoteKey(
            long marketRevision,
            long accountRevision,
            boolean opened,
            boolean healthy
    ) {
    }

    private record ChartKey(
            long marketRevision,
            long day,
            int company,
            int range,
            boolean opened,
            boolean healthy
    ) {
    }

    private record ActivityKey(long accountRevision, boolean opened) {
    }

    static final class Session {
        private QuoteKey quoteKey;
        private ChartKey chartKey;
        private ActivityKey activityKey;
        private List<StockQuote> quotes = List.of();
        private List<StockBar> bars = List.of();
        private List<StockBar> lineBars = List.of();
        private List<StockTradingDay> tradingDays = List.of();
        private boolean coarseLineHistory;
        private List<StockActivity> activities = List.of();
        private long quotesVersion;
        private long barsVersion;
        private long activitiesVersion;
        private long sequence;
        private long value;
        private long cost;
        /**
         * Highest action id claimed; it starts at 0, so the first accepted id is at least 1.
         */
        long lastRequest;
        long lastPoll = -1L;
        /**
         * Reply to the action with id lastRequest, resent for duplicates; replies to refused ids
         * are not stored.
         */
        StockSnapshot lastSnapshot;

        /**
         * Accepts only strictly increasing ids. After 7, an id of 8 is claimed and 6 is refused; 7
         * itself is normally answered earlier in handle as a replay.
         */
        boolean claim(long requestId) {
            if (requestId <= lastRequest) return false;
            lastRequest = requestId;
            return true;
        }
    }
}
