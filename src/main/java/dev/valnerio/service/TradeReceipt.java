/*
 * Immutable outcome of a trade request: its id, kind, status, item lines, total, and the account
 * balance and revisions. The canonical constructor copies the lines and enforces the totals. The
 * single-item constructor and failure() both go through it. itemId and unitPrice give real answers
 * only for single-line receipts.
 */
package dev.valnerio.service;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.pricing.market.SaleQuote;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record TradeReceipt(long requestId, TradeKind kind,
        TradeStatus status, List<TradeReceipt.Line> items, long total, long balance,
        long accountRevision, long catalogRevision) {
    public static final ResourceLocation NO_ITEM =
            new ResourceLocation("minecraft", "air");

    public TradeReceipt {
        items = List.copyOf(items);
        // Rejects more than SaleQuote.MAX_LINES lines, a negative total, or a total that differs
        // from the sum of the line totals. Example: lines of 30 and 12 require a total of 42.
        // Math::addExact throws ArithmeticException on overflow instead of wrapping.
        if (items.size() > SaleQuote.MAX_LINES || total < 0L
                || items.stream().map(Line::total)
                        .reduce(0L, Math::addExact) != total) {
            throw new IllegalArgumentException("Invalid receipt total");
        }
        // Fails on item count overflow.
        items.stream().map(Line::count).reduce(0, Math::addExact);
    }

    /**
     * A count of 0 or less yields no lines, so the total must then be 0 or the canonical
     * constructor throws.
     */
    public TradeReceipt(long requestId, TradeKind kind, TradeStatus status,
            ResourceLocation itemId, int count, long unitPrice, long total,
            long balance, long accountRevision, long catalogRevision) {
        this(requestId, kind, status,
                count > 0 ? List.of(new Line(itemId, count, total))
                        : List.of(), total, balance, accountRevision,
                catalogRevision);
    }

    public ResourceLocation itemId() {
        // Multi-line and empty receipts report NO_ITEM.
        return items.size() == 1 ? items.get(0).itemId() : NO_ITEM;
    }

    public int count() {
        return items.stream().mapToInt(Line::count).sum();
    }

    public long unitPrice() {
        return items.size() == 1 ? items.get(0).unitPrice() : 0L;
    }

    public record Line(ResourceLocation itemId, int count, long total) {
        /**
         * Requires a non-null item, a positive count and a non-negative total, so unitPrice never
         * divides by zero.
         */
        public Line {
            if (itemId == null || count <= 0 || total < 0L) {
                throw new IllegalArgumentException("Invalid trade line");
            }
        }

        /**
         * Integer division truncates: 10 items for 25 report 2.
         */
        public long unitPrice() {
            return total / count;
        }
    }

    /**
     * Built with count 0, so the receipt has no lines and a zero total.
     */
    public static TradeReceipt failure(long requestId, TradeKind kind,
            TradeStatus status, long catalogRevision,
            CreditLedger.AccountView account) {
        return new TradeReceipt(requestId, kind, status, NO_ITEM, 0, 0L,
                0L, account.balance(), account.revision(), catalogRevision);
    }
}
