/*
 * Carries a full broker-screen snapshot from server to client as one packet. encode writes the
 * snapshot's fields in a fixed order and decode reads them back in exactly that order, so any
 * added, removed or reordered field must change both methods together. Optional sections (quotes,
 * chart data, activities, execution) are preceded by a presence flag and come back as null when
 * absent, while pending transfers are always written. decode also checks ranges and cross-field
 * consistency, turning any bad value into a DecoderException. handle passes the decoded snapshot
 * to ClientStockBridge.receive through the network context's work queue.
 */
package dev.valnerio.stock.network;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.stock.account.BrokerAccounts;
import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockActivity;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockExecution;
import dev.valnerio.stock.account.StockStatus;
import dev.valnerio.stock.account.StockTransfer;
import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockCompany;
import dev.valnerio.stock.market.StockSession;
import dev.valnerio.stock.market.StockTradingDay;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StockSnapshotS2C(StockSnapshot snapshot) {
    /**
     * Upper bound on both candle bars and line points accepted by decode; encode does not enforce
     * it, so a sender with more entries produces a packet the receiver rejects.
     */
    public static final int MAX_BARS = 512;

    /**
     * Null quotes, bars or activities are written as absent, but transfers are written
     * unconditionally, and a present bars list also writes lineBars and tradingDays, so those
     * three lists must be non-null in those cases.
     */
    public static void encode(StockSnapshotS2C packet, FriendlyByteBuf buf) {
        StockSnapshot s = packet.snapshot;
        buf.m_130130_(s.containerId());
        buf.writeLong(s.nonce());
        buf.m_130103_(s.requestId());
        buf.m_130068_(s.status());
        buf.m_130068_(s.action());
        buf.writeBoolean(s.opened());
        buf.writeLong(s.personalCash());
        buf.writeLong(s.cash());
        buf.writeLong(s.marketValue());
        buf.writeLong(s.costBasis());
        buf.writeLong(s.realizedProfit());
        buf.writeLong(s.marketTime());
        buf.writeLong(s.initializedTime());
        buf.writeLong(s.firstQuoteTime());
        buf.writeLong(s.resumeTime());
        buf.writeBoolean(s.catchingUp());
        buf.writeBoolean(s.hasPreviousClose());
        buf.writeLong(s.quoteRevision());
        buf.writeBoolean(s.tradingOpen());
        buf.m_130130_(s.selectedCompany());
        buf.m_130130_(s.rangeDays());
        buf.m_130103_(s.sequence());
        s.versions().write(buf);
        buf.m_130130_(s.sessionOpenTick());
        buf.m_130130_(s.sessionCloseTick());
        buf.writeBoolean(s.quotes() != null);
        if (s.quotes() != null) {
            buf.m_130130_(s.quotes().size());
            for (StockQuote quote : s.quotes()) {
                buf.m_130130_(quote.id());
                buf.writeLong(quote.price());
                buf.writeLong(quote.previousClose());
                buf.writeLong(quote.microShares());
                buf.writeLong(quote.costBasis());
                buf.writeLong(quote.marketValue());
                buf.writeLong(quote.margin());
                buf.m_130068_(quote.direction());
                buf.m_130130_(quote.leverage());
            }
        }
        buf.writeBoolean(s.bars() != null);
        if (s.bars() != null) {
            buf.m_130130_(s.bars().size());
            for (StockBar bar : s.bars()) {
                buf.writeLong(bar.startTime());
                buf.writeLong(bar.endTime());
                buf.writeLong(bar.open());
                buf.writeLong(bar.high());
                buf.writeLong(bar.low());
                buf.writeLong(bar.close());
            }
            // Line points send only their end time and close price; decode rebuilds each one with
            // StockBar.point, so other bar fields are not carried across.
            buf.m_130130_(s.lineBars().size());
            for (StockBar point : s.lineBars()) {
                buf.writeLong(point.endTime());
                buf.writeLong(point.close());
            }
            buf.m_130130_(s.tradingDays().size());
            for (StockTradingDay day : s.tradingDays()) {
                buf.m_130103_(day.day());
                buf.m_130130_(day.openTick());
                buf.m_130130_(day.closeTick());
            }
            buf.writeBoolean(s.coarseLineHistory());
        }
        buf.writeBoolean(s.activities() != null);
        if (s.activities() != null) {
            buf.m_130130_(s.activities().size());
            for (StockActivity activity : s.activities()) {
                buf.writeLong(activity.time());
                buf.m_130068_(activity.action());
                // The activity company is written with writeInt and read with readInt, unlike the
                // other company ids, and decode accepts -1 here; both sides must keep the same
                // width.
                buf.writeInt(activity.company());
                buf.writeLong(activity.microShares());
                buf.writeLong(activity.price());
                buf.writeLong(activity.amount());
                buf.writeLong(activity.realizedProfit());
                buf.m_130068_(activity.direction());
                buf.m_130130_(activity.leverage());
                buf.writeLong(activity.notional());
                buf.writeLong(activity.fee());
            }
        }
        // Transfers have no presence flag, so an empty list is sent as a count of zero.
        buf.m_130130_(s.transfers().size());
        for (StockTransfer transfer : s.transfers()) {
            buf.m_130103_(transfer.id());
            buf.writeLong(transfer.submittedTime());
            buf.writeLong(transfer.dueTime());
            buf.m_130068_(transfer.action());
            buf.writeLong(transfer.amount());
            buf.m_130068_(transfer.status());
        }
        buf.writeBoolean(s.execution() != null);
        if (s.execution() != null) {
            StockExecution execution = s.execution();
            buf.m_130130_(execution.company());
            buf.writeLong(execution.microShares());
            buf.writeLong(execution.price());
            buf.writeLong(execution.amount());
            buf.writeLong(execution.cashAfter());
            buf.m_130068_(execution.direction());
            buf.m_130130_(execution.leverage());
            buf.writeLong(execution.notional());
            buf.writeLong(execution.fee());
        }
    }

    /**
     * Every read below consumes bytes in the order encode wrote them; a check that throws stops
     * decoding at that point.
     */
    public static StockSnapshotS2C decode(FriendlyByteBuf buf) {
        int container = buf.m_130242_();
        long nonce = buf.readLong();
        long request = buf.m_130258_();
        StockStatus status = buf.m_130066_(StockStatus.class);
        StockAction action = buf.m_130066_(StockAction.class);
        boolean opened = buf.readBoolean();
        // Personal cash, market value, cost basis and the times must be non-negative, while cash
        // and realized profit are read unchecked and may be negative.
        long personal = nonnegative(buf.readLong());
        long cash = buf.readLong();
        long value = nonnegative(buf.readLong());
        long cost = nonnegative(buf.readLong());
        long realized = buf.readLong();
        long time = nonnegative(buf.readLong());
        long initialized = nonnegative(buf.readLong());
        long firstQuote = nonnegative(buf.readLong());
        long resume = nonnegative(buf.readLong());
        boolean catchingUp = buf.readBoolean();
        boolean previousClose = buf.readBoolean();
        long revision = nonnegative(buf.readLong());
        boolean trading = buf.readBoolean();
        int selected = company(buf.m_130242_());
        int range = buf.m_130242_();
        // Header fields are checked as a group once the range is read: a negative container or
        // request id, a zero nonce or a range that StockRequestC2S.validRange refuses aborts
        // before any list is read.
        if (container < 0 || nonce == 0L || request < 0L || !StockRequestC2S.validRange(range)) {
            throw new DecoderException("Invalid stock snapshot");
        }
        long sequence = nonnegative(buf.m_130258_());
        StockContentVersion versions = StockContentVersion.read(buf);
        int sessionOpen = buf.m_130242_();
        int sessionClose = buf.m_130242_();
        // The StockSession is built only for its constructor's validation and then discarded; the
        // raw ticks are what the snapshot keeps.
        try {
            new StockSession(sessionOpen, sessionClose);
        } catch (IllegalArgumentException invalid) {
            throw new DecoderException("Invalid stock session", invalid);
        }

        List<StockQuote> quotes = null;
        if (buf.readBoolean()) {
            int quoteCount = count(buf, StockCompany.COUNT);
            quotes = new ArrayList<>(quoteCount);
            // One flag per company id lets a second quote for the same id be rejected, which
            // together with the count limit of StockCompany.COUNT allows at most one quote per
            // company.
            boolean[] seen = new boolean[StockCompany.COUNT];
            for (int i = 0; i < quoteCount; i++) {
                int id = company(buf.m_130242_());
                if (seen[id]) throw new DecoderException("Duplicate stock quote");
                seen[id] = true;
                long price = nonnegative(buf.readLong());
                long previous = nonnegative(buf.readLong());
                long shares = nonnegative(buf.readLong());
                long basis = nonnegative(buf.readLong());
                long marketValue = nonnegative(buf.readLong());
                long margin = nonnegative(buf.readLong());
                StockDirection direction = buf.m_130066_(StockDirection.class);
                int leverage = leverage(buf.m_130242_());
                // A position's margin can never exceed its cost basis. Zero shares must be a flat
                // position: basis 0, margin 0, LONG and leverage 1, so shares 0 with SHORT is
                // rejected. Any positive share count needs both a nonzero basis and a nonzero
                // margin.
                if (margin > basis || shares == 0L && (basis != 0L
                        || margin != 0L || direction != StockDirection.LONG || leverage != 1)
                        || shares > 0L && (basis == 0L || margin == 0L)) {
                    throw new DecoderException("Invalid stock position");
                }
                quotes.add(new StockQuote(id, price, previous, shares, basis, marketValue, margin, direction, leverage));
            }
        }
        List<StockBar> bars = null;
        List<StockBar> lineBars = null;
        List<StockTradingDay> tradingDays = null;
        boolean coarseLineHistory = false;
        if (buf.readBoolean()) {
            int barCount = count(buf, MAX_BARS);
            bars = new ArrayList<>(barCount);
            for (int i = 0; i < barCount; i++) {
                long start = nonnegative(buf.readLong());
                long end = nonnegative(buf.readLong());
                long open = nonnegative(buf.readLong());
                long high = nonnegative(buf.readLong());
                long low = nonnegative(buf.readLong());
                long close = nonnegative(buf.readLong());
                // A candle must end no earlier than it starts, its low must be positive and at or
                // below both open and close, and its high at or above both. For open 100 and close
                // 120, a high of 115 is rejected because it is below 120.
                if (end < start || low > Math.min(open, close)
                        || high < Math.max(open, close) || low <= 0L) {
                    throw new DecoderException("Invalid stock candle");
                }
                bars.add(new StockBar(start, end, open, high, low, close));
            }
            int points = count(buf, MAX_BARS);
            lineBars = new ArrayList<>(points);
            // Starting at -1 lets the first point sit at time 0 while requiring every later point
            // to be strictly later than the one before.
            long previousTime = -1L;
            for (int i = 0; i < points; i++) {
                long at = nonnegative(buf.readLong());
                long price = nonnegative(buf.readLong());
                if (at <= previousTime || price == 0L) {
                    throw new DecoderException("Invalid stock line point");
                }
                lineBars.add(StockBar.point(at, price));
                previousTime = at;
            }
            // At most seven historical trading days are accepted, in strictly increasing day
            // order.
            int days = count(buf, 7);
            tradingDays = new ArrayList<>(days);
            long previousDay = -1L;
            for (int i = 0; i < days; i++) {
                long day = nonnegative(buf.m_130258_());
                int openTick = buf.m_130242_();
                int closeTick = buf.m_130242_();
                if (day <= previousDay) {
                    throw new DecoderException("Unordered stock trading days");
                }
                try {
                    // StockTradingDay's constructor validates the open and close ticks; its
                    // IllegalArgumentException is rewrapped so callers only see DecoderException.
                    tradingDays.add(new StockTradingDay(day, openTick, closeTick));
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid historical stock session", invalid);
                }
                previousDay = day;
            }
            coarseLineHistory = buf.readBoolean();
            // For one-day and seven-day ranges that contain any bars or points, the trading days
            // must be exactly the consecutive days ending today. With today 10 and range 7, first
            // is 4 and days 4 through 10 are required; with today 2, first clamps to 0 and three
            // days are required.
            if ((range == 1 || range == 7) && (!bars.isEmpty() || !lineBars.isEmpty())) {
                // Today is taken from the later of market time and resume time, so a resume time
                // ahead of market time moves the window forward.
                long today = StockClock.calendarDay(Math.max(time, resume));
                long first = Math.max(0L, today - range + 1L);
                if (tradingDays.size() != today - first + 1L) {
                    throw new DecoderException("Missing stock trading days");
                }
                for (int index = 0; index < tradingDays.size(); index++) {
                    if (tradingDays.get(index).day() != first + index) {
                        throw new DecoderException("Mismatched stock trading days");
                    }
                }
                // Both candle bars and line points must start no earlier than the first allowed
                // day and end no later than today.
                for (List<StockBar> section : List.of(bars, lineBars)) {
                    for (StockBar bar : section) {
                        if (StockClock.calendarDay(bar.startTime()) < first
                                || StockClock.calendarDay(bar.endTime()) > today) {
                            throw new DecoderException("Stock observation outside trading days");
                        }
                    }
                }
            }
        }
        List<StockActivity> activities = null;
        if (buf.readBoolean()) {
            int activityCount = count(buf, BrokerAccounts.HISTORY_LIMIT);
            activities = new ArrayList<>(activityCount);
            for (int i = 0; i < activityCount; i++) {
                long at = nonnegative(buf.readLong());
                StockAction kind = buf.m_130066_(StockAction.class);
                int id = buf.readInt();
                // Company -1 is allowed for activities, and a NONE action is not.
                if (id < -1 || id >= StockCompany.COUNT || kind == StockAction.NONE) {
                    throw new DecoderException("Invalid stock activity");
                }
                // Java evaluates constructor arguments left to right, so these inline reads
                // consume the remaining activity fields in the same order encode wrote them;
                // reordering the arguments would misread the stream. Amount and realized profit
                // may be negative.
                activities.add(new StockActivity(at, kind, id,
                        nonnegative(buf.readLong()), nonnegative(buf.readLong()),
                        buf.readLong(), buf.readLong(), buf.m_130066_(StockDirection.class),
                        leverage(buf.m_130242_()), nonnegative(buf.readLong()),
                        nonnegative(buf.readLong())));
            }
        }
        int transferCount = count(buf, BrokerAccounts.TRANSFER_LIMIT);
        List<StockTransfer> transfers = new ArrayList<>(transferCount);
        HashSet<Long> transferIds = new HashSet<>();
        for (int i = 0; i < transferCount; i++) {
            long id = buf.m_130258_();
            long submitted = buf.readLong();
            long due = buf.readLong();
            StockAction kind = buf.m_130066_(StockAction.class);
            long amount = buf.readLong();
            StockStatus transferStatus = buf.m_130066_(StockStatus.class);
            // A transfer needs a positive id not seen earlier in this packet (HashSet.add returns
            // false on a repeat), a non-negative submit time and an amount from 1 to
            // CreditLedger.MAX_BALANCE. It must be a deposit or withdrawal with status NONE,
            // DEBT_RESTRICTED or BALANCE_LIMIT, and a deposit may not be DEBT_RESTRICTED.
            if (id <= 0L || !transferIds.add(id) || submitted < 0L
                    || amount <= 0L || amount > CreditLedger.MAX_BALANCE
                    || (kind != StockAction.DEPOSIT && kind != StockAction.WITHDRAW)
                    || (transferStatus != StockStatus.NONE
                    && transferStatus != StockStatus.DEBT_RESTRICTED
                    && transferStatus != StockStatus.BALANCE_LIMIT)
                    || kind == StockAction.DEPOSIT
                    && transferStatus == StockStatus.DEBT_RESTRICTED) {
                throw new DecoderException("Invalid pending stock transfer");
            }
            // The due time must equal what StockClock.nextTransferTime computes from the submit
            // time. Only ArithmeticException is caught here, so the mismatch exception thrown
            // inside passes straight out.
            try {
                if (due != StockClock.nextTransferTime(submitted)) {
                    throw new DecoderException("Invalid stock transfer due time");
                }
            } catch (ArithmeticException invalid) {
                throw new DecoderException("Invalid stock transfer calendar", invalid);
            }
            transfers.add(new StockTransfer(id, submitted, due, kind, amount, transferStatus));
        }
        // As with activities, argument order is the wire order. Amount and cash after execution
        // may be negative, and a missing flag yields a null execution.
        StockExecution execution = buf.readBoolean() ? new StockExecution(
                company(buf.m_130242_()),
                nonnegative(buf.readLong()), nonnegative(buf.readLong()),
                buf.readLong(), buf.readLong(), buf.m_130066_(StockDirection.class),
                leverage(buf.m_130242_()), nonnegative(buf.readLong()),
                nonnegative(buf.readLong())) : null;
        // The constructor's parameter order differs from the wire order (sequence, versions and
        // session ticks are read early but passed late), so match fields by name when editing.
        return new StockSnapshotS2C(new StockSnapshot(container, nonce, request, status, action,
                opened, personal, cash, value, cost, realized, time, initialized, firstQuote,
                resume, catchingUp, previousClose, revision, trading, selected, range,
                quotes, bars, activities, execution, sequence, versions, sessionOpen, sessionClose,
                lineBars, tradingDays, coarseLineHistory, transfers));
    }

    /**
     * Bounding every count before allocating keeps an oversized or negative count from sizing a
     * list; a count of zero simply yields an empty list.
     */
    private static int count(FriendlyByteBuf buf, int maximum) {
        int count = buf.m_130242_();
        if (count < 0 || count > maximum) throw new DecoderException("Excess stock packet entries");
        return count;
    }

    /**
     * Valid company ids run from 0 to StockCompany.COUNT - 1 and also serve as indexes into the
     * duplicate-quote flags.
     */
    private static int company(int id) {
        if (id < 0 || id >= StockCompany.COUNT) {
            throw new DecoderException("Invalid stock id");
        }
        return id;
    }

    private static long nonnegative(long amount) {
        if (amount < 0L) throw new DecoderException("Negative stock field");
        return amount;
    }

    /**
     * Only leverage values 1, 2 and 3 are accepted.
     */
    private static int leverage(int value) {
        if (value < 1 || value > 3) throw new DecoderException("Invalid stock leverage");
        return value;
    }

    /**
     * enqueueWork defers ClientStockBridge.receive to the client's main thread instead of the
     * network thread, and the packet is marked handled right away without waiting for that work.
     */
    public static void handle(StockSnapshotS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientStockBridge.receive(packet.snapshot));
        context.setPacketHandled(true);
    }
}
