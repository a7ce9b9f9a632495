/*
 * Defines the catalog sort options. Each option pairs translation keys for its label and tooltip
 * with an ascending comparator over catalog entries. comparator reverses that order when asked and
 * breaks ties by item id.
 */
package dev.valnerio.client.screen;

import dev.valnerio.network.packet.CatalogSnapshotS2C;

import java.util.Comparator;

enum CatalogSort {
    ADDED("screen.valnerio.sort.added", "tooltip.valnerio.sort.added",
            Comparator.comparingLong(CatalogSnapshotS2C.EntryView::addedOrder)),
    PRICE("screen.valnerio.sort.price", "tooltip.valnerio.sort.price",
            Comparator.comparingLong(CatalogSnapshotS2C.EntryView::buyPrice)),
    TRADES("screen.valnerio.sort.trades", "tooltip.valnerio.sort.trades",
            Comparator.comparingLong(CatalogSnapshotS2C.EntryView::tradeCount));

    private final String labelKey;
    private final String tooltipKey;
    private final Comparator<CatalogSnapshotS2C.EntryView> ascendingComparator;

    CatalogSort(
            String labelKey,
            String tooltipKey,
            Comparator<CatalogSnapshotS2C.EntryView> ascendingComparator) {
        this.labelKey = labelKey;
        this.tooltipKey = tooltipKey;
        this.ascendingComparator = ascendingComparator;
    }

    String labelKey() {
        return labelKey;
    }

    /**
     * Tooltip key gains an ascending or descending suffix, e.g.
     * tooltip.valnerio.sort.price.ascending.
     */
    String tooltipKey(boolean ascending) {
        return tooltipKey + (ascending ? ".ascending" : ".descending");
    }

    static CatalogSort fromConfig(String value) {
        try {
            // valueOf needs the exact constant name, such as "PRICE". Unknown, differently cased
            // or null config values fall back to ADDED.
            return valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return ADDED;
        }
    }

    Comparator<CatalogSnapshotS2C.EntryView> comparator(boolean ascending) {
        Comparator<CatalogSnapshotS2C.EntryView> primary =
                ascending ? ascendingComparator : ascendingComparator.reversed();
        // The tie-break is added after the reversal, so entries with equal keys stay in ascending
        // item id order in both directions.
        return primary.thenComparing(CatalogSnapshotS2C.EntryView::itemId);
    }
}
