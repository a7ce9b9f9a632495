/*
 * Keeps one price series as a rolling candle history at several resolutions: the current day's raw
 * quotes, quarter bars of three quotes each, daily bars, and older days merged into 30-day archive
 * bars. quote feeds each price into the forming quarter and day candles. It closes the quarter
 * every third slot and the day at the session's last slot, and finishDay pushes the finished
 * candles down this chain, folding the oldest days into the archive. view and lineView read the
 * stores for charts. save and load round-trip the state through NBT tags, and validateBefore
 * checks loaded state against the next event time.
 */
package dev.valnerio.stock.market;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;

final class StockHistory {
    private static final int BAR_MINUTES = 15;
    private static final int QUOTES_PER_BAR = 3;
    /**
     * Holds 30 sessions' worth of quarter bars, taking barCount(BAR_MINUTES) as the count per
     * session; older quarters are dropped, not archived.
     */
    private static final int RECENT_LIMIT = 30 * StockClock.SESSION.barCount(BAR_MINUTES);
    /**
     * Daily bars beyond this cap are folded into the archive, not discarded.
     */
    private static final int DAILY_LIMIT = 730;
    /**
     * Past this many archive bars, adjacent pairs are merged, so old data loses resolution instead
     * of being lost.
     */
    private static final int ARCHIVE_LIMIT = 1_024;
    /** A full day's quotes plus the opening point. */
    private static final int RAW_LIMIT = StockClock.SESSION.quoteCount() + 1;

    private final ArrayDeque<StockBar> rawQuotes = new ArrayDeque<>();
    private final ArrayDeque<StockBar> quarters = new ArrayDeque<>();
    private final ArrayDeque<StockBar> days = new ArrayDeque<>();
    private final ArrayDeque<StockBar> archive = new ArrayDeque<>();
    /**
     * Holds the days merged so far toward the next archive bar; archivePendingDays counts them and
     * is 0 exactly when this is null.
     */
    private StockBar archivePending;
    private int archivePendingDays;
    /**
     * Holds the forming candles: quarter is null between a closed quarter and the next quote, and
     * day is null between finishDay and the next open.
     */
    private StockBar quarter;
    private StockBar day;

    void open(long time, long price) {
        // Closing any unfinished day first keeps days in time order before the raw series restarts
        // with the opening point.
        finishDay();
        day = quarter = StockBar.point(time, price);
        rawQuotes.clear();
        recordQuote(time, price);
    }

    void quote(long time, long previous, long price, int slot) {
        quote(time, previous, price, slot, StockClock.SESSION);
    }

    void quote(long time, long previous, long price, int slot, StockSession session) {
        // A new day's first quote opens the day at the previous price and at the quote's own time;
        // the recordQuote below then replaces that raw point because the times match, while the
        // candles keep previous as their open.
        if (day == null || StockClock.day(day.startTime()) != StockClock.day(time)) open(time, previous);
        if (quarter == null) {
            // The quarter starts at the event time of the slot before its group; e.g. slot 5 gives
            // (5 - 1) / 3 * 3 = 3, the slot that closed the prior quarter. The start is clamped so
            // it is never before the day's start.
            long start = session.eventTime(StockClock.day(time),
                    ((slot - 1) / QUOTES_PER_BAR) * QUOTES_PER_BAR);
            quarter = StockBar.point(Math.max(day.startTime(), start), previous);
        }
        // With no raw quotes, such as saved state that had none, the series is first seeded with
        // the day's latest point so the line has a starting price.
        if (rawQuotes.isEmpty()) recordQuote(day.endTime(), day.close());
        recordQuote(time, price);
        quarter = quarter.include(time, price);
        day = day.include(time, price);
        // Slots 3, 6, 9 and so on close the quarter, and the next quote builds a fresh one.
        if (slot % QUOTES_PER_BAR == 0) {
            quarters.addLast(quarter);
            quarter = null;
            while (quarters.size() > RECENT_LIMIT) quarters.removeFirst();
        }
        // The session's final slot closes the day at once, so it does not wait for the next day's
        // first quote.
        if (slot == session.quoteCount()) finishDay();
    }

    /** Appends a raw quote, replacing an existing one at the same time. */
    private void recordQuote(long time, long price) {
        // Replacing a quote that has the same time keeps raw times strictly increasing, which load
        // requires.
        if (!rawQuotes.isEmpty() && rawQuotes.getLast().startTime() == time) {
            rawQuotes.removeLast();
        }
        rawQuotes.addLast(StockBar.point(time, price));
        while (rawQuotes.size() > RAW_LIMIT) rawQuotes.removeFirst();
    }

