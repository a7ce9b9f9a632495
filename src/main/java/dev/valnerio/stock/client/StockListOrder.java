/*
 * Keeps a stable display order for quote rows. capture sorts the whole quote list under the
 * current field and direction and stores each quote's position in a rank table indexed by quote
 * id. apply later sorts any filtered subset by those stored ranks without comparing again, so rows
 * keep their order until the next capture. The table is sized by StockCompany.COUNT, and a quote
 * that was never captured keeps rank zero.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockCompany;
import dev.valnerio.stock.network.StockQuote;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;

/**
 * Orders displayed rows. Change is compared by cross-multiplying prices and previous closes as integers; equal
 * primaries fall back to ticker order.
 */
final class StockListOrder {
    enum Field { CODE, PRICE, CHANGE }

    private Field field = Field.CODE;
    private boolean ascending = true;
    private final int[] ranks = new int[StockCompany.COUNT];

    Field field() { return field; }

    boolean ascending() { return ascending; }

    void select(Field selected) {
        // Choosing the current field again keeps its direction. A new field starts ascending only
        // for CODE and descending for PRICE and CHANGE.
        if (field == selected) return;
        field = selected;
        ascending = selected == Field.CODE;
    }

    void reverse() { ascending = !ascending; }

    /**
     * Records each quote's rank under the current order.
     */
    void capture(List<StockQuote> quotes, boolean hasPreviousClose) {
        List<StockQuote> ordered = quotes.stream()
                .sorted((left, right) -> compare(left, right, hasPreviousClose)).toList();
        // Ids index the rank array directly, so each id must be below StockCompany.COUNT.
        for (int i = 0; i < ordered.size(); i++) ranks[ordered.get(i).id()] = i;
    }

    /** Sorts the rows by their captured ranks. */
    List<StockQuote> apply(List<StockQuote> filtered) {
        return filtered.stream().sorted(Comparator.comparingInt(quote -> ranks[quote.id()])).toList();
    }

    private int compare(StockQuote left, StockQuote right, boolean hasPreviousClose) {
        // Ticker order is computed first because every tie, and every CODE comparison, falls back
        // to it.
        int byCode = StockCompany.byId(left.id()).ticker()
                .compareTo(StockCompany.byId(right.id()).ticker());
        if (field == Field.CODE) return ascending ? byCode : -byCode;

        int primary;
        if (field == Field.PRICE) {
            primary = Long.compare(left.price(), right.price());
        } else {
            // Rows without a previous close sort last in either direction.
            boolean leftMissing = !hasPreviousClose || left.previousClose() <= 0;
            boolean rightMissing = !hasPreviousClose || right.previousClose() <= 0;
            if (leftMissing != rightMissing) return leftMissing ? 1 : -1;
            // Two missing rows order by ticker ascending, whatever the direction.
            if (leftMissing) return byCode;
            // Compares price/previousClose ratios without division. Both closes are positive here,
            // so left.p × right.pc versus right.p × left.pc gives the same sign. Example: 110/100
            // against 120/110 gives 12100 versus 12000, so left is greater. BigInteger keeps the
            // products from overflowing long.
            primary = BigInteger.valueOf(left.price()).multiply(BigInteger.valueOf(right.previousClose()))
                    .compareTo(BigInteger.valueOf(right.price()).multiply(BigInteger.valueOf(left.previousClose())));
        }
        // Ties fall back to ticker ascending, not reversed with the direction.
        if (primary == 0) return byCode;
        return ascending ? primary : -primary;
    }
}
