/*
 * Holds one completed item trade as an immutable record and validates it on construction, so an
 * existing TradeHistoryEntry always satisfies the journal's rules. The shorter constructor builds
 * a single-stack entry with batchItems null. The canonical constructor also accepts a list of Item
 * lines for a multi-stack sell. Each Item validates itself, and the canonical constructor then
 * checks that the lines add up to the entry's count and total.
 */
package dev.valnerio.history;

import dev.valnerio.ledger.WalletId;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.TradeKind;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A completed item trade record. */
public record TradeHistoryEntry(
        UUID id,
        long recordedAtMillis,
        long worldTime,
        UUID actor,
        TradeKind kind,
        Source source,
        String itemId,
        String itemNbt,
        int count,
        long unitPrice,
        long total,
        WalletId wallet,
        long balanceAfter,
        List<Item> batchItems) {

    /**
     * AUTOMATIC is accepted only together with kind SELL.
     */
    public enum Source { MANUAL, AUTOMATIC }

    public TradeHistoryEntry(
            UUID id, long recordedAtMillis, long worldTime, UUID actor, TradeKind kind,
            Source source, String itemId, String itemNbt, int count, long unitPrice,
            long total, WalletId wallet, long balanceAfter) {
        this(id, recordedAtMillis, worldTime, actor, kind, source, itemId, itemNbt,
                count, unitPrice, total, wallet, balanceAfter, null);
    }

    /** One ordered item inside a multi-stack sell batch. */
    public record Item(String itemId, String itemNbt, int count, long total) {
        /**
         * Ids must be lowercase namespace:path text, NBT must be non-empty, count must be positive
         * and the subtotal zero or more.
         */
        public Item {
            if (itemId == null || !itemId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || itemNbt == null || itemNbt.isEmpty() || count <= 0 || total < 0L) {
                throw new IllegalArgumentException("Invalid batch history item");
            }
        }
    }

    /**
     * Null reference fields raise NullPointerException, and every other rule violation raises
     * IllegalArgumentException.
     */
    public TradeHistoryEntry {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(itemNbt, "itemNbt");
        Objects.requireNonNull(wallet, "wallet");
        // A personal wallet must belong to the actor. total must be positive, but unitPrice may be
        // zero: a single trade of 5 items for 3 stores 3 / 5 = 0.
        if (recordedAtMillis < 0L || worldTime < 0L || count <= 0
                || unitPrice < 0L || total <= 0L
                || balanceAfter < 0L
                || (kind != TradeKind.BUY && kind != TradeKind.SELL)
                // Single-stack trades store total / count as the unit price;
                // batches store 0 and keep the per-item subtotals below.
                || (batchItems == null && unitPrice != total / count)
                || (batchItems != null && unitPrice != 0L)
                || !itemId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || itemNbt.isEmpty()
                || (wallet.scope() == WalletId.Scope.PERSONAL
                && !wallet.id().equals(actor))
                || (source == Source.AUTOMATIC && kind != TradeKind.SELL)) {
            throw new IllegalArgumentException("Invalid completed item trade");
        }
        if (batchItems != null) {
            // Copying makes the list immutable and rejects null elements, so the sums checked
            // below cannot change afterwards.
            batchItems = List.copyOf(batchItems);
            // A batch needs between two and SaleQuote.MAX_LINES lines, and the line counts and
            // subtotals must add up to the entry's count and total. For example, lines of 64 and
            // 32 require count 96. addExact throws on overflow instead of wrapping, so an
            // overflowing sum is rejected too.
            if (kind != TradeKind.SELL || batchItems.size() < 2 || batchItems.size() > SaleQuote.MAX_LINES
                    || batchItems.stream().mapToInt(Item::count).sum() != count
                    || batchItems.stream().map(Item::total).reduce(0L, Math::addExact) != total) {
                throw new IllegalArgumentException("Invalid batch history totals");
            }
        }
    }

    /**
     * Batch entries are recognised only by a non-null list; the single-stack constructor passes
     * null.
     */
    public boolean batch() {
        return batchItems != null;
    }
}
