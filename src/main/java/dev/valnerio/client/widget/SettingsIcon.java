package dev.valnerio.client.widget;

import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.gui.GuiGraphics;

/** The gear drawn on the label-less settings button of the terminal header. */
public final class SettingsIcon {
    /** Sides of the polygon that stands in for the gear's ring. */
    private static final int RING_SEGMENTS = 16;
    private static final int TEETH = 8;
    private static final float RING_RADIUS = 3.2F;
    private static final float TOOTH_INNER = 3.6F;
    private static final float TOOTH_OUTER = 5.6F;

    private SettingsIcon() {
    }

    /**
     * Draws the gear centred on (centerX, centerY). The colours are the terminal button's text
     * colours: bright when active, accent while hovered, dim when disabled.
     */
    public static void draw(GuiGraphics graphics, float centerX, float centerY, boolean active, boolean hovered) {
        int color = !active ? 0xFF65717A : hovered ? 0xFF16C8E5 : 0xFFEAF8FB;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double from = Math.PI * 2 * i / RING_SEGMENTS;
            double to = Math.PI * 2 * (i + 1) / RING_SEGMENTS;
            UiTheme.stroke(graphics,
                    centerX + (float) Math.cos(from) * RING_RADIUS, centerY + (float) Math.sin(from) * RING_RADIUS,
                    centerX + (float) Math.cos(to) * RING_RADIUS, centerY + (float) Math.sin(to) * RING_RADIUS,
                    1.4F, color);
        }
        // Teeth are short radial bars; the half-step offset keeps one tooth off each axis, so the
        // gear does not read as a plus sign.
        for (int i = 0; i < TEETH; i++) {
            double angle = Math.PI * 2 * (i + 0.5) / TEETH;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            UiTheme.stroke(graphics, centerX + cos * TOOTH_INNER, centerY + sin * TOOTH_INNER,
                    centerX + cos * TOOTH_OUTER, centerY + sin * TOOTH_OUTER, 1.8F, color);
        }
    }
}
