/*
 * A themed button with a small stroke icon on the left and a label after it, shortened with an
 * ellipsis when too long; m_5691_ runs the given action. The static width helpers and the drawing
 * code share the same spacing constants, so a button sized with contentWidth gives its label
 * exactly the room labelBudget reports. Drawing uses f_93623_ to choose accent or dim colors and
 * adds a translucent fill when hovered or selected. Each icon is drawn as a set of UiTheme strokes
 * around a center point.
 */
package dev.valnerio.client.widget;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class TerminalActionButton extends AbstractButton {
    private static final int PADDING = 8;
    private static final int ICON_SIZE = 10;
    private static final int ICON_GAP = 5;
    /**
     * 8 + 10 + 5 + 8 = 31 pixels taken by padding, icon and gap, leaving the rest of the width to
     * the label.
     */
    private static final int CONTENT_INSET = PADDING + ICON_SIZE + ICON_GAP + PADDING;
    private static final String ELLIPSIS = "\u2026";

    /**
     * Selects the stroke set drawn by drawIcon; TRANSFER also narrows the padding to 4.
     */
    public enum Icon {
        STOCKS,
        BANK,
        HISTORY,
        PLUGINS,
        TRANSFER
    }

    private final Icon icon;
    private final Runnable action;
    private boolean selected;
    private final CenteredLabel label = new CenteredLabel();

    public TerminalActionButton(int x, int y, int width, int height, Component message, Icon icon, Runnable action) {
        super(x, y, width, height, message);
        this.icon = icon;
        this.action = action;
    }

    public static int contentWidth(int labelWidth) {
        return CONTENT_INSET + Math.max(0, labelWidth);
    }

    /**
     * With the icon's padding on both sides this is 2 * 4 + 10 + 5 = 23 for TRANSFER and 31 for
     * the others, plus the label width with negatives counted as zero.
     */
    public static int contentWidth(int labelWidth, Icon icon) {
        return padding(icon) * 2 + ICON_SIZE + ICON_GAP + Math.max(0, labelWidth);
    }

    static int labelBudget(int width) {
        return Math.max(0, width - CONTENT_INSET);
    }

    /**
     * Room left for the label after the icon-specific spacing, never below zero; a TRANSFER button
     * 100 wide leaves 77.
     */
    static int labelBudget(int width, Icon icon) {
        return Math.max(0, width - contentWidth(0, icon));
    }

    private static int padding(Icon icon) {
        return icon == Icon.TRANSFER ? 4 : PADDING;
    }

    /**
     * Measures the full message rather than the drawn text, so it is true exactly when drawing
     * will shorten or drop the label.
     */
    public boolean labelClipped() {
        return UiFont.of(Minecraft.m_91087_().f_91062_).m_92852_(m_6035_()) > labelBudget(f_93618_, icon);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        action.run();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // hovered only counts while f_93623_ is true, and a hovered fill (alpha 0x38) is stronger
        // than a selected one (0x24).
        boolean hovered = f_93623_ && m_198029_();
        if (f_93623_ && (hovered || selected)) {
            UiTheme.fixedAlphaFill(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, hovered ? 0x3816C8E5 : 0x2416C8E5, 4);
        }
        if (f_93623_ && m_93696_()) {
            UiTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF16C8E5, 4);
        }
        int color = f_93623_ ? 0xFF16C8E5 : 0xFF65717A;
        // The icon is centered in its 10-pixel slot after the padding and at half the button
        // height.
        drawIcon(graphics, m_252754_() + padding(icon) + ICON_SIZE / 2.0F, m_252907_() + f_93619_ / 2.0F, color);
        Font font = UiFont.of(Minecraft.m_91087_().f_91062_);
        int budget = labelBudget(f_93618_, icon);
        String labelText = m_6035_().getString();
        // A too-long label keeps room for the ellipsis by passing budget minus its width to
        // m_92834_; if even the ellipsis does not fit, the label is dropped.
        if (font.m_92895_(labelText) > budget) {
            int ellipsisWidth = font.m_92895_(ELLIPSIS);
            labelText = budget < ellipsisWidth
                    ? ""
                    : font.m_92834_(labelText, budget - ellipsisWidth) + ELLIPSIS;
        }
        // With no text left, only the background and icon are drawn.
        if (labelText.isEmpty()) {
            return;
        }
        float textY = m_252907_() + labelY(font, labelText);
        graphics.m_280168_().m_85836_();
        // The try/finally pairs the m_85836_ call with m_85849_ even if drawing the text throws.
        try {
            graphics.m_280168_().m_252880_(0, textY, 0);
            // Text starts after padding, icon and gap, matching labelBudget; its vertical offset
            // comes from the translation, so y is 0 here.
            graphics.m_280056_(font, labelText, m_252754_() + padding(icon) + ICON_SIZE + ICON_GAP,
                    0, f_93623_ ? UiText.primary() : UiText.disabled(), false);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** The vertical offset of the label, relative to {@link #m_252907_()}. */
    public float labelY(Font source, String text) {
        return label.y(source, text, f_93619_);
    }

    /**
     * Each case stays within about 4 pixels of the center, so the icon fits its 10-pixel slot.
     */
    private void drawIcon(GuiGraphics graphics, float centerX, float centerY, int color) {
        switch (icon) {
            // A zigzag from (-4, 3) to (4, -3), with two short strokes forming an arrowhead at
            // that end.
            case STOCKS -> {
                stroke(graphics, centerX - 4, centerY + 3, centerX - 1, centerY, color);
                stroke(graphics, centerX - 1, centerY, centerX + 1, centerY + 1, color);
                stroke(graphics, centerX + 1, centerY + 1, centerX + 4, centerY - 3, color);
                stroke(graphics, centerX + 1, centerY - 3, centerX + 4, centerY - 3, color);
                stroke(graphics, centerX + 4, centerY - 3, centerX + 4, centerY, color);
            }
            // A peak at y - 4 sloping down to a beam at y - 1, two pillars at x - 2.5 and x + 2.5,
            // and a base line at y + 4.
            case BANK -> {
                stroke(graphics, centerX - 4, centerY - 1, centerX, centerY - 4, color);
                stroke(graphics, centerX, centerY - 4, centerX + 4, centerY - 1, color);
                stroke(graphics, centerX - 4, centerY - 1, centerX + 4, centerY - 1, color);
                stroke(graphics, centerX - 2.5F, centerY + 0.5F, centerX - 2.5F, centerY + 2.5F, color);
                stroke(graphics, centerX + 2.5F, centerY + 0.5F, centerX + 2.5F, centerY + 2.5F, color);
                stroke(graphics, centerX - 4, centerY + 4, centerX + 4, centerY + 4, color);
            }
            case HISTORY -> {
                stroke(graphics, centerX - 3.5F, centerY - 4, centerX + 3.5F, centerY - 4, color, 1.1F);
                stroke(graphics, centerX - 3.5F, centerY - 4, centerX - 3.5F, centerY + 4, color, 1.1F);
                stroke(graphics, centerX + 3.5F, centerY - 4, centerX + 3.5F, centerY + 4, color, 1.1F);
                stroke(graphics, centerX - 3.5F, centerY + 4, centerX + 3.5F, centerY + 4, color, 1.1F);
                // Runs for lineY -1.5 and 1.5 only, drawing two rules inside the frame.
                for (float lineY = -1.5F; lineY <= 1.5F; lineY += 3) {
                    stroke(graphics, centerX - 1.5F, centerY + lineY, centerX + 1.5F, centerY + lineY, color, 1.1F);
                }
            }
            // Three 3-pixel squares fill the top-left, bottom-left and bottom-right slots, and the
            // fourth slot holds a diamond centered at (2.5, -2.5).
            case PLUGINS -> {
                square(graphics, centerX - 4, centerY - 4, color);
                square(graphics, centerX - 4, centerY + 1, color);
                square(graphics, centerX + 1, centerY + 1, color);
                stroke(graphics, centerX + 2.5F, centerY - 4.3F, centerX + 4.3F, centerY - 2.5F, color, 1.1F);
                stroke(graphics, centerX + 4.3F, centerY - 2.5F, centerX + 2.5F, centerY - 0.7F, color, 1.1F);
                stroke(graphics, centerX + 2.5F, centerY - 0.7F, centerX + 0.7F, centerY - 2.5F, color, 1.1F);
                stroke(graphics, centerX + 0.7F, centerY - 2.5F, centerX + 2.5F, centerY - 4.3F, color, 1.1F);
            }
            // Two arrows: the upper one at y - 2 points toward +x, the lower one at y + 2 toward
            // -x.
            case TRANSFER -> {
                stroke(graphics, centerX - 4, centerY - 2, centerX + 4, centerY - 2, color);
                stroke(graphics, centerX + 2, centerY - 4, centerX + 4, centerY - 2, color);
                stroke(graphics, centerX + 4, centerY - 2, centerX + 2, centerY, color);
                stroke(graphics, centerX + 4, centerY + 2, centerX - 4, centerY + 2, color);
                stroke(graphics, centerX - 2, centerY, centerX - 4, centerY + 2, color);
                stroke(graphics, centerX - 4, centerY + 2, centerX - 2, centerY + 4, color);
            }
        }
    }

    private static void square(GuiGraphics graphics, float left, float top, int color) {
        stroke(graphics, left, top, left + 3, top, color, 1.1F);
        stroke(graphics, left + 3, top, left + 3, top + 3, color, 1.1F);
        stroke(graphics, left + 3, top + 3, left, top + 3, color, 1.1F);
        stroke(graphics, left, top + 3, left, top, color, 1.1F);
    }

    /**
     * Default stroke width 1.2; the outlined icons pass 1.1.
     */
    private static void stroke(GuiGraphics graphics, float x1, float y1, float x2, float y2, int color) {
        stroke(graphics, x1, y1, x2, y2, color, 1.2F);
    }

    private static void stroke(GuiGraphics graphics, float x1, float y1, float x2, float y2, int color, float width) {
        UiTheme.stroke(graphics, x1, y1, x2, y2, width, color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
