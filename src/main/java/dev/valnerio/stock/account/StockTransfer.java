/*
 * One stock account transfer with submission time, due time and status.
 */
package dev.valnerio.stock.account;

public record StockTransfer(
        long id,
        long submittedTime,
        long dueTime,
        StockAction action,
        long amount,
        StockStatus status) {
}
