/*
 * Keeps the price chart's per-view state between frames and recomputes it only when its inputs
 * change. prepare rebuilds the time Axis when the selected company, range, calendar day or session
 * list changes. It also keeps a remembered price band (low/high) that widens from the bars and a
 * reference price and is reset only when the view changes. project and grid cache their results
 * against the identity of the current axis and their own arguments, so they need prepare to have
 * set axis first. Axis maps bars and times to fractional slot positions: one- and seven-day ranges
 * count fixed tick buckets across the listed trading sessions, and other ranges count calendar
 * days.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockTradingDay;

import java.util.ArrayList;
import java.util.List;

final class StockChartViewport {
    /**
     * Sentinel starting values for the view key; NaN low/high mean no price band has been measured
     * yet.
     */
    private int company = -1;
    private int range = -1;
    private long day = Long.MIN_VALUE;
    private double low = Double.NaN;
    private double high = Double.NaN;
    private Axis axis;
    /**
     * These memo keys are compared with ==, so a new list with equal contents still counts as a
     * change and forces recomputation.
     */
    private List<StockBar> measuredBars;
    private List<StockBar> projectedSource;
    private long measuredReference;
    private Axis projectedAxis;
    private int projectedMaximum;
    private boolean projectedPoints;
    private List<PlotBar> projected = List.of();
    private Axis gridAxis;
    private int gridWidth;
    private StockTimeGrid grid;
    final StockChart.RenderCache renderCache = new StockChart.RenderCache();

    Axis prepare(int selected, int rangeDays, long marketTime, List<StockBar> bars, long reference,
            List<StockTradingDay> tradingDays) {
        long viewDay = StockClock.calendarDay(marketTime);
        boolean changedView = selected != company || rangeDays != range || day != viewDay;
        // The axis is rebuilt when the view changes or when the session list differs by equals;
        // the price band is cleared only on a view change, so a session update keeps it.
        if (changedView || !axis.tradingDays().equals(tradingDays)) {
            company = selected;
            range = rangeDays;
            day = viewDay;
            if (changedView) {
                low = high = Double.NaN;
            }
            // Clearing this makes the identity check below fail, so the bars are measured against
            // the new axis even when the same list is passed.
            measuredBars = null;
            // With a positive range the window ends on the view day, e.g. viewDay 100 and
            // rangeDays 7 give days 94..100, clamped at day 0; otherwise it starts at the first
            // bar's day, or the view day when there are no bars.
            long first = rangeDays > 0 ? Math.max(0, viewDay - rangeDays + 1)
                    : bars.isEmpty() ? viewDay : StockClock.day(bars.get(0).startTime());
            // Math.max keeps lastDay from falling below firstDay when the first bar lies after the
            // view day.
            axis = new Axis(first, Math.max(first, viewDay), rangeDays, tradingDays);
        }
        if (bars == measuredBars && reference == measuredReference) {
            return axis;
        }
        measuredBars = bars;
        measuredReference = reference;
        if (bars.isEmpty()) {
            return axis;
        }
        double observedLow = bars.stream().mapToLong(StockBar::low).min().orElseThrow();
        double observedHigh = bars.stream().mapToLong(StockBar::high).max().orElseThrow();
        // A reference of zero or below is ignored; a positive one is kept inside the band.
        if (reference > 0) {
            observedLow = Math.min(observedLow, reference);
            observedHigh = Math.max(observedHigh, reference);
        }
        if (Double.isNaN(low)) {
            // Padding is the largest of 1, 18% of the observed span and 2% of the high, e.g.
            // 90..110 gives max(1, 3.6, 2.2) = 3.6, so the band is 86.4..113.6 with the low
            // floored at 0.
            double padding = Math.max(1, Math.max((observedHigh - observedLow) * 0.18, observedHigh * 0.02));
            low = Math.max(0, observedLow - padding);
            high = observedHigh + padding;
        } else {
            // The band only grows: an edge moves out by 18% of the current span once prices come
            // within 4% of it, e.g. band 86.4..113.6 (span 27.2) with a new high of 113 exceeds
            // 112.512, so high becomes 117.896.
            double span = high - low;
            if (observedLow < low + span * 0.04) {
                low = Math.max(0, Math.min(low, observedLow - span * 0.18));
            }
            if (observedHigh > high - span * 0.04) {
                high = Math.max(high, observedHigh + span * 0.18);
            }
        }
        return axis;
    }

    List<PlotBar> project(List<StockBar> source, int maximum, boolean rawPoints) {
        if (source != projectedSource || axis != projectedAxis || maximum != projectedMaximum
                || rawPoints != projectedPoints) {
            // Results are cached until the source list, axis, maximum or point mode changes, and
            // are kept as an unmodifiable copy.
            projected = List.copyOf(axis.project(source, maximum, rawPoints));
            projectedSource = source;
            projectedAxis = axis;
            projectedMaximum = maximum;
            projectedPoints = rawPoints;
        }
        return projected;
    }

    double low() {
        return low;
    }

    double high() {
        return high;
    }

    StockTimeGrid grid(int width) {
        // Rebuilt only when prepare has replaced the axis or the width changes.
        if (gridAxis != axis || gridWidth != width) {
            grid = StockTimeGrid.of(axis, width);
            gridAxis = axis;
            gridWidth = width;
        }
        return grid;
    }

    record Axis(long firstDay, long lastDay, int rangeDays, List<StockTradingDay> tradingDays) {
        Axis {
            // Taking a copy lets the equals check in prepare compare against the session list as
            // it was when the axis was built.
            tradingDays = List.copyOf(tradingDays);
        }

        private boolean intraday() {
            // Only the 1- and 7-day ranges use session-time buckets; 250 ticks for one day and
            // 1,000 for seven.
            return rangeDays == 1 || rangeDays == 7;
        }

        private int bucketTicks() {
            return rangeDays == 1 ? 250 : 1_000;
        }

        double slots() {
            // For example, two sessions of 6,000 ticks on a 7-day range give 12 slots; a 30-day
            // calendar range gives 30.
            return intraday()
                    ? tradingDays.stream().mapToLong(day -> day.closeTick() - day.openTick()).sum()
                            / (double) bucketTicks()
                    : lastDay - firstDay + 1.0;
        }

        double center(StockBar bar) {
            long first = StockClock.day(bar.startTime());
            if (intraday()) {
                StockTradingDay session = session(first);
                // The offset is clamped into the session and snapped to its bucket, with the last
                // bucket cut at the close. For example, a 2,600-tick session with 250-tick buckets
                // and an offset of 2,560 gives a bucket of 2,500..2,600 and a midpoint of 2,550,
                // which is then offset by earlier sessions.
                int elapsed = Math.max(0, Math.min(session.closeTick() - session.openTick() - 1,
                        StockClock.timeOfDay(bar.startTime()) - session.openTick()));
                int start = elapsed / bucketTicks() * bucketTicks();
                int end = Math.min(start + bucketTicks(), session.closeTick() - session.openTick());
                return (elapsedBefore(first) + (start + end) / 2.0) / bucketTicks();
            }
            long last = StockClock.day(bar.endTime());
            // A bar covering only firstDay centers at 0.5; a bar covering days 2..3 of the range
            // centers at 3.0.
            return first - firstDay + (last - first + 1.0) / 2.0;
        }

        double x(StockBar bar, double left, double width) {
            return left + width * center(bar) / slots();
        }

        double point(long time) {
            long day = StockClock.day(time);
            StockTradingDay session = session(day);
            // Unlike center, the exact time is used without bucket snapping, and the close tick
            // itself is allowed.
            int elapsed = Math.max(0, Math.min(session.closeTick() - session.openTick(),
                    StockClock.timeOfDay(time) - session.openTick()));
            return (elapsedBefore(day) + elapsed) / (double) bucketTicks();
        }

        private StockTradingDay session(long day) {
            // An intraday bar or time whose day has no listed session raises
            // IllegalArgumentException.
            return tradingDays.stream().filter(candidate -> candidate.day() == day).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Missing trading session for chart observation"));
        }

        private long elapsedBefore(long day) {
            // Sums the lengths of every listed session on an earlier day, whatever the list order,
            // giving the tick offset at which that day starts on the axis.
            return tradingDays.stream().filter(candidate -> candidate.day() < day)
                    .mapToLong(candidate -> candidate.closeTick() - candidate.openTick()).sum();
        }

        double dayBoundary(long value, double left, double width) {
            return left + width * ((intraday() ? elapsedBefore(value) / (double) bucketTicks() : value - firstDay))
                    / slots();
        }

        List<PlotBar> project(List<StockBar> source, int maximum, boolean rawPoints) {
            List<PlotBar> result = new ArrayList<>();
            if (intraday()) {
                for (StockBar bar : source) {
                    result.add(new PlotBar(bar, rawPoints ? point(bar.endTime()) : center(bar)));
                }
                return result;
            }
            // Multi-day ranges merge bars into groups so at most roughly `maximum` are drawn.
            double groupSize = Math.max(1, Math.ceil(slots() / maximum));
            StockBar active = null;
            long activeGroup = -1;
            for (StockBar next : source) {
                // Consecutive bars in the same group are merged; a group that reappears after
                // another one starts a new PlotBar.
                long group = (long) Math.floor(center(next) / groupSize);
                if (active != null && group != activeGroup) {
                    // The group is drawn at its middle slot, capped at half a slot before the
                    // right edge so the last partial group stays on the chart.
                    result.add(new PlotBar(active, Math.min(slots() - 0.5, (activeGroup + 0.5) * groupSize)));
                    active = null;
                }
                active = active == null ? next : active.merge(next);
                activeGroup = group;
            }
            if (active != null) {
                result.add(new PlotBar(active, Math.min(slots() - 0.5, (activeGroup + 0.5) * groupSize)));
            }
            return result;
        }

        long startTime() {
            // Intraday ranges start at the first day's own session open, while longer ranges use
            // the default StockClock.SESSION open.
            return firstDay * StockClock.DAY_TICKS
                    + (intraday() ? session(firstDay).openTick() : StockClock.SESSION.openTick());
        }

        long endTime() {
            return lastDay * StockClock.DAY_TICKS
                    + (intraday() ? session(lastDay).closeTick() : StockClock.SESSION.closeTick());
        }
    }

    record PlotBar(StockBar bar, double center) {
    }

    static double candleWidth(double leftGap, double rightGap) {
        // Uses 62% of the narrower gap to a neighbour, capped at 8 and never negative, e.g. gaps
        // 10 and 20 give 6.2.
        return Math.max(0, Math.min(8, Math.min(leftGap, rightGap) * 0.62));
    }
}
