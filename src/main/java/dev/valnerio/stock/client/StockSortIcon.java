/*
 * Defines small line-art glyphs as segments offset from a centre point and draws each one with
 * UiTheme.stroke at a fixed 1.4 pixel width.
 */
package dev.valnerio.stock.client;

import dev.valnerio.client.theme.UiTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

enum StockSortIcon {
  /**
   * Screen y grows downward, so UP's arrowhead sits at y -4 and DOWN mirrors it.
   */
  UP(List.of(new Segment(0, -4, 0, 4), new Segment(-3, -1, 0, -4), new Segment(0, -4, 3, -1))),
  DOWN(List.of(new Segment(0, 4, 0, -4), new Segment(-3, 1, 0, 4), new Segment(0, 4, 3, 1))),
  CHEVRON(List.of(new Segment(-2.5f, -1.25f, 0, 1.25f), new Segment(0, 1.25f, 2.5f, -1.25f))),
  CHECK(List.of(new Segment(-3, 0, -1, 2), new Segment(-1, 2, 3, -2)));

  static final float STROKE = 1.4f;
  final List<Segment> segments;

  StockSortIcon(List<Segment> segments) {
    this.segments = List.copyOf(segments);
  }

  void draw(GuiGraphics g, float centerX, float centerY, int color) {
    for (Segment segment : segments) {
      UiTheme.stroke(g, centerX + segment.x1(), centerY + segment.y1(),
          centerX + segment.x2(), centerY + segment.y2(), STROKE, color);
    }
  }

  record Segment(float x1, float y1, float x2, float y2) {
  }
}
