/*
 * Lays out a portfolio screen inside a body rectangle: a summary strip of two three-cell groups,
 * then position rows down to the pager. of() fixes the mode, the row capacity and the rows height,
 * and every other rectangle is derived from those fields and rowsTop(). Wide, tall bodies get a
 * five-column table with a header, while smaller ones get compact cards, where the table-only
 * methods throw IllegalStateException.
 */
package dev.valnerio.stock.client;

import java.util.Objects;

public record StockPortfolioLayout(StockLayout.Rect body, boolean table, int capacity, int rowsHeight) {
  // Column boundaries as percentages of the usable table width.
  private static final int[] COLUMNS = {0, 27, 39, 62, 81, 100};
  private static final int SUMMARY_HEIGHT = 70, TABLE_TOP = 36;

  public static StockPortfolioLayout of(StockLayout.Rect body) {
    if (body.width() < 304 || body.height() < 136) throw new IllegalArgumentException("Portfolio requires a 304 by 136 pixel body");
    boolean table = body.width() >= 720 && body.height() >= 196;
    int minimumRow = table ? 44 : 82, maximumRow = table ? 52 : 94;
    int top = body.y() + 10 + SUMMARY_HEIGHT + (table ? TABLE_TOP : 8);
    int available = StockLayout.pager(body).y() - 6 - top;
    // Each row needs its minimum height plus a 6 pixel gap, except the last row, hence the +6: 250
    // available pixels in table mode give (250 + 6) / 50 = 5 rows.
    int capacity = Math.max(0, (available + 6) / (minimumRow + 6));
    // Rows then stretch toward the maximum height within the space, so 5 table rows that could
    // take 284 pixels get all 250.
    int rowsHeight = capacity == 0 ? 0 : Math.min(available, capacity * (maximumRow + 6) - 6);
    return new StockPortfolioLayout(body, table, capacity, rowsHeight);
  }

  public StockLayout.Rect group(int index) {
    Objects.checkIndex(index, 2);
    StockLayout.Rect inside = body.inset(10);
    return new StockLayout.Rect(inside.x() + index * ((inside.width() - 20) / 2 + 20), inside.y(), (inside.width() - 20) / 2, SUMMARY_HEIGHT);
  }

  public StockLayout.Rect summary(int index) {
    Objects.checkIndex(index, 6);
    StockLayout.Rect group = group(index / 3);
    // Indices 0 to 2 belong to the first group and 3 to 5 to the second; member 0 is the group's
    // full-width headline, and members 1 and 2 are a centred pair beneath it.
    int member = index % 3;
    if (member == 0) return new StockLayout.Rect(group.x(), group.y(), group.width(), 36);
    int half = (group.width() - 8) / 2, pairWidth = half * 2 + 8;
    return new StockLayout.Rect(group.x() + (group.width() - pairWidth) / 2 + (member - 1) * (half + 8), group.y() + 42, half, 28);
  }

  public StockLayout.Rect summaryLabel(int index) {
    StockLayout.Rect cell = summary(index);
    return new StockLayout.Rect(cell.x() + 3, cell.y(), cell.width() - 6, 12);
  }

  public StockLayout.Rect summaryValue(int index) {
    StockLayout.Rect cell = summary(index);
    return new StockLayout.Rect(cell.x() + 3, cell.y() + 14, cell.width() - 6, cell.height() - 14);
  }

  public StockLayout.Rect summarySeparator() {
    return new StockLayout.Rect(body.x() + 10, group(0).bottom() + 3, body.width() - 20, 2);
  }

  public StockLayout.Rect headerSeparator() {
    if (!table) throw new IllegalStateException("Compact portfolio cards have no table header");
    return new StockLayout.Rect(summarySeparator().x(), rowsTop() - 5, summarySeparator().width(), 1);
  }

  public int rowsTop() {
    // Must match the top computed in of().
    return body.y() + 10 + SUMMARY_HEIGHT + (table ? TABLE_TOP : 8);
  }

  public StockLayout.Rect header(int column) {
    if (!table) throw new IllegalStateException("Compact portfolio cards have no table header");
    return column(column, rowsTop() - 21, 12);
  }

  public StockLayout.Rect row(int index) {
    Objects.checkIndex(index, capacity);
    // Multiplying before dividing spreads the rounding so the last row ends exactly at rowsHeight:
    // 250 pixels over 5 rows give row 0 from 0 to 45 and row 1 from 51 to 96.
    int top = rowsTop() + index * (rowsHeight + 6) / capacity, bottom = rowsTop() + (index + 1) * (rowsHeight + 6) / capacity - 6;
    return new StockLayout.Rect(body.x() + 10, top, body.width() - 20, bottom - top);
  }

  public StockLayout.Rect cell(int row, int column) {
    StockLayout.Rect bounds = row(row);
    return column(column, bounds.y(), bounds.height());
  }

  public StockLayout.Rect action(int row, boolean opening) {
    // Cards use the whole row, since column() throws outside table mode.
    StockLayout.Rect bounds = table ? cell(row, 4) : row(row);
    int width = table ? Math.min(70, (bounds.width() - 6) / 2) : 64;
    int x = table ? bounds.x() + (bounds.width() - width * 2 - 6) / 2 + (opening ? 0 : width + 6) : bounds.right() - width - 4;
    int y = table ? bounds.y() + (bounds.height() - 20) / 2 : bounds.y() + (bounds.height() - 46) / 2 + (opening ? 0 : 26);
    return new StockLayout.Rect(x, y, width, 20);
  }

  private StockLayout.Rect column(int index, int y, int height) {
    Objects.checkIndex(index, 5);
    if (!table) throw new IllegalStateException("Compact portfolio cards have no table columns");
    // For a 1028 pixel body the usable width is 1000, so column 1 spans 270 to 390 and, like every
    // column but the last, gives up 10 pixels as a gap.
    int width = body.width() - 20 - 8, left = width * COLUMNS[index] / 100, right = width * COLUMNS[index + 1] / 100;
    return new StockLayout.Rect(body.x() + 10 + 4 + left, y, right - left - (index < 4 ? 10 : 0), height);
  }
}
