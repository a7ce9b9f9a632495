package dev.valnerio.client.widget;

import dev.valnerio.client.theme.UiTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Small line icons drawn in place of a button label. Segment coordinates are offsets from the icon
 * centre in GUI units, so every icon fits a 9 by 9 box and sits inside an 18-unit button.
 */
public enum NavigationIcon {
    LEFT(List.of(new Segment(1.5F, -3.5F, -2.0F, 0.0F), new Segment(-2.0F, 0.0F, 1.5F, 3.5F))),
    RIGHT(List.of(new Segment(-1.5F, -3.5F, 2.0F, 0.0F), new Segment(2.0F, 0.0F, -1.5F, 3.5F))),
    UP(List.of(new Segment(-3.5F, 1.5F, 0.0F, -2.0F), new Segment(0.0F, -2.0F, 3.5F, 1.5F))),
    DOWN(List.of(new Segment(-3.5F, -1.5F, 0.0F, 2.0F), new Segment(0.0F, 2.0F, 3.5F, -1.5F))),
    CLOSE(List.of(new Segment(-3.0F, -3.0F, 3.0F, 3.0F), new Segment(-3.0F, 3.0F, 3.0F, -3.0F))),
    /** Three rows, read as "show the list of details". */
    LIST(List.of(
            new Segment(-3.5F, -3.0F, 3.5F, -3.0F),
            new Segment(-3.5F, 0.0F, 3.5F, 0.0F),
            new Segment(-3.5F, 3.0F, 3.5F, 3.0F)));

    /** Line width of every segment, the same weight as the stock toolbar icons. */
    static final float STROKE = 1.4F;

    private final List<Segment> segments;

    NavigationIcon(List<Segment> segments) {
        this.segments = List.copyOf(segments);
    }

    /** Draws the icon centred on (centerX, centerY); the colour goes through the theme like any stroke. */
    public void draw(GuiGraphics graphics, float centerX, float centerY, int argb) {
        for (Segment segment : segments) {
            UiTheme.stroke(graphics, centerX + segment.x1(), centerY + segment.y1(),
                    centerX + segment.x2(), centerY + segment.y2(), STROKE, argb);
        }
    }

    private record Segment(float x1, float y1, float x2, float y2) {
    }
}
