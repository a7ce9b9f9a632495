/*
 * Keeps the active appearance settings and a cache of themed colors derived from them, loading
 * preferences the first time an accessor needs them. use swaps settings, clears the cache and
 * bumps a revision counter only when the settings change, but always passes the image on to
 * UiBackground. The drawing helpers choose square fills and borders or RoundedSurface shapes by
 * style, routing colors through ThemePalette.
 */
package dev.valnerio.client.theme;

import com.mojang.math.Axis;

import dev.valnerio.config.AppearancePreferences;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Runtime theme state and small drawing helpers. */
public final class UiTheme {
    /**
     * Null until beginFrame or use first runs.
     */
    private static AppearancePreferences.Settings current;
    /**
     * Maps a raw ARGB value to its themed value for the current settings; use clears it whenever
     * the settings change.
     */
    private static final Map<Integer, Integer> colors = new HashMap<>();
    /**
     * Incremented on each settings change, so a value read earlier can be compared to detect that
     * themed output has changed.
     */
    private static long revision;
    /**
     * Alpha factor for dark surfaces while a wallpaper is set, so the image shows through them.
     */
    private static final float WALLPAPER_SURFACE_ALPHA = 0.35f;

    private UiTheme() {}

    public static void beginFrame() {
        if (current == null) {
            use(AppearancePreferences.load());
        }
    }

    public static AppearancePreferences.Settings current() {
        beginFrame();
        return current;
    }

    public static boolean rounded() {
        return current().style() == AppearancePreferences.Style.ROUNDED;
    }

    public static long revision() {
        return revision;
    }

    public static void use(AppearancePreferences.Settings settings) {
        // Equal settings keep the cache. The image is still reselected, and select returns early
        // when the selection is unchanged.
        if (!settings.equals(current)) {
            current = settings;
            colors.clear();
            revision++;
        }
        UiBackground.select(settings.image());
    }

    public static int color(int value) {
        beginFrame();
        return colors.computeIfAbsent(value, key -> {
                    int mapped = ThemePalette.map(key, current.accent(), current.opacity());
                    // luma is the largest channel, not a weighted luminance, and values below 77
                    // count as dark; e.g. with an image set and opacity 100, 0xff081822 has max
                    // channel 34, so its alpha 255 becomes round(255 * 0.35) = 89.
                    int luma = Math.max(key >> 16 & 0xff, Math.max(key >> 8 & 0xff, key & 0xff));
                    return current.image().isEmpty() || luma >= 77
                            ? mapped
                            : (mapped & 0x00ff_ffff) | (Math.round((mapped >>> 24) * WALLPAPER_SURFACE_ALPHA) << 24);
                });
    }

    public static void background(GuiGraphics g, int x, int y, int width, int height) {
        beginFrame();
        // The base fill uses ThemePalette.map directly rather than color(), so the wallpaper
        // factor never thins it; the image is then drawn over it.
        g.m_280509_(x, y, x + width, y + height, ThemePalette.map(0xff081822, current.accent(), current.opacity()));
        UiBackground.render(g, x, y, width, height, current);
    }

    public static void window(GuiGraphics g, int x, int y, int width, int height, int border) {
        if (!rounded()) {
            g.m_280637_(x, y, width, height, color(border));
            background(g, x + 1, y + 1, width - 2, height - 2);
            return;
        }
        RoundedSurface.fill(g, x, y, width, height, 10, ThemePalette.map(0xff081822, current.accent(), current.opacity()));
        UiBackground.render(g, x, y, width, height, current, 10);
        // The outline is drawn last so it sits over the wallpaper's faded edge.
        outline(g, x, y, width, height, border, 10);
    }

    public static void frame(GuiGraphics g, int x, int y, int width, int height, int border, int fill) {
        frame(g, x, y, width, height, border, fill, 6);
    }

    public static void frame(GuiGraphics g, int x, int y, int width, int height, int border, int fill, float radius) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (!rounded()) {
            g.m_280637_(x, y, width, height, color(border));
            g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, color(fill));
            return;
        }
        RoundedSurface.fill(g, x, y, width, height, radius, color(fill));
        outline(g, x, y, width, height, border, radius);
    }

    public static void fill(GuiGraphics g, int x, int y, int width, int height, int value, float radius) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (rounded()) {
            RoundedSurface.fill(g, x, y, width, height, radius, color(value));
        } else {
            g.m_280509_(x, y, x + width, y + height, color(value));
        }
    }

    static int fixedAlphaColor(int value) {
        // Keeps the caller's alpha byte and drops any alpha change from the opacity setting or the
        // wallpaper factor.
        return (color(value) & 0x00ff_ffff) | (value & 0xff00_0000);
    }

    /** Draws an opaque popup pane with an outline. */
    public static void popup(GuiGraphics g, int x, int y, int width, int height) {
        opaqueFill(g, x, y, width, height, 0xff10_2431, 6);
        outline(g, x, y, width, height, 0xff2c_4655, 6);
    }

    /** Fills with the themed color at full opacity. */
    public static void opaqueFill(GuiGraphics g, int x, int y, int width, int height, int value, float radius) {
        // Forcing the top byte to 0xff makes the fill fully opaque whatever the theme opacity is.
        fixedAlphaFill(g, x, y, width, height, value | 0xff00_0000, radius);
    }

    public static void fixedAlphaFill(
            GuiGraphics g, int x, int y, int width, int height, int value, float radius) {
        int fill = fixedAlphaColor(value);
        if (rounded()) {
            RoundedSurface.fill(g, x, y, width, height, radius, fill);
        } else {
            g.m_280509_(x, y, x + width, y + height, fill);
        }
    }

    /** Draws one segment as a rounded capsule with feathered ends. */
    public static void stroke(GuiGraphics g, float startX, float startY, float endX, float endY, float width, int color) {
        // Draws in a rotated local frame: translate to the start, rotate by the segment angle,
        // then fill from -radius so the round caps extend half the width past both ends; e.g.
        // length 10 and width 2 gives a 12 by 2 capsule.
        float length = (float) Math.hypot(endX - startX, endY - startY);
        float radius = width / 2;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(startX, startY, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(endY - startY, endX - startX)));
        RoundedSurface.fill(g, -radius, -radius, length + width, width, radius, color(color));
        // Pops the pose so the rotation does not carry into later drawing.
        g.m_280168_().m_85849_();
    }

    public static void outline(GuiGraphics g, int x, int y, int width, int height, int border, float radius) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (rounded()) {
            RoundedSurface.outline(g, x, y, width, height, radius, softBorder(color(border)));
        } else {
            g.m_280637_(x, y, width, height, color(border));
        }
    }

    private static int softBorder(int color) {
        // Each channel is scaled by three quarters and lifted by 40, so 0 becomes 40 and 255
        // becomes 231 and never overflows a byte; alpha is scaled by three quarters too, so 255
        // becomes 191.
        int red = 40 + (color >> 16 & 0xff) * 3 / 4;
        int green = 40 + (color >> 8 & 0xff) * 3 / 4;
        int blue = 40 + (color & 0xff) * 3 / 4;
        int alpha = (color >>> 24) * 3 / 4;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
