/*
 * Holds at most one background image as a dynamic texture, keyed by a selection string that is
 * either a file path or a managed wallpaper name. importFile and select decode bytes through
 * install, which registers the new texture before releasing the old one. A failed importFile keeps
 * the previous image, while a failed select clears it. The raw bytes are kept so persist can copy
 * an external file into the wallpaper library. render draws a cropped, tinted region as a plain
 * blit, or through RoundedSurface when a radius is given.
 */
package dev.valnerio.client.theme;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.valnerio.config.AppearancePreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class UiBackground {
    /**
     * An empty string means no image; select compares against this value to skip reloading.
     */
    private static String selected = "";
    private static ResourceLocation texture;
    /**
     * Encoded bytes of the installed image, kept for persist; release sets it to null together
     * with texture.
     */
    private static byte[] png;
    private static int imageWidth;
    private static int imageHeight;

    private UiBackground() {}

    public static String importFile(Path source) throws IOException {
        byte[] bytes = BackgroundImage.read(source);
        install(source.toAbsolutePath().toString(), bytes);
        // Returns the absolute path stored as the selection, for use as the image setting.
        return selected;
    }

    /** Loads the chosen image; on failure the texture is cleared but the selection is kept so it isn't retried. */
    static void select(String value) {
        if (value.equals(selected)) {
            return;
        }
        if (value.isEmpty()) {
            release();
            selected = "";
            return;
        }
        try {
            install(
                    value,
                    AppearancePreferences.isManagedImage(value)
                            ? WallpaperLibrary.read(value)
                            : BackgroundImage.read(Path.of(value)));
        } catch (IOException | RuntimeException exception) {
            release();
            selected = value;
        }
    }

    private static void install(String identity, byte[] bytes) throws IOException {
        // Decoding happens before anything is released, so an IOException here leaves the current
        // texture and selection unchanged.
        NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
        DynamicTexture replacement = new DynamicTexture(image);
        replacement.m_117960_(true, false);
        ResourceLocation replacementTexture;
        try {
            replacementTexture =
                    Minecraft.m_91087_().m_91097_().m_118490_("valnerio_background", replacement);
        } catch (RuntimeException exception) {
            // If registration fails, the new texture is closed so its image is not left open, and
            // the old image stays active.
            replacement.close();
            throw exception;
        }
        // The old texture is released only after the replacement has registered.
        release();
        texture = replacementTexture;
        imageWidth = image.m_84982_();
        imageHeight = image.m_85084_();
        png = bytes;
        selected = identity;
    }

    private static void release() {
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(texture);
        }
        texture = null;
        png = null;
    }

    public static AppearancePreferences.Settings persist(AppearancePreferences.Settings settings)
            throws IOException {
        if (settings.image().isEmpty()) {
            return settings;
        }
        // The settings must name the image currently loaded with its bytes in memory; otherwise
        // there is nothing to copy and the save fails with image_missing.
        if (!settings.image().equals(selected) || png == null) {
            throw new IOException("image_missing");
        }
        if (AppearancePreferences.isManagedImage(settings.image())) {
            return settings;
        }
        // External files are copied into the library under their file name. The returned settings
        // point at that stored copy and keep the accent, opacity and focus values.
        String stored = WallpaperLibrary.importPng(
                png, Path.of(settings.image()).getFileName().toString());
        return settings.withAppearance(
                settings.accent(), settings.opacity(), stored, settings.focusX(), settings.focusY());
    }

    static void render(GuiGraphics g, int x, int y, int width, int height, AppearancePreferences.Settings settings) {
        render(g, x, y, width, height, settings, 0);
    }

    static void render(GuiGraphics g, int x, int y, int width, int height, AppearancePreferences.Settings settings, float radius) {
        if (texture == null || width <= 0 || height <= 0) {
            return;
        }
        // uv is the normalized source rectangle (u, v, width, height) for this target size and
        // focus point.
        float[] uv = BackgroundImage.crop(imageWidth, imageHeight, width, height, settings.focusX(), settings.focusY());
        int imageColor = BackgroundImage.renderColor(settings.brightness(), settings.opacity());
        if (radius > 0) {
            RoundedSurface.image(g, texture, x, y, width, height, radius, uv, imageColor);
            return;
        }
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The low byte of imageColor serves as the gray level for all three tint channels, and its
        // top byte as opacity.
        float component = (imageColor & 0xff) / 255f;
        float alpha = (imageColor >>> 24) / 255f;
        g.m_280246_(component, component, component, alpha);
        // The source region is converted back to texels, and its size is rounded and held at 1 or
        // more so a tiny crop still samples a texel.
        g.m_280411_(
                texture,
                x,
                y,
                width,
                height,
                uv[0] * imageWidth,
                uv[1] * imageHeight,
                Math.max(1, Math.round(uv[2] * imageWidth)),
                Math.max(1, Math.round(uv[3] * imageHeight)),
                imageWidth,
                imageHeight);
        // Flushes and resets the shader color to white so later GUI drawing is not tinted.
        g.m_280262_();
        g.m_280246_(1, 1, 1, 1);
    }
}