    private void finishDay() {
        // Does nothing before the first open or right after a day was finished, so a second call
        // adds no empty day.
        if (day == null) return;
        if (quarter != null) {
            quarters.addLast(quarter);
            quarter = null;
            while (quarters.size() > RECENT_LIMIT) quarters.removeFirst();
        }
        days.addLast(day);
        day = null;
        while (days.size() > DAILY_LIMIT) archive(days.removeFirst());
    }

    private void archive(StockBar oldDay) {
        // Each evicted day merges into the pending bar, and merge throws if the days overlap.
        archivePending = archivePending == null ? oldDay : archivePending.merge(oldDay);
        if (++archivePendingDays == 30) {
            archive.addLast(archivePending);
            archivePending = null;
            archivePendingDays = 0;
            // Pairwise compaction: e.g. 1025 bars become 513, which is 512 merged pairs plus the
            // odd last bar kept alone.
            if (archive.size() > ARCHIVE_LIMIT) {
                ArrayDeque<StockBar> compacted = new ArrayDeque<>();
                while (!archive.isEmpty()) {
                    StockBar first = archive.removeFirst();
                    compacted.addLast(archive.isEmpty() ? first : first.merge(archive.removeFirst()));
                }
                archive.addAll(compacted);
            }
        }
    }

    List<StockBar> view(int rangeDays, long now) {
        return view(rangeDays, now, ignored -> StockClock.SESSION);
    }

    List<StockBar> view(int rangeDays, long now, LongFunction<StockSession> sessionAt) {
        long today = StockClock.calendarDay(now);
        // A non-positive range selects everything from day 0; otherwise, e.g., today 10 with range
        // 7 gives first day 4.
        long firstDay = rangeDays <= 0 ? 0L : Math.max(0L, today - rangeDays + 1L);
        List<StockBar> selected = new ArrayList<>();

        // Ranges up to a week use quarter bars: a one-day range returns them as stored, and longer
        // ranges merge them per hour.
        if (rangeDays > 0 && rangeDays <= 7) {
            for (StockBar bar : quarters) {
                if (StockClock.day(bar.startTime()) >= firstDay) selected.add(bar);
            }
            if (quarter != null && StockClock.day(quarter.startTime()) >= firstDay) selected.add(quarter);
            return rangeDays == 1 ? List.copyOf(selected) : hourly(selected, sessionAt);
        }

        // Longer ranges go from oldest to newest (archive, pending, days, forming day) and keep
        // bars whose end is in range, so a 30-day bar that straddles firstDay is included.
        for (StockBar bar : archive) {
            if (StockClock.day(bar.endTime()) >= firstDay) selected.add(bar);
        }
        if (archivePending != null && StockClock.day(archivePending.endTime()) >= firstDay) {
            selected.add(archivePending);
        }
        for (StockBar bar : days) {
            if (StockClock.day(bar.endTime()) >= firstDay) selected.add(bar);
        }
        if (day != null && StockClock.day(day.endTime()) >= firstDay) selected.add(day);

        // Groups hold ceil(size / 400) bars, which keeps about 400 results at most; e.g. 1000 bars
        // give a group of 3 and 334 results.
        return aggregate(selected, Math.max(1, (selected.size() + 399) / 400));
    }

    /**
     * Today's line chart points: quarter candles before the raw quotes are
     * reduced to their open and close endpoints, then followed by the raw quotes.
     */
    LineView lineView(long now) {
        long today = StockClock.calendarDay(now);
        // Raw quotes are used only when the day of their first point equals today's calendar day.
        boolean hasRaw = !rawQuotes.isEmpty()
                && StockClock.day(rawQuotes.getFirst().startTime()) == today;
        // Long.MAX_VALUE lets every quarter of today through when there are no usable raw quotes.
        long rawStart = hasRaw ? rawQuotes.getFirst().startTime() : Long.MAX_VALUE;
        List<StockBar> points = new ArrayList<>();
        boolean coarse = false;
        for (StockBar bar : quarters) {
            // coarse becomes true once any used quarter spans more than one instant, since only
            // its endpoints are plotted.
            coarse |= appendLegacyEndpoints(points, bar, today, rawStart);
        }
        if (quarter != null) coarse |= appendLegacyEndpoints(points, quarter, today, rawStart);
        if (hasRaw) {
            for (StockBar point : rawQuotes) {
                appendPoint(points, point.startTime(), point.close());
            }
        }
        return new LineView(List.copyOf(points), coarse);
    }

