/*
 * Recolors a bluish-gray ARGB value into the accent's hue, choosing saturation and brightness by
 * the source's brightness band, so one set of base colors follows any accent. Colors outside the
 * bluish-gray test come back unchanged.
 */
package dev.valnerio.client.theme;

import java.awt.Color;

/** Maps bluish-gray surface colors onto the chosen accent hue and opacity. */
public final class ThemePalette {
    private ThemePalette() {}

    public static int map(int original, int targetAccent, int targetOpacity) {
        int alpha = original >>> 24;
        int red = original >> 16 & 0xff;
        int green = original >> 8 & 0xff;
        int blue = original & 0xff;
        // Recoloring applies only when blue is at least red, green is at most 1.35 times blue, and
        // red is at most 1.1 times green; e.g. 0xffff0000 fails blue < red and is returned as is.
        if (blue < red || green > blue * 1.35 || red > green * 1.1) {
            return original;
        }
        float[] source = Color.RGBtoHSB(red, green, blue, null);
        float[] target = Color.RGBtoHSB(targetAccent >> 16 & 0xff, targetAccent >> 8 & 0xff, targetAccent & 0xff, null);
        float brightness = source[2];
        float saturation = source[1];
        if (brightness < 0.30f) {
            // Only dark surfaces take the opacity percentage into alpha; e.g. opacity 50 turns
            // alpha 255 into round(127.5) = 128.
            alpha = Math.round(alpha * targetOpacity / 100f);
            saturation = Math.min(0.65f, Math.max(0.18f, target[1] * 0.65f));
        } else if (brightness < 0.65f) {
            saturation = Math.min(0.34f, target[1] * 0.35f);
            brightness = Math.max(brightness, 0.52f);
        } else if (saturation > 0.35f) {
            saturation = target[1];
            brightness = Math.max(0.66f, target[2]);
        } else {
            // Bright, low-saturation colors stay nearly neutral, with saturation capped at 0.08.
            saturation = Math.min(0.08f, target[1] * 0.08f);
        }
        return alpha << 24 | (Color.HSBtoRGB(target[0], saturation, brightness) & 0x00ff_ffff);
    }
}
