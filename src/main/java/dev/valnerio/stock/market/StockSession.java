/*
 * Defines a daily trading window in world ticks, split into five-minute quote slots. eventTime
 * maps a slot to its tick and slotAt maps a tick back, and nextEventAfter and eventOrdinal build
 * on both.
 */
package dev.valnerio.stock.market;

public record StockSession(int openTick, int closeTick) {
    public static final int QUOTE_MINUTES = 5;

    public StockSession {
        // The window must fit in one day, and its length times 60 must divide by 5000: 1000 ticks
        // give 12 slots.
        if (openTick < 0 || closeTick >= StockClock.DAY_TICKS || openTick >= closeTick
                || (closeTick - openTick) * 60L % (QUOTE_MINUTES * 1000L) != 0)
            throw new IllegalArgumentException(
                "Session must contain whole five-minute intervals within one world day");
    }

    public int durationTicks() { return closeTick - openTick; }
    public int quoteCount() { return durationTicks() * 60 / (QUOTE_MINUTES * 1000); }

    public int barCount(int intervalMinutes) {
        if (intervalMinutes < QUOTE_MINUTES || intervalMinutes % QUOTE_MINUTES != 0)
            throw new IllegalArgumentException(
                "Candle interval must contain whole quote intervals");
        // Rounds up so a partial last candle counts: 1000 ticks in 25-minute candles is 2.4, so 3
        // bars.
        return (int) ((durationTicks() * 60L + intervalMinutes * 1000L - 1)
                / (intervalMinutes * 1000L));
    }

    public boolean isOpen(long gameTime) {
        int tick = StockClock.timeOfDay(gameTime);
        return tick >= openTick && tick < closeTick;
    }

    public long eventTime(long day, int slot) {
        if (slot < 0 || slot > quoteCount() || day < 0
                || day > 384307168202281L)
            throw new IllegalArgumentException("Invalid stock clock coordinate");
        // Offsets round up: slot 1 of 12 over 1000 ticks lands 84 ticks after open, and slot
        // quoteCount lands on closeTick.
        return day * StockClock.DAY_TICKS + openTick
            + ((long) slot * durationTicks() + quoteCount() - 1) / quoteCount();
    }

    public int slotAt(long gameTime) {
        // Floors, and each slot spans 5000/60 ≈ 83.3 ticks, so slotAt at eventTime(day, n) gives
        // n: 84 ticks give 1, and 83 give 0.
        return (int) Math.floorDiv((long) (StockClock.timeOfDay(gameTime) - openTick)
            * quoteCount(), durationTicks());
    }

    public long nextEventAfter(long gameTime) {
        long day = StockClock.day(gameTime);
        int tick = StockClock.timeOfDay(gameTime);
        if (tick < openTick) return eventTime(day, 0);
        if (tick >= closeTick) return eventTime(day + 1, 0);
        return eventTime(day, slotAt(gameTime) + 1);
    }

    long eventOrdinal(long gameTime) {
        // Numbers slots 0 to quoteCount consecutively, giving quoteCount + 1 per day.
        return StockClock.day(gameTime) * (quoteCount() + 1L) + slotAt(gameTime);
    }
}
