/*
 * Computes the picker grid from a pixel width and an option count. It picks the column count by
 * width thresholds, sizes each image area at 16:9 plus 26 pixels for the label, counts rows for at
 * most one page, and turns on paging when the count exceeds six.
 */
package dev.valnerio.client.screen;

/** Wallpaper-picker grid geometry: up to three columns, six tiles per page. */
record WallpaperGalleryLayout(int width, int columns, int tileHeight, int rows, boolean paged) {
    static final int PAGE_SIZE = 6;
    static final int GAP = 8;
    static final int GRID_TOP = 64;

    static WallpaperGalleryLayout of(int width, int count) {
        int columns = width >= 300 ? 3 : width >= 184 ? 2 : 1;
        int minimumWidth = (width - (columns - 1) * GAP) / columns;
        // Width 306 gives 3 columns, each (306−16)/3 = 96 wide. That makes the image (96−12)·9/16
        // = 47 tall, so the tile is 73 tall.
        int height = Math.max(1, (minimumWidth - 12) * 9 / 16) + 26;
        int rows = Math.max(1, (Math.min(PAGE_SIZE, count) + columns - 1) / columns);
        return new WallpaperGalleryLayout(width, columns, height, rows, count > PAGE_SIZE);
    }

    Rect tile(int index) {
        int column = index % columns;
        int available = width - (columns - 1) * GAP;
        // Column edges are scaled from the available width, so rounding remainders spread across
        // the columns; right minus left gives each column's width.
        int left = column * available / columns + column * GAP;
        int right = (column + 1) * available / columns + column * GAP;
        return new Rect(left, GRID_TOP + (index / columns) * (tileHeight + GAP),
                right - left, tileHeight);
    }

    int footerY() {
        return GRID_TOP + rows * (tileHeight + GAP);
    }

    int height() {
        return footerY() + (paged ? 22 : 0);
    }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
    }
}
