package dev.valnerio.client.text;

import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.config.AppearancePreferences;

/**
 * Colour and shadow rules for UI text.
 */
public final class UiText {
    /** Offset of the text drop shadow in GUI pixels. */
    public static final float SHADOW_OFFSET = 1.0f;

    /** Content inset from a panel's edge. */
    public static final int CONTENT_PADDING = 8;

    private UiText() {
    }

    /** Semantic colour roles for UI text. */
    public enum Role {
        PRIMARY,
        SECONDARY,
        DISABLED,
        ACCENT,
        WARNING;

        public int color() {
            return switch (this) {
                case PRIMARY -> UiText.primary();
                case SECONDARY -> UiText.secondary();
                case DISABLED -> UiText.disabled();
                case ACCENT -> UiText.accent();
                case WARNING -> 0xFFF0A12A; // amber warning ink
            };
        }
    }

    public static int primary() {
        return primary(UiTheme.current());
    }

    public static int primary(final AppearancePreferences.Settings settings) {
        // The alpha is always forced opaque, so a custom colour's own alpha bits are ignored.
        return 0xFF000000 | switch (settings.textColorMode()) {
            case LIGHT -> 0xE8F6F8;
            case DARK -> 0x171B20;
            case CUSTOM -> settings.customTextColor();
        };
    }

    public static int secondary() {
        return secondary(primary());
    }

    /** Opaque colour with each RGB channel of {@code primary} scaled by 0.82 and raised by 23.04. */
    public static int secondary(final int primary) {
        int rgb = 0xFF000000;
        // Covers only blue, green and red at shifts 0, 8 and 16, and the alpha set above stays
        // fixed.
        for (int shift = 0; shift <= 16; shift += 8) {
            final int channel = primary >> shift & 0xFF;
            // Worked example: a channel of 255 becomes round(209.1 + 23.04) = 232, and 0 becomes
            // 23, so results stay in 0 to 255.
            rgb |= (int) Math.round(channel * 0.82 + 23.04) << shift;
        }
        return rgb;
    }

    /** Whether UI text draws a drop shadow. */
    public static boolean shadow() {
        return UiTheme.current().textShadow();
    }

    /**
     * Black shadow carrying the foreground's alpha; an alpha of 3 or less is treated as fully
     * opaque.
     */
    public static int shadowColor(final int color) {
        // The unsigned shift keeps alpha in 0 to 255 even when the colour is negative as an int.
        final int alpha = color >>> 24;
        // Small alphas are treated as unset, so a colour built without an alpha still casts a
        // fully opaque shadow.
        return (alpha <= 3 ? 255 : alpha) << 24;
    }

    /** Disabled text uses the secondary ink. */
    public static int disabled() {
        return secondary();
    }

    /** The theme accent colour, made opaque. */
    public static int accent() {
        return 0xFF000000 | UiTheme.current().accent();
    }
}
