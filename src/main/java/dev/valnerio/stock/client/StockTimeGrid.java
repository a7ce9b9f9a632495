/*
 * Picks evenly spaced time-axis ticks for a chart viewport. of takes a starting step from the
 * range length (2 hours for a one-day range) and skips steps whose estimated tick count is too
 * high. It then builds real ticks with ticks and coarsens via Step.next while they exceed a
 * width-based limit or sit under 30 pixels apart. spacing turns the chosen unit and count into
 * display text.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * An evenly-spaced time grid for the axis: which moments to mark, as how far
 * into the selected range (0..1), at the finest spacing that keeps the axis
 * from crowding. Built from hour, day and month boundaries, not the raw range.
 */
record StockTimeGrid(Unit unit, long step, List<Tick> ticks) {
    enum Unit {
        HOURS, DAYS, MONTHS, YEARS
    }

    record Tick(long time, double position) {
    }

    /**
     * Copies the ticks into an unmodifiable list; List.copyOf also rejects null elements.
     */
    StockTimeGrid {
        ticks = List.copyOf(ticks);
    }

    static StockTimeGrid of(StockChartViewport.Axis axis, int plotWidth) {
        long days = axis.lastDay() - axis.firstDay() + 1;
        Step step = axis.rangeDays() == 1 ? new Step(Unit.HOURS, 2) : defaultStep(days);
        // One tick per 42 pixels, held to 2..7: a 300-pixel plot allows 7 and a 60-pixel plot
        // allows 2.
        int maximum = Math.max(2, Math.min(7, plotWidth / 42));
        double units = step.unit == Unit.HOURS
                ? (axis.endTime() - axis.startTime()) / 1000.0
                : days;
        // Coarsens before any ticks are built, using range length over step length: for 45 days a
        // 15-day step estimates 45 / 15 = 3 ticks, within maximum + 1, so it is kept.
        while (units / step.length() > maximum + 1) {
            step = step.next();
        }
        List<Tick> ticks = ticks(axis, step);
        // Boundary alignment can make the estimate wrong, so the real ticks must also pass the
        // count and gap checks.
        while (ticks.size() > maximum || crowded(ticks, plotWidth)) {
            step = step.next();
            ticks = ticks(axis, step);
        }
        return new StockTimeGrid(step.unit, step.count, ticks);
    }

    private static Step defaultStep(long days) {
        if (days <= 7) return new Step(Unit.DAYS, 1);
        if (days <= 30) return new Step(Unit.DAYS, 5);
        if (days <= 90) return new Step(Unit.DAYS, 15);
        if (days <= 180) return new Step(Unit.MONTHS, 1);
        return new Step(Unit.MONTHS, 2);
    }

    private static boolean crowded(List<Tick> ticks, int plotWidth) {
        for (int index = 1; index < ticks.size(); index++) {
            if ((ticks.get(index).position - ticks.get(index - 1).position) * plotWidth < 30) return true;
        }
        return false;
    }

    private static List<Tick> ticks(StockChartViewport.Axis axis, Step step) {
        List<Tick> ticks = new ArrayList<>();
        if (step.unit == Unit.HOURS) {
            long hour = StockClock.minutesOfDay(axis.startTime()) / 60;
            // Next step multiple strictly after the start hour: hour 7 with a 2-hour step gives (7
            // / 2 + 1) * 2 = 8.
            long start = (hour / step.count + 1) * step.count;
            // Day time 0 is 06:00, one hour is 1000 ticks.
            long first = axis.firstDay() * StockClock.DAY_TICKS + (start - 6) * 1000L;
            for (long time = first; time < axis.endTime(); time += step.count * 1000L) {
                add(ticks, time, axis.point(time) / axis.slots());
            }
        } else if (step.unit == Unit.DAYS) {
            // First step multiple strictly after firstDay: firstDay 12 with a 5-day step starts at
            // 15.
            long firstDay = (axis.firstDay() / step.count + 1) * step.count;
            for (long day = firstDay; day <= axis.lastDay(); day += step.count) {
                add(ticks, day * StockClock.DAY_TICKS, axis.dayBoundary(day, 0, 1));
            }
        } else {
            long months = step.unit == Unit.YEARS ? step.count * 12L : step.count;
            // Same alignment on month indexes, with years counted as 12-month steps; each tick
            // sits on a month's first day.
            long month = (StockCalendar.monthIndex(axis.firstDay()) / months + 1) * months;
            long day = StockCalendar.monthStartDay(month);
            while (day <= axis.lastDay()) {
                add(ticks, day * StockClock.DAY_TICKS, axis.dayBoundary(day, 0, 1));
                month += months;
                day = StockCalendar.monthStartDay(month);
            }
        }
        return ticks;
    }

    private static void add(List<Tick> ticks, long time, double position) {
        // Keeps strictly interior positions only, so no tick falls on either end of the axis.
        if (position > 0 && position < 1) ticks.add(new Tick(time, position));
    }

    Component spacing() {
        // The key is stock.ui.grid. plus the lower-case unit, for example stock.ui.grid.days, with
        // the step count as its argument.
        return Component.m_237110_("stock.ui.grid." + unit.name().toLowerCase(Locale.ROOT), step);
    }

    private record Step(Unit unit, long count) {
        /**
         * Rough days per step, or hours for HOURS; a month counts as 365 / 12 ≈ 30.4 days.
         */
        double length() {
            double amount = count;
            return switch (unit) {
                case HOURS, DAYS -> amount;
                case MONTHS -> amount * (365.0 / 12);
                case YEARS -> amount * 365;
            };
        }

        /**
         * Fixed ladder: hours 2, 3, 4, 6, 12, then days 1, 2, 5, 10, 15, then months 1, 2, 3, 6,
         * then years 1, 2, 5, 10, 20, 50 and so on.
         */
        Step next() {
            return switch (unit) {
                case HOURS -> count < 3 ? new Step(unit, 3)
                        : count < 4 ? new Step(unit, 4)
                        : count < 6 ? new Step(unit, 6)
                        : count < 12 ? new Step(unit, 12) : new Step(Unit.DAYS, 1);
                case DAYS -> count < 2 ? new Step(unit, 2)
                        : count < 5 ? new Step(unit, 5)
                        : count < 10 ? new Step(unit, 10)
                        : count < 15 ? new Step(unit, 15) : new Step(Unit.MONTHS, 1);
                case MONTHS -> count < 2 ? new Step(unit, 2)
                        : count < 3 ? new Step(unit, 3)
                        : count < 6 ? new Step(unit, 6) : new Step(Unit.YEARS, 1);
                case YEARS -> {
                    // Largest power of ten not above count: 20 years gives magnitude 10 and 20 /
                    // 10 = 2, so the next step is 50.
                    long magnitude = 1;
                    while (count / magnitude >= 10) magnitude *= 10;
                    yield count / magnitude < 2 ? new Step(unit, 2 * magnitude)
                            : count / magnitude < 5 ? new Step(unit, 5 * magnitude)
                            : new Step(unit, 10 * magnitude);
                }
            };
        }
    }
}
