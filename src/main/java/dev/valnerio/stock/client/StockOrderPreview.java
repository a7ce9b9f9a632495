/*
 * Computes the amounts an order would produce before it is sent, or throws
 * IllegalArgumentException with a user-facing reason. Opening actions size the new shares, check
 * that direction and leverage match any held position, and reject orders whose combined position
 * would liquidate. Closing actions size the shares to sell and take their amounts from
 * StockPositionMath.closeSettlement. Share quantities are in micro-shares.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockAmounts;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockPositionMath;
import dev.valnerio.stock.network.StockQuote;

/** Immutable preview of an order's amounts. */
public record StockOrderPreview(
        long microShares, long notional, long margin, long total, long profit, long fee) {

    public static StockOrderPreview of(
            StockAction action, long input, StockQuote quote,
            StockDirection direction, int leverage) {
        if (action == null || (!action.isOpening() && !action.isClosing())
                || quote.price() <= 0 || (action != StockAction.CLOSE_ALL && input <= 0)) {
            throw new IllegalArgumentException("Positive trade amount and price required");
        }
        boolean opening = action.isOpening();
        if (direction == null) {
            throw new IllegalArgumentException("Direction required");
        }
        // Runs for closing actions too, even though closing uses the quote's own direction and
        // leverage.
        StockPositionMath.validLeverage(leverage);
        if (opening) {
            if (quote.microShares() > 0 && (quote.direction() != direction
                    || quote.leverage() != leverage)) {
                throw new IllegalArgumentException("Close the position before changing direction or leverage");
            }
            // OPEN_POSITION treats input as a budget and converts it to shares. Other opening
            // actions treat input as a share count.
            long share = action == StockAction.OPEN_POSITION
                    ? StockPositionMath.sharesForOpeningBudget(direction, input,
                            quote.price(), leverage) : input;
            long notional = StockPositionMath.openingNotional(direction, share, quote.price());
            long margin = StockPositionMath.requiredMargin(notional, leverage);
            if (share <= 0 || notional <= 0 || margin <= 0) {
                throw new IllegalArgumentException("Order is below one cent");
            }
            // Tests the position as it would stand after this order. addExact throws
            // ArithmeticException on overflow instead of wrapping.
            if (StockPositionMath.shouldLiquidate(direction, leverage,
                    Math.addExact(quote.microShares(), share),
                    Math.addExact(quote.costBasis(), notional),
                    Math.addExact(quote.margin(), margin), quote.price())) {
                throw new IllegalArgumentException("Position meets the liquidation threshold");
            }
            long fee = StockPositionMath.transactionFee(notional);
            // Total is the cash paid, negated. Profit is the fee, negated, since opening realizes
            // no gain.
            return new StockOrderPreview(share, notional, margin,
                    -StockPositionMath.openingPayment(notional, leverage), -fee, fee);
        }
        // For CLOSE_POSITION, input is a value that must not exceed the holding's current
        // notional.
        if (action == StockAction.CLOSE_POSITION && input > StockPositionMath.currentNotional(
                quote.direction(), quote.microShares(), quote.price())) {
            throw new IllegalArgumentException("Amount exceeds holding value");
        }
        long share = switch (action) {
            case CLOSE_POSITION -> StockAmounts.sharesForBudget(input, quote.price());
            // CLOSE_ALL ignores input, which is why the first check allows it to be zero.
            case CLOSE_ALL -> quote.microShares();
            default -> input;
        };
        if (share <= 0 || share > quote.microShares()) {
            throw new IllegalArgumentException("Invalid share quantity");
        }
        var result = StockPositionMath.closeSettlement(quote.direction(), quote.microShares(),
                quote.costBasis(), quote.margin(), share, quote.price());
        return new StockOrderPreview(share, result.notional(), result.releasedMargin(),
                result.cashDelta(), result.profit(), result.fee());
    }
}
