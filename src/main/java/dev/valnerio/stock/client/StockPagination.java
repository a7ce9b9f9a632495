/*
 * Normalizes a pagination request: page size is at least 1, the total is never negative, and the
 * offset is aligned down to a page start and clamped to the last page.
 */
package dev.valnerio.stock.client;

/** Keeps page offsets inside the result range, aligned to whole pages. */
record StockPagination(int total, int pageSize, int offset) {
    static StockPagination of(int total, int pageSize, int requestedOffset) {
        int size = Math.max(1, pageSize);
        int items = Math.max(0, total);
        // Start of the last page. Example: 25 items with 10 per page gives 20. With no items it is
        // 0.
        int last = items == 0 ? 0 : (items - 1) / size * size;
        // Example: a request of 27 becomes 20, and 13 becomes 10.
        int start = Math.max(0, Math.min(last, requestedOffset / size * size));
        return new StockPagination(items, size, start);
    }

    int pages() { return Math.max(1, (total + pageSize - 1) / pageSize); }

    int page() { return offset / pageSize + 1; }

    int end() { return Math.min(total, offset + pageSize); }

    int previousOffset() { return Math.max(0, offset - pageSize); }

    /**
     * Stays put on the last page instead of moving past the end.
     */
    int nextOffset() { return offset + pageSize < total ? offset + pageSize : offset; }
}
