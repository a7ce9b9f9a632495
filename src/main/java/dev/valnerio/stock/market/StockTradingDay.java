/*
 * Holds a trading day and its session ticks, rejecting an out-of-range day and letting
 * StockSession check the ticks.
 */
package dev.valnerio.stock.market;

public record StockTradingDay(long day, int openTick, int closeTick) {
    public StockTradingDay {
        if (day < 0 || day > 384307168202281L)
            throw new IllegalArgumentException("Invalid trading day");
        // Validates the session bounds.
        new StockSession(openTick, closeTick);
    }
}
