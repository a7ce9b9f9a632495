/*
 * Converts absolute game-tick times into day numbers, tick of day, calendar days and clock
 * minutes, using 24000-tick days, and forwards session questions to the single SESSION schedule.
 */
package dev.valnerio.stock.market;

/** The fixed stock-market schedule, measured in game ticks. */
public final class StockClock {
    public static final long DAY_TICKS = 24_000L;
    public static final StockSession SESSION = new StockSession(0, 12_000);
    static final StockSession LEGACY_SESSION = new StockSession(3_500, 10_000);
    public static final int OPEN_TICK = SESSION.openTick();
    public static final int CLOSE_TICK = SESSION.closeTick();
    public static final int QUOTES_PER_DAY = SESSION.quoteCount();

    private StockClock() {}

    public static long day(long time) {
        return Math.floorDiv(time, DAY_TICKS);
    }

    /** Calendar days roll over at time of day 18000. */
    public static long calendarDay(long time) {
        // A tick of day of 18000 or more counts toward the next calendar day; e.g. time 42000 is
        // day 1 at tick 18000, so it is calendar day 2.
        return day(time) + (timeOfDay(time) >= 18_000 ? 1 : 0);
    }

    public static int timeOfDay(long time) {
        return (int) Math.floorMod(time, DAY_TICKS);
    }

    /** The start of the day following the calendar day containing {@code time}. */
    public static long nextTransferTime(long time) {
        if (time < 0L) throw new IllegalArgumentException("Negative transfer time");
        return Math.multiplyExact(Math.addExact(calendarDay(time), 1L), DAY_TICKS);
    }

    public static boolean isOpen(long time) {
        return SESSION.isOpen(time);
    }

    public static long eventTime(long day, int slot) {
        return SESSION.eventTime(day, slot);
    }

    public static long nextEventAfter(long time) {
        return SESSION.nextEventAfter(time);
    }

    public static int slotAt(long eventTime) {
        return SESSION.slotAt(eventTime);
    }

    public static int minutesOfDay(long time) {
        // Tick 0 reads as 06:00, since 360 minutes are added, and each 1000 ticks is one hour,
        // wrapping at 1440; e.g. tick 18000 gives 1080 + 360 = 1440, which wraps to 0.
        return (int) ((((timeOfDay(time) * 60L) / 1_000L) + 360L) % 1_440L);
    }
}
