/*
 * Computes pixel geometry for a trade-history table and a detail panel from a bounding box and a
 * font height. of() derives the row height, how many rows fit above the footer button strip, and
 * five column widths. The accessors rebuild the vertical bands from the same formulas and chain
 * the column x positions left to right, each adding the previous column's width plus CELL_PADDING.
 * transformedClip turns a rectangle passed through a matrix into an integer clip box.
 */
package dev.valnerio.client.screen;

import org.joml.Matrix4f;
import org.joml.Vector3f;

record TradeHistoryLayout(
    int x,
    int y,
    int width,
    int height,
    int fontHeight,
    int rowHeight,
    int visibleRows,
    int timeWidth,
    int kindWidth,
    int itemWidth,
    int quantityWidth,
    int changeWidth
) {
  static final int MARGIN = 10;
  static final int CELL_PADDING = 8;
  static final int GAP = 8;
  static final int BUTTON_HEIGHT = 20;

  /**
   * With fontHeight 9 and height 200, rowHeight is 22, rows start 55 below y and the footer sits
   * 30 above the bottom, so (170 - 8 - 55) / 22 gives 4 visible rows; the clamp to 1..20 keeps at
   * least one row even in a tiny panel.
   */
  static TradeHistoryLayout of(int x, int y, int width, int height, int fontHeight) {
    int rowHeight = Math.max(22, fontHeight + 10);
    int headerY = y + Math.max(34, 26 + fontHeight);
    int headerHeight = Math.max(18, fontHeight + 8);
    int rowsY = headerY + headerHeight + 2;
    int footerY = y + height - MARGIN - BUTTON_HEIGHT;
    int maxRows = 20;
    int visibleRows = Math.max(1, Math.min(maxRows, (footerY - GAP - rowsY) / rowHeight));

    // Subtracts both margins, padding on each side and four column gaps; width 400 leaves 332,
    // split as time 79, kind 33, quantity 36 and change 89, and the item column takes the
    // remaining 95, so only the item column has no cap.
    int contentWidth = Math.max(5, width - MARGIN * 2 - CELL_PADDING * 2 - GAP * 4);
    int timeWidth = Math.max(1, Math.min(100, contentWidth * 24 / 100));
    int kindWidth = Math.max(1, Math.min(44, contentWidth * 10 / 100));
    int quantityWidth = Math.max(1, Math.min(48, contentWidth * 11 / 100));
    int changeWidth = Math.max(1, Math.min(112, contentWidth * 27 / 100));
    int itemWidth = Math.max(1, contentWidth - timeWidth - kindWidth - quantityWidth - changeWidth);

    return new TradeHistoryLayout(
        x,
        y,
        width,
        height,
        fontHeight,
        rowHeight,
        visibleRows,
        timeWidth,
        kindWidth,
        itemWidth,
        quantityWidth,
        changeWidth);
  }

  int left() {
    return x + MARGIN;
  }

  int right() {
    return x + width - MARGIN;
  }

  int contentWidth() {
    return width - MARGIN * 2;
  }

  int titleY() {
    return y + 8;
  }

  /**
   * Must stay identical to the formula in of(), since visibleRows was computed from these same
   * header and row positions.
   */
  int headerY() {
    return y + Math.max(34, 26 + fontHeight);
  }

  int headerHeight() {
    return Math.max(18, fontHeight + 8);
  }

  int rowsY() {
    return headerY() + headerHeight() + 2;
  }

  int footerY() {
    return y + height - MARGIN - BUTTON_HEIGHT;
  }

  int rowsBottom() {
    return rowsY() + visibleRows * rowHeight;
  }

  int timeX() {
    return left() + CELL_PADDING;
  }

  int kindX() {
    return timeX() + timeWidth + CELL_PADDING;
  }

  int itemX() {
    return kindX() + kindWidth + CELL_PADDING;
  }

  int quantityX() {
    return itemX() + itemWidth + CELL_PADDING;
  }

  int changeX() {
    return quantityX() + quantityWidth + CELL_PADDING;
  }

  int rowY(int visibleIndex) {
    return rowsY() + visibleIndex * rowHeight;
  }

  int itemTop() {
    return y + 38;
  }

  int detailTop() {
    return y + Math.max(76, 48 + fontHeight * 2);
  }

  int detailBottom() {
    return footerY() - 10;
  }

  int detailHeight() {
    return Math.max(1, detailBottom() - detailTop());
  }

  int detailTextTop() {
    return detailTop() + CELL_PADDING;
  }

  /**
   * Each line takes fontHeight plus 2, with padding above and below; 3 lines at fontHeight 9 give
   * 33 + 16 = 49.
   */
  int detailContentHeight(int lineCount) {
    return lineCount * (fontHeight + 2) + CELL_PADDING * 2;
  }

  /**
   * Half-open bounds: points on the right and bottom edges count as outside.
   */
  boolean contains(double mouseX, double mouseY) {
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  /**
   * Taking the min and max of both transformed corners keeps the box ordered when the matrix flips
   * an axis, and floor/ceil round outward so partly covered pixels stay inside the clip.
   */
  static Clip transformedClip(Matrix4f matrix, int left, int top, int right, int bottom) {
    Vector3f topLeft = matrix.transformPosition(new Vector3f(left, top, 0.0F));
    Vector3f bottomRight = matrix.transformPosition(new Vector3f(right, bottom, 0.0F));
    return new Clip(
        (int) Math.floor(Math.min(topLeft.x, bottomRight.x)),
        (int) Math.floor(Math.min(topLeft.y, bottomRight.y)),
        (int) Math.ceil(Math.max(topLeft.x, bottomRight.x)),
        (int) Math.ceil(Math.max(topLeft.y, bottomRight.y)));
  }

  record Clip(int left, int top, int right, int bottom) {
  }
}
