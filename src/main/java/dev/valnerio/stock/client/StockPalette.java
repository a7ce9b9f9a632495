/*
 * Gives gain and loss colors from the current theme's stock color preference. Nonzero values get
 * green or red, and zero gets the neutral color.
 */
package dev.valnerio.stock.client;

import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.config.AppearancePreferences;

/** Gain and loss colors follow the user's green-up or red-up preference. */
public final class StockPalette {
    /** Color for unchanged values. */
    static final int NEUTRAL = 0xFF8CA6B2;
    private static final int GREEN = 0xFF2AE0A4;
    private static final int RED = 0xFFFF6179;

    private StockPalette() {}

    public static int gain() {
        return color(UiTheme.current().stockColors(), 1);
    }

    public static int loss() {
        return color(UiTheme.current().stockColors(), -1);
    }

    static int direction(long value) {
        return value > 0 ? gain() : value < 0 ? loss() : NEUTRAL;
    }

    static int color(AppearancePreferences.StockColors colors, int direction) {
        if (direction == 0) return NEUTRAL;
        boolean up = direction > 0;
        // With GREEN_UP, rises are green and falls are red. Any other preference swaps them.
        return up == (colors == AppearancePreferences.StockColors.GREEN_UP) ? GREEN : RED;
    }
}
