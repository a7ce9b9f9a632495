/*
 * Draws a popup that breaks a pending sale into one row per item, with quantity, average unit
 * price, subtotal and a grand total, and answers hit tests against that same geometry. The bounds,
 * closeBounds, totalBounds and rowAt methods all derive their rectangles from bounds(rows), so
 * render and the mouse handling always agree on where things sit. Each Line holds its own copy of
 * an item stack plus an optional total. An empty total is shown as the currency formatter's
 * unknown placeholder instead of a number.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.value.CurrencyFormat;

import java.util.List;
import java.util.OptionalLong;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class SaleDetailsPanel {
    static final int ROW_HEIGHT = 20;
    private static final int TEXT = 0xFFE8F6F8;
    private static final int MUTED = 0xFFB8CAD4;

    /**
     * A row of the panel; an empty total means the price is unknown, and the tooltip and the
     * average column then show the unknown placeholder.
     */
    record Line(ItemStack stack, OptionalLong total) {
        Line {
            // Keep a private copy so later changes to the source stack do not affect the line.
            stack = stack.m_41777_();
        }

        /**
         * Falls back to a total of 0 when unknown, but render and tooltip only call this when the
         * total is present.
         */
        long average() {
            return TradeScreen.averagePrice(total.orElse(0L), stack.m_41613_());
        }
    }

    /**
     * Height grows with the row count, clamped to between 1 and 9 rows: 0 rows gives 66 + 20 = 86,
     * and 12 rows gives 66 + 180 = 246.
     */
    static TradeScreenLayout.Rect bounds(int rows) {
        return new TradeScreenLayout.Rect(102, 66, 286, 66 + Math.max(1, Math.min(9, rows)) * ROW_HEIGHT);
    }

    /**
     * A 20-by-20 hit box inset 26 from the panel's right edge and 5 from its top, matching where
     * render centres the close icon.
     */
    static TradeScreenLayout.Rect closeBounds(int rows) {
        var panel = bounds(rows);
        return new TradeScreenLayout.Rect(panel.right() - 26, panel.y() + 5, 20, 20);
    }

    /**
     * Covers the strip along the bottom where render draws the divider and the total line.
     */
    static TradeScreenLayout.Rect totalBounds(int rows) {
        var panel = bounds(rows);
        return new TradeScreenLayout.Rect(panel.x() + 10, panel.bottom() - 19, panel.width() - 20, 14);
    }

    // Returns the index of the row under the given point, or -1 if none.
    static int rowAt(double localX, double localY, int rows) {
        var panel = bounds(rows);
        // Rows start 42 below the panel top. Math.floor keeps points just above the first row
        // negative: an offset of -5 gives floor(-0.25) = -1, where a plain int cast would give row
        // 0.
        int row = (int) Math.floor((localY - panel.y() - 42.0) / ROW_HEIGHT);
        // Also requires the point to be at least 8 inside either side edge.
        return localX >= panel.x() + 8
                && localX < panel.right() - 8
                && row >= 0
                && row < rows
                ? row
                : -1;
    }

    static void render(
            GuiGraphics graphics,
            Font sourceFont,
            List<Line> lines,
            OptionalLong total,
            int mouseX,
            int mouseY) {
        // All drawing goes through the UI font wrapper, so the width measurements below match the
        // text that is drawn.
        Font font = UiFont.of(sourceFont);
        var panel = bounds(lines.size());
        UiTheme.popup(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        int left = panel.x() + 10;
        int right = panel.right() - 10;
        graphics.m_280614_(font, tr("details"), left, panel.y() + 10, TEXT, false);
        var close = closeBounds(lines.size());
        NavigationIcon.CLOSE.draw(
                graphics,
                close.x() + close.width() / 2.0f,
                close.y() + close.height() / 2.0f,
                close.contains(mouseX, mouseY) ? TEXT : MUTED);
        int headingY = panel.y() + 29;
        graphics.m_280614_(font, tr("item"), left, headingY, MUTED, false);
        // Column headings are right-aligned to the same x positions that the row values use below:
        // 140 and 202 from the left, and the inner right edge.
        rightText(graphics, font, tr("quantity").getString(), panel.x() + 140, headingY, MUTED);
        rightText(graphics, font, tr("average").getString(), panel.x() + 202, headingY, MUTED);
        rightText(graphics, font, tr("subtotal").getString(), right, headingY, MUTED);

        for (int index = 0; index < lines.size(); index++) {
            var line = lines.get(index);
            int y = panel.y() + 42 + index * ROW_HEIGHT;
            // Hover highlight reuses rowAt so it lights exactly the row a click would hit.
            if (rowAt(mouseX, mouseY, lines.size()) == index) {
                graphics.m_280509_(left - 2, y - 1, right + 2, y + ROW_HEIGHT - 1, 0x2420D9EB);
            }
            graphics.m_280480_(line.stack(), left, y);
            var name = fitName(font, line.stack().m_41786_().getString(), 88);
            graphics.m_280056_(font, name, left + 20, y + 4, TEXT, false);
            rightText(graphics, font, Integer.toString(line.stack().m_41613_()), panel.x() + 140, y + 4, TEXT);
            // The average is only computed when the row total is known; otherwise the column gets
            // the unknown placeholder.
            rightText(graphics, font, amount(font, line.total().isPresent() ? OptionalLong.of(line.average()) : OptionalLong.empty(), 54), panel.x() + 202,
                    y + 4, MUTED);
            rightText(graphics, font, amount(font, line.total(), 62), right, y + 4, TEXT);
        }
        // With no lines, bounds still reserves one row of height, which holds this empty message.
        if (lines.isEmpty()) {
            graphics.m_280614_(font, tr("empty"), left, panel.y() + 48, MUTED, false);
        }
        // Total text sits 15 above the bottom, with a one-pixel divider drawn 6 above it.
        int totalY = panel.bottom() - 15;
        graphics.m_280509_(left, totalY - 6, right, totalY - 5, 0xFF38515F);
        graphics.m_280614_(font, tr("total"), left, totalY, MUTED, false);
        rightText(graphics, font, amount(font, total, 128), right, totalY, 0xFFFFCF79);
    }

    /**
     * Gives exact amounts rather than the width-fitted ones in the table. The average carries an
     * approximately-equal sign and takes its label from the quote screen's key; the other labels
     * use the sale prefix.
     */
    static List<Component> tooltip(Line line) {
        String amount = line.total().isPresent()
                ? CurrencyFormat.exact(line.total().getAsLong())
                : CurrencyFormat.unknown();
        String average = line.total().isPresent()
                ? "\u2248" + CurrencyFormat.exact(line.average())
                : CurrencyFormat.unknown();
        return List.of(
                tr("quantity").m_130946_(": " + line.stack().m_41613_()),
                Component.m_237115_("screen.valnerio.quote.average").m_130946_(": " + average),
                tr("subtotal").m_130946_(": " + amount)
        );
    }

    /**
     * Empty amounts become the unknown placeholder. Otherwise the formatter fits the value into
     * the width, using the font to measure candidate strings.
     */
    private static String amount(Font font, OptionalLong amount, int width) {
        return amount.isPresent()
                ? CurrencyFormat.fit(amount.getAsLong(), width, font::m_92895_)
                : CurrencyFormat.unknown();
    }

    /**
     * When the name is too wide, it is cut to the width minus the ellipsis width, so the cut name
     * plus the ellipsis still fits.
     */
    private static String fitName(Font font, String name, int width) {
        return font.m_92895_(name) <= width
                ? name
                : font.m_92834_(name, width - font.m_92895_("…")) + "…";
    }

    private static void rightText(
            GuiGraphics graphics,
            Font font,
            String text,
            int right,
            int y,
            int color) {
        // Right alignment: the start x is the right edge minus the text width.
        graphics.m_280056_(font, text, right - font.m_92895_(text), y, color, false);
    }

    private static MutableComponent tr(String suffix) {
        // All panel strings resolve under the screen.valnerio.sale key prefix.
        return Component.m_237115_("screen.valnerio.sale." + suffix);
    }
}
