/*
 * Position side; selects opposite rounding in StockPositionMath.
 */
package dev.valnerio.stock.account;

public enum StockDirection {
    LONG, SHORT
}
