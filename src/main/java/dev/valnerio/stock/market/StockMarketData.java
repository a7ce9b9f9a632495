/*
 * Keeps a simulated stock market for every company in a server level and advances it from the
 * game's day time. advance() replays each clock event between the last processed time and the new
 * time, with a cap per call. At slot 0 of a day it opens the day; at later slots it steps each
 * price process and records the bar in that company's history. The query methods read the shared
 * clock fields, such as highWaterTime, nextEvent and expandedHoursFromDay, through sessionAt and
 * nextEventAfter. A save that fails validation on load is kept as a tag, written back as it was,
 * and makes every query return empty or zero.
 */
package dev.valnerio.stock.market;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.random.RandomGenerator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class StockMarketData extends SavedData {
    private static final String DATA_NAME = "valnerio_stock_market";
    /**
     * Caps how many clock events one advance call processes; any events left over are handled by
     * later calls, and isCaughtUp stays false until then.
     */
    private static final int MAX_EVENTS_PER_ADVANCE = 64;

    private final RandomGenerator random;
    private final StockProcess[] processes = new StockProcess[StockCompany.COUNT];
    private final StockHistory[] histories = new StockHistory[StockCompany.COUNT];
    private final long[] previousClose = new long[StockCompany.COUNT];
    private long initializedTime;
    private long currentTime;
    /**
     * The latest day time ever processed. currentTime may move back below it, but events are only
     * replayed forward from here.
     */
    private long highWaterTime;
    /**
     * Time of the next event not yet applied. Every event before it has been applied to all
     * companies.
     */
    private long nextEvent;
    /**
     * Starts at 1 and rises by exactly one per processed event; restore checks it against the
     * count of clock events between the first event and nextEvent.
     */
    private long revision;
    /**
     * First day number that uses StockClock.SESSION; earlier days use LEGACY_SESSION. initialize
     * never sets it, so a fresh market keeps 0 and uses SESSION for every day.
     */
    private long expandedHoursFromDay;
    private boolean initialized;
    /**
     * Non-null only when load rejected the save. It turns isHealthy false and blocks advancing.
     */
    private CompoundTag invalidSave;

    public StockMarketData() {
        this(new SecureRandom());
    }

    StockMarketData(final RandomGenerator random) {
        this.random = random;
    }

    public static StockMarketData get(final ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                StockMarketData::load, StockMarketData::new, DATA_NAME);
    }

    private void initialize(final long now) {
        final int[] order = new int[StockCompany.COUNT];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Shuffle so profiles are assigned to random companies
        for (int i = order.length - 1; i > 0; i--) {
            // Fisher–Yates shuffle: each index swaps with a random index at or below it.
            final int j = random.nextInt(i + 1);
            final int temporary = order[i];
            order[i] = order[j];
            order[j] = temporary;
        }
        for (int i = 0; i < order.length; i++) {
            // The first 15 shuffled slots get HIGH, the next 7 LOW, the next 5 DECLINE and the
            // rest GROWTH. restore requires exactly 15/7/5/3, so the roster must have 30
            // companies.
            final StockProcess.Profile profile = i < 15 ? StockProcess.Profile.HIGH
                    : i < 22 ? StockProcess.Profile.LOW
                    : i < 27 ? StockProcess.Profile.DECLINE : StockProcess.Profile.GROWTH;
            final int company = order[i];
            processes[company] = StockProcess.create(profile, random);
            histories[company] = new StockHistory();
            previousClose[company] = processes[company].quote();
            // A market created outside opening hours gets no open bar here; firstQuoteTime then
            // reports the next event.
            if (StockClock.isOpen(now)) {
                histories[company].open(now, previousClose[company]);
            }
        }
        highWaterTime = now;
        currentTime = now;
        initializedTime = now;
        nextEvent = StockClock.nextEventAfter(now);
        initialized = true;
        revision = 1;
        m_77762_();
    }

    public void advance(final long dayTime) {
        advance(dayTime, time -> {});
    }

    public void advance(final long dayTime, final LongConsumer afterQuote) {
        // Rejects negative times and times above a fixed bound.
        if (!isHealthy() || dayTime < 0 || dayTime > 9223372036854727807L) {
            return;
        }
        if (!initialized) {
            initialize(dayTime);
            // The creation time counts as a quote, so the callback fires once even though no event
            // was processed.
            afterQuote.accept(dayTime);
            return;
        }

        currentTime = dayTime;
        // If the clock moved back, only currentTime is updated; no events are processed until the
        // time reaches highWaterTime again.
        if (dayTime < highWaterTime) {
            return;
        }
        highWaterTime = dayTime;
        int count = 0;
        // count++ is post-increment, so at most 64 iterations run. For example, 100 pending events
        // take two calls.
        while (nextEvent <= dayTime && count++ < MAX_EVENTS_PER_ADVANCE) {
            final StockSession session = sessionAt(nextEvent);
            final int slot = session.slotAt(nextEvent);
            // Day index counted from the market's creation day, passed to the processes as their
            // age in days.
            final long marketDay = StockClock.day(nextEvent) - StockClock.day(initializedTime);
            for (int company = 0; company < StockCompany.COUNT; company++) {
                final StockProcess process = processes[company];
                // Slot 0 is the day's opening. It resets the process and records its quote as the
                // previous close before any step of that day.
                if (slot == 0) {
                    process.startDay();
                    previousClose[company] = process.quote();
                    histories[company].open(nextEvent, previousClose[company]);
                } else {
                    final long previous = process.quote();
                    process.step(marketDay, slot, random, session);
                    histories[company].quote(nextEvent, previous, process.quote(),
                            slot, session);
                }
            }
            // Throws instead of wrapping if the revision overflows.
            revision = Math.incrementExact(revision);
            afterQuote.accept(nextEvent);
            nextEvent = nextEventAfter(nextEvent);
            m_77762_();
        }
    }

    public boolean isHealthy() {
        return invalidSave == null;
    }

    public boolean isCaughtUp() {
        // True only when no pending event is due at or before currentTime and the clock is not
        // behind highWaterTime.
        return initialized && isHealthy() && currentTime >= highWaterTime
                && nextEvent > currentTime;
    }

    public boolean isOpen() {
        return isCaughtUp() && sessionAt(currentTime).isOpen(currentTime);
    }

    public long currentTime() {
        return currentTime;
    }

    public long initializedTime() {
        return initializedTime;
    }

    public long firstQuoteTime() {
        // Matches initialize, which only opens histories when the creation time falls inside the
        // session.
        return sessionAt(initializedTime).isOpen(initializedTime)
                ? initializedTime : nextEventAfter(initializedTime);
    }

    public StockSession displaySession() {
        if (!initialized || !isHealthy()) {
            return StockClock.SESSION;
        }
        // Uses the later of current and high-water time, so the view does not roll back after the
        // clock is rewound. The history methods below do the same.
        final long time = Math.max(currentTime, highWaterTime);
        final StockSession active = sessionAt(time);
        // Outside hours, it shows the session of the next event, which may be the expanded one
        // after the switchover day.
        return active.isOpen(time) ? active : sessionAt(nextEventAfter(time));
    }

    public long resumeTime() {
        return highWaterTime;
    }

    public boolean hasPreviousClose() {
        if (!initialized || !isHealthy()) {
            return false;
        }
        // When the next event opens a day, the last quoted day is the one before it. For example,
        // if the first quote is on day 2 and nextEvent is day 3 slot 0, quotedDay is 2 and the
        // result is false. At day 3 slot 4 it is 3 and the result is true.
        final long quotedDay = StockClock.day(nextEvent)
                - (sessionAt(nextEvent).slotAt(nextEvent) == 0 ? 1 : 0);
        return quotedDay > StockClock.day(firstQuoteTime());
    }

    public long quoteRevision() {
        return revision;
    }

    public long quote(final int company) {
        StockCompany.byId(company);
        return initialized && isHealthy() ? processes[company].quote() : 0;
    }

    public long previousClose(final int company) {
        StockCompany.byId(company);
        return initialized && isHealthy() ? previousClose[company] : 0;
    }

    public List<StockBar> history(final int company, final int rangeDays) {
        StockCompany.byId(company);
        if (rangeDays < 0) {
            throw new IllegalArgumentException("Invalid chart range");
        }
        return initialized && isHealthy()
                ? histories[company].view(rangeDays, Math.max(currentTime, highWaterTime), this::sessionAt)
                : List.of();
    }

    public List<StockBar> lineHistory(final int company) {
        StockCompany.byId(company);
        return initialized && isHealthy()
                ? histories[company].lineView(Math.max(currentTime, highWaterTime)).bars()
                : List.of();
    }

    public boolean coarseLineHistory(final int company) {
        StockCompany.byId(company);
        return initialized && isHealthy()
                && histories[company].lineView(Math.max(currentTime, highWaterTime)).coarse();
    }

    public List<StockTradingDay> tradingDays(final int rangeDays) {
        if (rangeDays < 0) {
            throw new IllegalArgumentException("Invalid chart range");
        }
        // Ranges larger than seven days give no trading days, like a zero range.
        if (!initialized || !isHealthy() || rangeDays == 0 || rangeDays > 7) {
            return List.of();
        }
        final long today = StockClock.calendarDay(Math.max(currentTime, highWaterTime));
        // Clamped at day 0. For example, today 10 with range 3 yields days 8, 9 and 10.
        final long first = Math.max(0, today - rangeDays + 1L);
        final List<StockTradingDay> result = new ArrayList<>();
        for (long day = first; day <= today; day++) {
            // The session is chosen from each day's first tick, so days before the switchover
            // report legacy hours.
            final StockSession session = sessionAt(day * StockClock.DAY_TICKS);
            result.add(new StockTradingDay(
                    day, session.openTick(), session.closeTick()));
        }
        return List.copyOf(result);
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        if (invalidSave != null) {
            // A rejected save is written out again as it was loaded, so the stored data is kept
            // instead of being replaced by an empty market.
            return invalidSave.m_6426_();
        }
        tag.m_128405_("schema", 2);
        tag.m_128379_("initialized", initialized);
        if (!initialized) {
            return tag;
        }
        tag.m_128356_("initializedTime", initializedTime);
        tag.m_128356_("currentTime", currentTime);
        tag.m_128356_("highWaterTime", highWaterTime);
        tag.m_128356_("nextEvent", nextEvent);
        tag.m_128356_("revision", revision);
        // Schema 2 stores the switchover day; schema 1 saves lack it, and restore derives it.
        tag.m_128356_("expandedHoursFromDay", expandedHoursFromDay);
        final ListTag companies = new ListTag();
        for (int id = 0; id < StockCompany.COUNT; id++) {
            final CompoundTag company = new CompoundTag();
            company.m_128359_("ticker", StockCompany.byId(id).ticker());
            company.m_128365_("process", processes[id].save());
            company.m_128365_("history", histories[id].save());
            company.m_128356_("previousClose", previousClose[id]);
            companies.add(company);
        }
        tag.m_128365_("companies", companies);
        return tag;
    }

    public static StockMarketData load(final CompoundTag tag) {
        final StockMarketData data = new StockMarketData();
        try {
            data.restore(tag);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // The market stays unhealthy. Fields may be partly restored, but every reader checks
            // isHealthy first.
            data.invalidSave = tag.m_6426_();
        }
        return data;
    }

    private void restore(final CompoundTag tag) {
        final int schema = tag.m_128451_("schema");
        if ((schema != 1 && schema != 2)
                || !tag.m_128425_("initialized", 1)) {
            throw new IllegalArgumentException("Unsupported market save");
        }
        if (!tag.m_128471_("initialized")) {
            return;
        }
        initializedTime = requiredLong(tag, "initializedTime");
        currentTime = requiredLong(tag, "currentTime");
        highWaterTime = requiredLong(tag, "highWaterTime");
        nextEvent = requiredLong(tag, "nextEvent");
        revision = requiredLong(tag, "revision");
        // For a schema 1 save, every day up to the high-water day stays on legacy hours, and the
        // expanded session begins the following day.
        expandedHoursFromDay = schema == 1
                ? StockClock.day(highWaterTime) + 1L
                : requiredLong(tag, "expandedHoursFromDay");
        // Checks the clock fields against each other: current ≤ high-water, creation ≤ high-water,
        // and nextEvent lies after creation and no later than the event following high-water.
        if (initializedTime < 0 || currentTime < 0 || highWaterTime < initializedTime
                || currentTime > highWaterTime
                || highWaterTime > 9223372036854727807L
                || nextEvent <= initializedTime
                || expandedHoursFromDay < 0
                || expandedHoursFromDay > StockClock.day(highWaterTime) + 1L
                || (expandedHoursFromDay != 0
                    && expandedHoursFromDay <= StockClock.day(initializedTime))
                || nextEvent > (schema == 1
                    ? StockClock.LEGACY_SESSION.nextEventAfter(highWaterTime)
                    : nextEventAfter(highWaterTime))
                || revision < 1) {
            throw new IllegalArgumentException("Invalid saved market clock");
        }
        // Schema 1 event times are checked against the legacy grid because nextEvent was computed
        // under it.
        final StockSession savedSession = schema == 1
                ? StockClock.LEGACY_SESSION : sessionAt(nextEvent);
        final int slot = savedSession.slotAt(nextEvent);
        if (slot < 0 || slot > savedSession.quoteCount()
                || savedSession.eventTime(StockClock.day(nextEvent), slot) != nextEvent) {
            throw new IllegalArgumentException("Saved quote is off the game-clock grid");
        }
        final long firstEvent = schema == 1
                ? StockClock.LEGACY_SESSION.nextEventAfter(initializedTime)
                : nextEventAfter(initializedTime);
        // Revision must equal 1 plus the events between the first event and nextEvent. For
        // example, ordinals 10 and 13 require revision 4.
        final long expectedRevision = schema == 1
                ? 1 + StockClock.LEGACY_SESSION.eventOrdinal(nextEvent)
                        - StockClock.LEGACY_SESSION.eventOrdinal(firstEvent)
                : 1 + eventOrdinal(nextEvent) - eventOrdinal(firstEvent);
        if (revision != expectedRevision) {
            throw new IllegalArgumentException("Saved quote revision disagrees with clock");
        }

        final ListTag companies = tag.m_128437_("companies", 10);
        if (companies.size() != StockCompany.COUNT) {
            throw new IllegalArgumentException("Incomplete company roster");
        }
        final int[] counts = new int[4];
        for (int id = 0; id < StockCompany.COUNT; id++) {
            final CompoundTag company = companies.m_128728_(id);
            if (!StockCompany.byId(id).ticker()
                    .equals(company.m_128461_("ticker"))) {
                throw new IllegalArgumentException("Company identity mismatch");
            }
            processes[id] = StockProcess.load(company.m_128469_("process"));
            counts[processes[id].profile.ordinal()]++;
            histories[id] = StockHistory.load(company.m_128469_("history"));
            // Each history is validated against nextEvent.
            histories[id].validateBefore(nextEvent);
            previousClose[id] = company.m_128454_("previousClose");
            if (previousClose[id] <= 0) {
                throw new IllegalArgumentException("Invalid previous close");
            }
        }
        // Indexed by profile ordinal; this must match the split made by initialize.
        if (counts[0] != 15
                || counts[1] != 7
                || counts[2] != 5
                || counts[3] != 3) {
            throw new IllegalArgumentException("Invalid market allocation");
        }
        initialized = true;
        if (schema == 1) {
            // Moves a legacy nextEvent that falls on or after the switchover day onto slot 0 of
            // that day in the new session.
            if (StockClock.day(nextEvent) >= expandedHoursFromDay) {
                nextEvent = StockClock.SESSION.eventTime(expandedHoursFromDay, 0);
            }
            m_77762_();
        }
    }

    private static long requiredLong(final CompoundTag tag, final String key) {
        if (!tag.m_128425_(key, 4)) {
            throw new IllegalArgumentException("Missing saved market clock");
        }
        return tag.m_128454_(key);
    }

    private StockSession sessionAt(final long time) {
        // Days before expandedHoursFromDay use legacy hours; with it at 0 every day uses SESSION.
        return StockClock.day(time) < expandedHoursFromDay
                ? StockClock.LEGACY_SESSION : StockClock.SESSION;
    }

    private long nextEventAfter(final long time) {
        final StockSession session = sessionAt(time);
        final long next = session.nextEventAfter(time);
        // When the legacy grid's next event crosses into the switchover day, it is replaced by the
        // new session's opening. For example, with switchover day 5, a legacy event on day 5
        // becomes SESSION.eventTime(5, 0).
        return session == StockClock.LEGACY_SESSION
                && StockClock.day(next) >= expandedHoursFromDay
                ? StockClock.SESSION.eventTime(expandedHoursFromDay, 0) : next;
    }

    private long eventOrdinal(final long time) {
        final long day = StockClock.day(time);
        final long oldDays = Math.min(day, expandedHoursFromDay);
        // Each day holds quoteCount+1 events (an open plus the quotes). For example, with
        // switchover day 3, a time on day 5 gives 3·(legacy count+1) + 2·(QUOTES_PER_DAY+1) + its
        // slot.
        return oldDays * (StockClock.LEGACY_SESSION.quoteCount() + 1L)
                + (day - oldDays) * (StockClock.QUOTES_PER_DAY + 1L)
                + sessionAt(time).slotAt(time);
    }
}
