/*
 * One timestamped stock account event with its amounts and fee.
 */
package dev.valnerio.stock.account;

public record StockActivity(long time, StockAction action, int company, long microShares, long price,
        long amount, long realizedProfit, StockDirection direction, int leverage, long notional, long fee) {
}