    private static boolean appendLegacyEndpoints(List<StockBar> points, StockBar bar, long today, long rawStart) {
        // Only today's bars that start before the raw series are used; the close point is dropped
        // when the bar reaches into the raw series, so the raw data covers that stretch.
        if (StockClock.day(bar.startTime()) != today || bar.startTime() >= rawStart) return false;
        appendPoint(points, bar.startTime(), bar.open());
        if (bar.endTime() < rawStart) appendPoint(points, bar.endTime(), bar.close());
        return bar.endTime() > bar.startTime();
    }

    private static void appendPoint(List<StockBar> points, long time, long price) {
        // Keeps the earlier point when two share a time, e.g. one quarter's close and the next
        // quarter's open at the same tick.
        if (!points.isEmpty() && points.get(points.size() - 1).startTime() == time) return;
        points.add(StockBar.point(time, price));
    }

    record LineView(List<StockBar> bars, boolean coarse) {}

    private static List<StockBar> hourly(List<StockBar> input, LongFunction<StockSession> sessionAt) {
        List<StockBar> result = new ArrayList<>();
        StockBar active = null;
        long activeDay = -1L;
        int activeHour = -1;
        for (StockBar next : input) {
            long nextDay = StockClock.day(next.startTime());
            // Counts 1000-tick hours since the open tick of the session that sessionAt gives,
            // clamped to 0 for bars before the open; e.g. with open tick 0, a bar at tick 2500
            // falls in hour 2.
            int nextHour = Math.max(0,
                    (StockClock.timeOfDay(next.startTime()) - sessionAt.apply(next.startTime()).openTick()) / 1_000);
            // Only adjacent bars merge, so the input must be in time order; a change of day or
            // hour flushes the running bar.
            if (active != null && (activeDay != nextDay || activeHour != nextHour)) {
                result.add(active);
                active = null;
            }
            active = active == null ? next : active.merge(next);
            activeDay = nextDay;
            activeHour = nextHour;
        }
        if (active != null) result.add(active);
        return List.copyOf(result);
    }

    private static List<StockBar> aggregate(List<StockBar> input, int group) {
        List<StockBar> result = new ArrayList<>();
        StockBar active = null;
        int count = 0;
        for (StockBar next : input) {
            if (active != null && count == group) {
                result.add(active);
                active = null;
                count = 0;
            }
            active = active == null ? next : active.merge(next);
            count++;
        }
        if (active != null) result.add(active);
        return List.copyOf(result);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("quarters", saveBars(quarters));
        tag.m_128365_("days", saveBars(days));
        tag.m_128365_("archive", saveBars(archive));
        tag.m_128365_("rawQuotes", saveBars(rawQuotes));
        if (quarter != null) tag.m_128388_("quarter", values(quarter));
        if (day != null) tag.m_128388_("day", values(day));
        if (archivePending != null) tag.m_128388_("archivePending", values(archivePending));
        tag.m_128405_("archivePendingDays", archivePendingDays);
        return tag;
    }

    static StockHistory load(CompoundTag tag) {
        StockHistory history = new StockHistory();
        loadBars(tag, "quarters", RECENT_LIMIT, history.quarters);
        loadBars(tag, "days", DAILY_LIMIT, history.days);
        loadBars(tag, "archive", ARCHIVE_LIMIT, history.archive);
        // rawQuotes is optional in saved data, whereas loadBars throws if any of the other three
        // lists is missing.
        if (tag.m_128441_("rawQuotes")) {
            loadBars(tag, "rawQuotes", RAW_LIMIT, history.rawQuotes);
            // Raw quotes must be single-price points of one day in strictly increasing time order.
            long previous = -1L;
            long rawDay = -1L;
            for (StockBar point : history.rawQuotes) {
                long pointDay = StockClock.day(point.startTime());
                if (point.startTime() != point.endTime()
                        || point.open() != point.close()
                        || point.high() != point.low()
                        || point.startTime() <= previous
                        || (rawDay >= 0L && rawDay != pointDay)) {
                    throw new IllegalArgumentException("Invalid observed quote history");
                }
                previous = point.startTime();
                rawDay = pointDay;
            }
        }
        if (tag.m_128425_("quarter", 12)) history.quarter = bar(tag.m_128467_("quarter"));
        if (tag.m_128425_("day", 12)) history.day = bar(tag.m_128467_("day"));
        if (tag.m_128425_("archivePending", 12)) history.archivePending = bar(tag.m_128467_("archivePending"));
        history.archivePendingDays = tag.m_128451_("archivePendingDays");

        // Pending days must be 1 to 29 with a pending bar, or 0 without one, which matches
        // archive's reset at 30.
        if (history.archivePendingDays < 0 || history.archivePendingDays >= 30
                || ((history.archivePending == null) != (history.archivePendingDays == 0))) {
            throw new IllegalArgumentException("Invalid history archive state");
        }
        return history;
    }

