/*
 * Carries rows of buy and sell text with a color and a maximum width, and lays them out as a
 * tooltip. Renderer turns this into positioned lines once per font, caching the lines, width and
 * height, and draws them between two horizontal rules. The layout has a title, then each row
 * either side by side when fitsColumns accepts the widest buy and sell texts, or stacked and
 * wrapped.
 */
package dev.valnerio.client;

import dev.valnerio.client.text.UiFont;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Tooltip block listing buy and sell prices, in two columns when they fit and stacked otherwise.
 * The renderer measures with its own UI font.
 */
public record PriceTooltip(List<PriceTooltip.Row> rows, int maxWidth) implements TooltipComponent {
    public static final int TITLE_COLOR = 0xFF42DCD3;
    public static final int BASE_COLOR = 0xFFA8C8FF;
    public static final int FLOATING_COLOR = 0xFFFFD07A;
    private static final int RULE_COLOR = 0xFF49556B;
    private static final int INDENT = 6;
    private static final int COLUMN_GAP = 12;
    private static final int RIGHT_PAD = 2;

    public PriceTooltip {
        // The copy keeps the row list fixed, and the floor of 1 keeps every wrap width derived
        // from maxWidth positive.
        rows = List.copyOf(rows);
        maxWidth = Math.max(1, maxWidth);
    }

    public record Row(Component buy, Component sell, int color) {
    }

    /** Whether the buy and sell columns fit side by side within maxWidth. */
    static boolean fitsColumns(int buyWidth, int sellWidth, int maxWidth) {
        // Widening to long keeps large widths from overflowing. Example: buy 80 and sell 70 need
        // 6+80+12+70+2 = 170, which fits a maxWidth of 170 but not 169.
        return INDENT + (long) buyWidth + COLUMN_GAP + sellWidth + RIGHT_PAD <= maxWidth;
    }

    public static final class Renderer implements ClientTooltipComponent {
        private final PriceTooltip section;
        private final List<Line> lines = new ArrayList<>();
        /**
         * The font the cached layout was built for; it is null until the first measure, and a
         * different font forces a new layout.
         */
        private Font measuredFont;
        private int width;
        private int height;

        public Renderer(PriceTooltip section) {
            this.section = section;
        }

        @Override
        public int m_142069_(Font font) {
            measure(font);
            return width;
        }

        @Override
        public int m_142103_() {
            // If height is asked before width, the layout is built from the client's default font
            // wrapped by UiFont.
            if (measuredFont == null) {
                measure(UiFont.of(Minecraft.m_91087_().f_91062_));
            }
            return height;
        }

        private void measure(Font source) {
            Font font = UiFont.of(source);
            // An identity check: when UiFont.of returns the same instance as last time, the cached
            // lines are reused.
            if (measuredFont == font) {
                return;
            }
            measuredFont = font;
            lines.clear();
            int buyWidth = 0;
            int sellWidth = 0;
            for (Row row : section.rows()) {
                buyWidth = Math.max(buyWidth, font.m_92852_(row.buy()));
                sellWidth = Math.max(sellWidth, font.m_92852_(row.sell()));
            }
            boolean columns = PriceTooltip.fitsColumns(buyWidth, sellWidth, section.maxWidth());
            // The width available to each stacked line, between the indent and the right pad.
            int wrap = Math.max(1, section.maxWidth() - INDENT - RIGHT_PAD);
            // Lines start at y 8, leaving room for the top rule drawn at y + 3.
            int y = 8;
            width = 0;
            y = append(font, Component.m_237113_("Valnerio"), 0, y, TITLE_COLOR, section.maxWidth());
            for (Row row : section.rows()) {
                if (columns) {
                    // In columns each text wraps to its column's widest width, and the row ends at
                    // the lower of the two bottoms.
                    int bottom = append(font, row.buy(), INDENT, y, row.color(), buyWidth);
                    y = Math.max(bottom, append(font, row.sell(), INDENT + buyWidth + COLUMN_GAP, y, row.color(), sellWidth));
                } else {
                    y = append(font, row.buy(), INDENT, y, row.color(), wrap);
                    y = append(font, row.sell(), INDENT, y, row.color(), wrap);
                }
            }
            // The 6 below the last line holds the bottom rule, drawn at height − 5.
            height = y + 6;
        }

        private int append(Font font, Component text, int x, int y, int color, int wrapWidth) {
            // Each wrapped part advances y by the font's line height plus 3, and width grows to
            // the furthest line end plus RIGHT_PAD.
            for (FormattedCharSequence part : font.m_92923_(text, Math.max(1, wrapWidth))) {
                lines.add(new Line(part, x, y, color));
                width = Math.max(width, x + font.m_92724_(part) + RIGHT_PAD);
                y += font.f_92710_ + 3;
            }
            return y;
        }

        @Override
        public void m_183452_(Font source, int x, int y, GuiGraphics graphics) {
            // Re-measuring here keeps the layout in step with the font actually used for drawing.
            measure(source);
            // Horizontal rules above and below the block.
            graphics.m_280509_(x, y + 3, x + width, y + 4, RULE_COLOR);
            graphics.m_280509_(x, y + height - 5, x + width, y + height - 4, RULE_COLOR);
            Font font = UiFont.of(source);
            for (Line line : lines) {
                graphics.m_280649_(font, line.text(), x + line.x(), y + line.y(), line.color(), false);
            }
        }

        private record Line(FormattedCharSequence text, int x, int y, int color) {
        }
    }
}
