/*
 * Holds the client's appearance choices as twelve Forge config values and converts between them
 * and the immutable Settings record. define registers the values under an "appearance" section and
 * must run before load, save or set, because the static value fields stay null until then. load
 * reads every value into a Settings, whose constructor enforces the same ranges the config
 * declares. save writes a Settings back, persists it and restores the earlier values if persisting
 * throws. The two-argument save wraps that with the same rollback for terminal shortcut entries.
 */
package dev.valnerio.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** User appearance preferences stored in the client config. */
public final class AppearancePreferences {
    /**
     * Names accepted after the "builtin:" prefix by isManagedImage; for example
     * "builtin:jade_mist" passes and "builtin:jade" does not.
     */
    public static final List<String> BUILTIN_WALLPAPERS = List.of(
        "stellar_roam", "cat_nap", "jade_mist", "dusk_city", "obsidian_flow");
    private AppearancePreferences() {}

    public static final int DEFAULT_ACCENT = 0x20D9EB;
    public static final int DEFAULT_TEXT_COLOR = 0xE8F6F8;
    /**
     * Ten 24-bit RGB values, the first equal to DEFAULT_ACCENT.
     */
    public static final int[] PRESETS = {
        0x20D9EB, 0x459CFA, 0x8185FF, 0xB880F5, 0xF59CCB,
        0xEC698D, 0xF48C70, 0xEABC60, 0x53BD88, 0x6DE0BA
    };

    /**
     * Assigned only by define; any read or write through these fields before define runs fails
     * with a NullPointerException.
     */
    private static ForgeConfigSpec.IntValue accent;
    private static ForgeConfigSpec.IntValue opacity;
    private static ForgeConfigSpec.IntValue brightness;
    private static ForgeConfigSpec.IntValue customTextColor;
    private static ForgeConfigSpec.ConfigValue<String> image;
    private static ForgeConfigSpec.DoubleValue focusX;
    private static ForgeConfigSpec.DoubleValue focusY;
    private static ForgeConfigSpec.EnumValue<Style> style;
    private static ForgeConfigSpec.EnumValue<StockColors> stockColors;
    private static ForgeConfigSpec.EnumValue<TextColorMode> textColorMode;
    private static ForgeConfigSpec.BooleanValue terminalEffects;
    private static ForgeConfigSpec.BooleanValue textShadow;

    /** Visual style. */
    public enum Style { CLASSIC, ROUNDED }

    /** Price movement colors. */
    public enum StockColors { GREEN_UP, RED_UP }
    public enum TextColorMode { LIGHT, DARK, CUSTOM }

    /**
     * Each with* method copies every field except the ones it replaces and goes back through the
     * validating constructor, so an out-of-range replacement throws IllegalArgumentException
     * instead of producing a partly valid record.
     */
    public record Settings(
        int accent,
        int opacity,
        String image,
        double focusX,
        double focusY,
        Style style,
        StockColors stockColors,
        int brightness,
        boolean terminalEffects,
        TextColorMode textColorMode,
        int customTextColor,
        boolean textShadow
    ) {
        public Settings {
            // The ranges match those given to define: colors 0 to 0xFFFFFF, opacity 30 to 100,
            // brightness 0 to 100 and focus 0 to 1. The isFinite checks are needed because NaN
            // fails every comparison, so both NaN < 0 and NaN > 1 are false and NaN would
            // otherwise pass. Only null is rejected for image; its content is not checked here.
            if (accent < 0 || accent > 0xFFFFFF || opacity < 30 || opacity > 100
                || image == null || style == null || stockColors == null
                || brightness < 0 || brightness > 100 || textColorMode == null
                || customTextColor < 0 || customTextColor > 0xFFFFFF
                || !Double.isFinite(focusX) || !Double.isFinite(focusY)
                || focusX < 0 || focusX > 1 || focusY < 0 || focusY > 1) {
                throw new IllegalArgumentException("Invalid appearance settings");
            }
        }

        public Settings withStyle(Style nextStyle) {
            return new Settings(accent, opacity, image, focusX, focusY, nextStyle, stockColors,
                brightness, terminalEffects, textColorMode, customTextColor, textShadow);
        }

        public Settings withAppearance(int nextAccent, int nextOpacity, String nextImage,
                                       double nextFocusX, double nextFocusY) {
            return new Settings(nextAccent, nextOpacity, nextImage, nextFocusX, nextFocusY, style, stockColors,
                brightness, terminalEffects, textColorMode, customTextColor, textShadow);
        }

        public Settings withStockColors(StockColors nextColors) {
            return new Settings(accent, opacity, image, focusX, focusY, style, nextColors,
                brightness, terminalEffects, textColorMode, customTextColor, textShadow);
        }

        public Settings withBrightness(int nextBrightness) {
            return new Settings(accent, opacity, image, focusX, focusY, style, stockColors, nextBrightness,
                terminalEffects, textColorMode, customTextColor, textShadow);
        }

        public Settings withTerminalEffects(boolean enabled) {
            return new Settings(accent, opacity, image, focusX, focusY, style, stockColors, brightness, enabled,
                textColorMode, customTextColor, textShadow);
        }

        public Settings withTextColor(TextColorMode nextMode, int nextCustomColor) {
            return new Settings(accent, opacity, image, focusX, focusY, style, stockColors, brightness,
                terminalEffects, nextMode, nextCustomColor, textShadow);
        }

        public Settings withTextShadow(boolean enabled) {
            return new Settings(accent, opacity, image, focusX, focusY, style, stockColors, brightness,
                terminalEffects, textColorMode, customTextColor, enabled);
        }

        public static Settings defaults() {
            // Mirrors the defaults passed to define, so a fresh config loads to a record equal to
            // defaults().
            return new Settings(DEFAULT_ACCENT, 95, "", 0.5, 0.5, Style.CLASSIC, StockColors.GREEN_UP, 65, true,
                TextColorMode.LIGHT, DEFAULT_TEXT_COLOR, true);
        }
    }

