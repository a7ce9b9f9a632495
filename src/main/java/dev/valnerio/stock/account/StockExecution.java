/*
 * Figures of one executed trade, including cash afterwards.
 */
package dev.valnerio.stock.account;

public record StockExecution(int company, long microShares, long price, long amount,
        long cashAfter, StockDirection direction, int leverage, long notional, long fee) {
}
