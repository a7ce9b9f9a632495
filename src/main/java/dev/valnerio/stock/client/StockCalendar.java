package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockClock;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Calendar arithmetic for the market's 365-day year with fixed month lengths.
 *
 * <p>The stable month index and the printed month number are kept separate,
 * so month 12 rolls directly into month 1 of the next year. Callers derive
 * history axes from {@link #monthIndex(long)} and then reuse
 * {@link #monthStartDay(long)} / {@link #parts(long)} for labels. The
 * translated date is followed by an optional 24-hour time. Negative times
 * are clamped to 0.
 */
final class StockCalendar {
    /**
     * Cumulative days at each zero-based month start within a year.
     */
    private static final int[] MONTH_STARTS = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private StockCalendar() {}

    /**
     * @param day non-negative absolute day
     * @return stable year and month number (year 3, month 11 is 47)
     */
    static long monthIndex(long day) {
        // Day 0 is the first day of year 0; the shown year in parts adds 1.
        long year = day / 365L;
        int within = (int) (day % 365L);
        int month = 0;
        // Linear scan for the last month start not after the day; the bound of 11 keeps month + 1
        // inside the table.
        while (month < 11 && within >= MONTH_STARTS[month + 1]) {
            month++;
        }
        return year * 12 + month;
    }

    static long monthStartDay(long month) {
        // Inverse of monthIndex. Example: month 47 is year 3, index 11, so 3 * 365 + 334 = 1429.
        return month / 12 * 365L + MONTH_STARTS[(int) (month % 12)];
    }

    static Parts parts(long time) {
        long day = StockClock.calendarDay(Math.max(0L, time));
        long year = day / 365L + 1;
        long month = monthIndex(day);
        // Zero-based offset within the month plus 1 gives the printed day, 1 to 31.
        int dayOfMonth = (int) (day - monthStartDay(month)) + 1;
        int minutes = StockClock.minutesOfDay(Math.max(0L, time));
        return new Parts(year, (int) (month % 12) + 1, dayOfMonth, minutes / 60, minutes % 60);
    }

    static String format(long time, boolean clock) {
        Parts parts = parts(time);
        // Keep the complete date translatable and locale-ordered.
        Component month = Component.m_237115_("stock.ui.month." + parts.month());
        String date = Component.m_237110_("stock.ui.date",
                Long.toString(parts.year()), month, parts.day()).getString();
        return clock ? date + String.format(Locale.ROOT, " %02d:%02d", parts.hour(), parts.minute()) : date;
    }

    record Parts(long year, int month, int day, int hour, int minute) {
    }
}