    public static void define(ForgeConfigSpec.Builder builder) {
        builder.push("appearance");
        accent = builder.defineInRange("accent", DEFAULT_ACCENT, 0, 0xFFFFFF);
        opacity = builder.defineInRange("backgroundOpacity", 95, 30, 100);
        // Accepts only a String that is empty or passes isManagedImage.
        image = builder.define("backgroundImage", "", v -> v instanceof String s
            && (s.isEmpty() || isManagedImage(s)));
        focusX = builder.defineInRange("backgroundFocusX", 0.5, 0, 1);
        focusY = builder.defineInRange("backgroundFocusY", 0.5, 0, 1);
        style = builder.defineEnum("style", Style.CLASSIC);
        stockColors = builder.defineEnum("stockColors", StockColors.GREEN_UP);
        brightness = builder.defineInRange("backgroundBrightness", 65, 0, 100);
        terminalEffects = builder.define("terminalEffects", true);
        textColorMode = builder.defineEnum("textColorMode", TextColorMode.LIGHT);
        customTextColor = builder.defineInRange("customTextColor", DEFAULT_TEXT_COLOR, 0, 0xFFFFFF);
        textShadow = builder.define("textShadow", true);
        builder.pop();
    }

    public static Settings load() {
        return new Settings(accent.get(), opacity.get(), image.get(),
            focusX.get(), focusY.get(), style.get(), stockColors.get(), brightness.get(),
            terminalEffects.get(), textColorMode.get(), customTextColor.get(), textShadow.get());
    }

    /**
     * Accepts "user:" followed by exactly 64 lowercase hexadecimal characters and ".png", or
     * "builtin:" followed by a name in BUILTIN_WALLPAPERS; substring(8) strips the eight-character
     * "builtin:" prefix. Uppercase hex, any other prefix and null all return false.
     */
    public static boolean isManagedImage(String image) {
        return image != null && (image.matches("user:[0-9a-f]{64}\\.png")
            || (image.startsWith("builtin:") && BUILTIN_WALLPAPERS.contains(image.substring(8))));
    }

    public static void save(Settings value) {
        // Checked here because Settings accepts any non-null image, while the backgroundImage
        // validator allows only an empty or managed name.
        if (!value.image().isEmpty() && !isManagedImage(value.image())) {
            throw new IllegalArgumentException("Only a wallpaper library entry may be persisted");
        }
        // Captured before set so the in-memory values can be put back if persisting fails, keeping
        // memory and the stored file in step.
        Settings previous = load();
        set(value);
        try {
            // The accent value's save is the single persistence step for all twelve values just
            // set.
            accent.save();
        } catch (RuntimeException failure) {
            set(previous);
            throw failure;
        }
    }

    public static void save(Settings value, List<TerminalShortcutPreferences.Entry> shortcuts) {
        // Shortcuts are set before the nested save so that the write it performs sees them. If
        // anything in that save throws, including the image check, the earlier shortcut list is
        // restored and the failure is rethrown.
        List<TerminalShortcutPreferences.Entry> previous = TerminalShortcutPreferences.load();
        TerminalShortcutPreferences.set(shortcuts);
        try {
            save(value);
        } catch (RuntimeException failure) {
            TerminalShortcutPreferences.set(previous);
            throw failure;
        }
    }

    private static void set(Settings value) {
        accent.set(value.accent());
        opacity.set(value.opacity());
        image.set(value.image());
        focusX.set(value.focusX());
        focusY.set(value.focusY());
        style.set(value.style());
        stockColors.set(value.stockColors());
        brightness.set(value.brightness());
        terminalEffects.set(value.terminalEffects());
        textColorMode.set(value.textColorMode());
        customTextColor.set(value.customTextColor());
        textShadow.set(value.textShadow());
    }
}
