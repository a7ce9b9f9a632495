/*
 * One company's row in the quotes section: price, previous close and the player's position, as
 * built by StockNetwork.snapshot.
 */
package dev.valnerio.stock.network;

import dev.valnerio.stock.account.StockDirection;

public record StockQuote(
        int id,
        long price,
        long previousClose,
        long microShares,
        long costBasis,
        long marketValue,
        long margin,
        StockDirection direction,
        int leverage
) {
}
