/*
 * Holds an immutable price candle over a tick span. The constructor keeps the start non-negative,
 * the end not before the start, the low positive, and the open and close within low and high. A
 * point candle grows forward one quote at a time through include, and merge joins it to a later
 * candle, keeping the earlier open and the later close.
 */
package dev.valnerio.stock.market;

/** An observed price candle; a single quote when start and end times coincide. */
public record StockBar(
        long startTime,
        long endTime,
        long open,
        long high,
        long low,
        long close
) {
    public StockBar {
        if (startTime < 0L || endTime < startTime
                || low <= 0L || high < low
                || open < low || open > high
                || close < low || close > high) {
            throw new IllegalArgumentException("Invalid observed stock candle");
        }
    }

    public static StockBar point(long time, long price) {
        return new StockBar(time, time, price, price, price, price);
    }

    public StockBar include(long time, long price) {
        if (time < endTime) throw new IllegalArgumentException("Quotes cannot travel backwards");
        return new StockBar(startTime, time, open, Math.max(high, price), Math.min(low, price), price);
    }

    public StockBar merge(StockBar next) {
        // A next candle that starts exactly at this candle's end is allowed, so back-to-back
        // candles can be merged.
        if (next.startTime < endTime) throw new IllegalArgumentException("Overlapping candle aggregation");
        return new StockBar(startTime, next.endTime, open, Math.max(high, next.high), Math.min(low, next.low), next.close);
    }
}
