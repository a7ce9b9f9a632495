/*
 * Kinds of stock account actions; isTrade covers opening and closing variants plus LIQUIDATE, so
 * NONE, OPEN, DEPOSIT and WITHDRAW are not trades.
 */
package dev.valnerio.stock.account;

public enum StockAction {
    NONE, OPEN, DEPOSIT, WITHDRAW, OPEN_POSITION, OPEN_SHARES, CLOSE_POSITION, CLOSE_SHARES, CLOSE_ALL, LIQUIDATE;

    public boolean isOpening() {
        return this == OPEN_POSITION || this == OPEN_SHARES;
    }

    public boolean isClosing() {
        return this == CLOSE_POSITION || this == CLOSE_SHARES || this == CLOSE_ALL;
    }

    public boolean isTrade() {
        return isOpening() || isClosing() || this == LIQUIDATE;
    }
}
