/*
 * Picks a chart's change figures: the last bar's close against a baseline, which is the previous
 * close for today when available and otherwise the first bar's open, plus a label key naming that
 * baseline. An empty list gives zeros.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockBar;

import java.util.List;

record StockChartChange(long price, long reference, String label) {
    static StockChartChange of(List<StockBar> bars, boolean today, boolean previousCloseAvailable,
                               long previousClose) {
        if (bars.isEmpty()) {
            return new StockChartChange(0, 0, "change.first");
        }
        long first = bars.get(0).open();
        long last = bars.get(bars.size() - 1).close();
        return new StockChartChange(last, today && previousCloseAvailable ? previousClose : first,
                !today ? "change.range" : previousCloseAvailable ? "change.previous" : "change.first");
    }

    int color() {
        return color(price, reference);
    }

    /**
     * A baseline of zero or below gives the neutral colour rather than a direction.
     */
    static int color(long price, long reference) {
        return reference <= 0 ? StockPalette.NEUTRAL : StockPalette.direction(Long.compare(price, reference));
    }
}
