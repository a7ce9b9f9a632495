/*
 * Computes the centered funds panel, its scrollable content viewport and its button and notice
 * areas from the screen size, the pending item count and whether a notice is shown. It then turns
 * content offsets into on-screen rows under the clamped scroll position and works out the scroll
 * needed to bring a row into view.
 */
package dev.valnerio.stock.client;

record StockFundsLayout(StockLayout.Rect panel, StockLayout.Rect viewport, StockLayout.Rect close,
        StockLayout.Rect submit, int contentHeight, int scroll, int pendingRows, int noticeHeight) {
    static final int PENDING_TOP = 206;
    static final int ROW_HEIGHT = 36;

    static StockFundsLayout of(int width, int height, int count, int requestedScroll, int closeWidth,
            boolean hasNotice) {
        // At most three pending rows are laid out; with no items the content is 180 high,
        // otherwise for example two items give 206 + 2 × 36 = 278.
        int rows = Math.min(3, count);
        int contentHeight = count == 0 ? 180 : PENDING_TOP + rows * ROW_HEIGHT;
        int noticeHeight = hasNotice ? 24 : 0;
        // The panel is capped at 380 wide and 12 pixels short of each screen edge.
        int w = Math.min(380, width - 24);
        int h = Math.min(contentHeight + 80 + noticeHeight, height - 24);
        StockLayout.Rect panel = new StockLayout.Rect((width - w) / 2, (height - h) / 2, w, h);
        StockLayout.Rect viewport = new StockLayout.Rect(
                panel.x() + 14,
                panel.y() + 40,
                w - 28,
                h - 80 - noticeHeight
        );
        // The requested scroll is clamped to 0..contentHeight − viewport height, and becomes 0
        // when the content fits.
        int scroll = Math.max(0, Math.min(contentHeight - viewport.height(), requestedScroll));
        return new StockFundsLayout(
                panel,
                viewport,
                new StockLayout.Rect(panel.right() - 14 - closeWidth, panel.y() + 12, closeWidth, 20),
                new StockLayout.Rect(viewport.x(), panel.bottom() - 32, viewport.width(), 20),
                contentHeight,
                scroll,
                rows,
                noticeHeight
        );
    }

    StockLayout.Rect notice() {
        return new StockLayout.Rect(viewport.x(), submit.y() - 26, viewport.width(), 20);
    }

    StockLayout.Rect pendingBackplate() {
        if (pendingRows == 0) {
            // Returns null when there are no pending rows, so callers must check before drawing.
            return null;
        }
        // Starts 24 pixels above the first pending row and sticks out 6 pixels on each side of the
        // viewport.
        return new StockLayout.Rect(viewport.x() - 6, y(PENDING_TOP - 24), viewport.width() + 12,
                24 + pendingRows * ROW_HEIGHT);
    }

    int maxScroll() {
        return Math.max(0, contentHeight - viewport.height());
    }

    int y(int offset) {
        return viewport.y() + offset - scroll;
    }

    StockLayout.Rect row(int offset, int height) {
        return new StockLayout.Rect(viewport.x(), y(offset), viewport.width(), height);
    }

    StockLayout.Rect pending() {
        return row(PENDING_TOP, pendingRows * ROW_HEIGHT);
    }

    boolean bodyContains(StockLayout.Rect b) {
        // Only the vertical extent is checked.
        return b.y() >= viewport.y() && b.bottom() <= viewport.bottom();
    }

    int reveal(int offset, int height) {
        // Scrolls up to the row if it starts above the view, otherwise down just far enough to
        // show its bottom, never past maxScroll. For example, a 200-high viewport at scroll 0 and
        // a row at 250 of height 36 give 86.
        if (offset < scroll) {
            return offset;
        }
        return Math.min(maxScroll(), Math.max(scroll, offset + height - viewport.height()));
    }
}