    /** Rejects saved bars ending at or after {@code nextEvent} and inconsistent forming candles. */
    void validateBefore(long nextEvent) {
        for (StockBar point : rawQuotes) requirePast(point, nextEvent);
        for (StockBar bar : quarters) requirePast(bar, nextEvent);
        for (StockBar bar : days) requirePast(bar, nextEvent);
        for (StockBar bar : archive) requirePast(bar, nextEvent);
        // requirePast ignores null, so absent forming candles pass.
        requirePast(archivePending, nextEvent);
        requirePast(quarter, nextEvent);
        requirePast(day, nextEvent);
        // The forming quarter lies inside the forming day and shares its latest quote, so their
        // ends must match.
        if (quarter != null && (day == null
                || quarter.startTime() < day.startTime()
                || quarter.endTime() != day.endTime())) {
            throw new IllegalArgumentException("Inconsistent forming candle");
        }
        if (quarter != null && !quarters.isEmpty()
                && quarters.getLast().endTime() > quarter.startTime()) {
            throw new IllegalArgumentException("Overlapping forming candle");
        }
        if (day != null && !days.isEmpty()
                && days.getLast().endTime() > day.startTime()) {
            throw new IllegalArgumentException("Overlapping daily candle");
        }
        // Raw quotes must lie within the latest daily candle and end at its close.
        if (!rawQuotes.isEmpty()) {
            // Raw quotes belong to the forming day, or to the last finished day once the session
            // has closed.
            StockBar latestDay = day != null ? day : days.peekLast();
            StockBar last = rawQuotes.getLast();
            if (latestDay == null
                    || rawQuotes.getFirst().startTime() < latestDay.startTime()
                    || last.endTime() != latestDay.endTime()
                    || last.close() != latestDay.close()) {
                throw new IllegalArgumentException("Observed quotes disagree with their daily candle");
            }
        }
    }

    private static void requirePast(StockBar bar, long nextEvent) {
        if (bar != null && bar.endTime() >= nextEvent) {
            throw new IllegalArgumentException("Saved history contains unprocessed future quotes");
        }
    }

    private static long[] values(StockBar bar) {
        return new long[] {bar.startTime(), bar.endTime(), bar.open(), bar.high(), bar.low(), bar.close()};
    }

    private static StockBar bar(long[] values) {
        // The six values are in constructor order (start, end, open, high, low, close), and the
        // constructor then validates them.
        if (values.length != 6) throw new IllegalArgumentException("Invalid saved candle length");
        return new StockBar(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    private static ListTag saveBars(ArrayDeque<StockBar> bars) {
        ListTag list = new ListTag();
        for (StockBar bar : bars) list.add(new LongArrayTag(values(bar)));
        return list;
    }

    private static void loadBars(CompoundTag tag, String key, int maximum, ArrayDeque<StockBar> result) {
        // An empty list is accepted whatever its element type.
        if (!(tag.m_128423_(key) instanceof ListTag list) || !(list.isEmpty() || list.m_7264_() == 12)) {
            throw new IllegalArgumentException("Missing or malformed saved history");
        }
        if (list.size() > maximum) throw new IllegalArgumentException("Excessive saved history");
        long previous = -1L;
        for (int i = 0; i < list.size(); i++) {
            StockBar bar = bar(list.m_177991_(i));
            // Each bar may start where the previous one ended but not before it, so touching bars
            // load and overlapping ones throw.
            if (bar.startTime() < previous) throw new IllegalArgumentException("Unordered saved history");
            result.addLast(bar);
            previous = bar.endTime();
        }
    }
}
