/*
 * Server reply holding a player's account totals, market timing and three cacheable sections:
 * quotes, chart (bars, line bars, trading days) and activities. A null section means the client
 * holds it at the version in versions. resolve fills such gaps from the previous snapshot, or
 * returns null if it cannot. Non-null lists are stored as unmodifiable copies, and the chart lists
 * must be all null or all present.
 */
package dev.valnerio.stock.network;

import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockActivity;
import dev.valnerio.stock.account.StockExecution;
import dev.valnerio.stock.account.StockStatus;
import dev.valnerio.stock.account.StockTransfer;
import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockSession;
import dev.valnerio.stock.market.StockTradingDay;

import java.util.List;

public record StockSnapshot(
        int containerId,
        long nonce,
        long requestId,
        StockStatus status,
        StockAction action,
        boolean opened,
        long personalCash,
        long cash,
        long marketValue,
        long costBasis,
        long realizedProfit,
        long marketTime,
        long initializedTime,
        long firstQuoteTime,
        long resumeTime,
        boolean catchingUp,
        boolean hasPreviousClose,
        long quoteRevision,
        boolean tradingOpen,
        int selectedCompany,
        int rangeDays,
        List<StockQuote> quotes,
        List<StockBar> bars,
        List<StockActivity> activities,
        StockExecution execution,
        long sequence,
        StockContentVersion versions,
        int sessionOpenTick,
        int sessionCloseTick,
        List<StockBar> lineBars,
        List<StockTradingDay> tradingDays,
        boolean coarseLineHistory,
        List<StockTransfer> transfers
) {
    /**
     * Short form with sequence 0, versions NONE and the clock's default ticks. Line bars and
     * trading days follow bars, null if bars is null and empty otherwise, so the chart check
     * passes; transfers are empty.
     */
    public StockSnapshot(
            int containerId,
            long nonce,
            long requestId,
            StockStatus status,
            StockAction action,
            boolean opened,
            long personalCash,
            long cash,
            long marketValue,
            long costBasis,
            long realizedProfit,
            long marketTime,
            long initializedTime,
            long firstQuoteTime,
            long resumeTime,
            boolean catchingUp,
            boolean hasPreviousClose,
            long quoteRevision,
            boolean tradingOpen,
            int selectedCompany,
            int rangeDays,
            List<StockQuote> quotes,
            List<StockBar> bars,
            List<StockActivity> activities,
            StockExecution execution
    ) {
        this(containerId, nonce, requestId, status, action, opened, personalCash, cash,
                marketValue, costBasis, realizedProfit, marketTime, initializedTime,
                firstQuoteTime, resumeTime, catchingUp, hasPreviousClose, quoteRevision,
                tradingOpen, selectedCompany, rangeDays, quotes, bars, activities,
                execution, 0L, StockContentVersion.NONE, StockClock.OPEN_TICK,
                StockClock.CLOSE_TICK, bars == null ? null : List.of(),
                bars == null ? null : List.of(), false, List.of());
    }

    /**
     * transfers must be non-null, since List.copyOf rejects null.
     */
    public StockSnapshot {
        if (sequence < 0L || versions == null) {
            throw new IllegalArgumentException("Invalid stock snapshot version");
        }
        // Constructed only to validate the session ticks.
        new StockSession(sessionOpenTick, sessionCloseTick);
        quotes = quotes == null ? null : List.copyOf(quotes);
        // With bars null, lineBars and tradingDays must be null too, and the other way round.
        if ((bars == null) != (lineBars == null) || (bars == null) != (tradingDays == null)) {
            throw new IllegalArgumentException("Chart data must be one complete section");
        }
        bars = bars == null ? null : List.copyOf(bars);
        lineBars = lineBars == null ? null : List.copyOf(lineBars);
        tradingDays = tradingDays == null ? null : List.copyOf(tradingDays);
        activities = activities == null ? null : List.copyOf(activities);
        transfers = List.copyOf(transfers);
    }

    /**
     * Returns null if any omitted section cannot be filled. That happens when previous is missing
     * or from another container id or nonce, when it has a different version for that section, or
     * when it lacks the section; for the chart, a different company or range also gives null.
     * Example: quotes null at version 4, with previous quotes at version 4, reuses them; previous
     * at version 3 gives null.
     */
    public StockSnapshot resolve(StockSnapshot previous) {
        boolean sameSession = previous != null
                && previous.containerId == containerId
                && previous.nonce == nonce;
        if ((quotes == null && (!sameSession
                || versions.quotes() != previous.versions.quotes()
                || previous.quotes == null))
                || (bars == null && (!sameSession
                || versions.bars() != previous.versions.bars()
                || previous.bars == null
                || selectedCompany != previous.selectedCompany
                || rangeDays != previous.rangeDays))
                || (activities == null && (!sameSession
                || versions.activities() != previous.versions.activities()
                || previous.activities == null))) {
            return null;
        }
        // With every section present, nothing is taken from previous.
        if (quotes != null && bars != null && activities != null) return this;
        // The whole chart, coarse flag included, comes from previous when bars was omitted;
        // transfers are always this reply's own.
        return new StockSnapshot(containerId, nonce, requestId, status, action, opened,
                personalCash, cash, marketValue, costBasis, realizedProfit, marketTime,
                initializedTime, firstQuoteTime, resumeTime, catchingUp,
                hasPreviousClose, quoteRevision, tradingOpen, selectedCompany,
                rangeDays, quotes == null ? previous.quotes : quotes,
                bars == null ? previous.bars : bars,
                activities == null ? previous.activities : activities, execution,
                sequence, versions, sessionOpenTick, sessionCloseTick,
                lineBars == null ? previous.lineBars : lineBars,
                tradingDays == null ? previous.tradingDays : tradingDays,
                bars == null ? previous.coarseLineHistory : coarseLineHistory,
                transfers);
    }

    /**
     * Example: market time 900 and resume time 1000 gives true; equal times give false.
     */
    public boolean rewound() {
        return marketTime < resumeTime;
    }
}
