/*
 * Turns a time grid into positioned axis labels. layout centres a formatted label on each tick,
 * then adds a start label flush left and an end label flush right. add places each label only if
 * it fits the plot and neither repeats nor crowds an earlier one, so tick labels win over the end
 * labels. The result is sorted left to right.
 */
package dev.valnerio.stock.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;

/**
 * Lays out axis labels at the grid ticks and at both ends of the range,
 * dropping any that would overlap or repeat. Hours read as clock times, days
 * as dates, months as month names, and ranges that cross a year add the year.
 */
final class StockTimeLabels {
    private StockTimeLabels() {
    }

    record Label(long time, Component text, int x, int width) {
    }

    static List<Label> layout(StockChartViewport.Axis axis, StockTimeGrid grid, int plotWidth,
                              ToIntFunction<Component> width) {
        // The year joins day and month labels only when the start and end fall in different
        // calendar years.
        boolean withYear = StockCalendar.parts(axis.startTime()).year()
                != StockCalendar.parts(axis.endTime()).year();
        List<Label> labels = new ArrayList<>();
        for (StockTimeGrid.Tick tick : grid.ticks()) {
            Component text = format(tick.time(), grid.unit(), withYear);
            int labelWidth = width.applyAsInt(text);
            // Centres the label on its tick: position 0.5 on a 200-pixel plot with a 40-pixel
            // label gives x = 80.
            int x = (int) Math.round(tick.position() * plotWidth) - labelWidth / 2;
            add(labels, tick.time(), text, x, labelWidth, plotWidth);
        }
        Component start = format(axis.startTime(), grid.unit(), withYear);
        add(labels, axis.startTime(), start, 0, width.applyAsInt(start), plotWidth);
        Component end = format(axis.endTime(), grid.unit(), withYear);
        int endWidth = width.applyAsInt(end);
        add(labels, axis.endTime(), end, plotWidth - endWidth, endWidth, plotWidth);
        labels.sort(Comparator.comparingInt(Label::x));
        return List.copyOf(labels);
    }

    private static void add(List<Label> labels, long time, Component text, int x, int width, int plotWidth) {
        // Labels wider than the plot are dropped; the others are pushed inside 0..plotWidth -
        // width.
        if (width > plotWidth) return;
        int clamped = Math.max(0, Math.min(plotWidth - width, x));
        for (Label label : labels) {
            if (label.text().equals(text)) return;
            // Rejects any overlap that leaves less than an 8-pixel gap: an earlier label at x 100
            // with width 40 blocks a new 30-wide label at 145, since 145 < 148 and 183 > 100.
            if (clamped < label.x() + label.width() + 8
                    && clamped + width + 8 > label.x()) {
                return;
            }
        }
        labels.add(new Label(time, text, clamped, width));
    }

    static Component format(long time, StockTimeGrid.Unit unit, boolean withYear) {
        StockCalendar.Parts parts = StockCalendar.parts(time);
        Component month = Component.m_237115_("stock.ui.month." + parts.month());
        return switch (unit) {
            // Hours ignore withYear and show only the clock time.
            case HOURS -> Component.m_237113_(StockScreen.clock(time));
            case DAYS -> withYear
                    ? Component.m_237110_("stock.ui.axis.day_year", parts.year(), month, parts.day())
                    : Component.m_237110_("stock.ui.axis.day", month, parts.day());
            case MONTHS -> withYear
                    ? Component.m_237110_("stock.ui.axis.month_year", parts.year(), month)
                    : month;
            case YEARS -> Component.m_237110_("stock.ui.axis.year", parts.year());
        };
    }
}
