package dev.valnerio.client.theme;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Small textures of library wallpapers for the gallery tiles, loaded on first draw and kept until
 * the gallery lets go of them. Each image is shrunk first, so a page of large wallpapers does not
 * hold full-size textures.
 */
public final class WallpaperThumbnails {
    /** Longest side of a thumbnail in pixels; tiles are under 100 GUI units wide. */
    private static final int MAX_SIZE = 256;
    /** Drawn where a wallpaper could not be read, so the tile does not look empty or broken. */
    private static final int MISSING_FILL = 0xFF1B2A33;

    private final Map<String, Thumbnail> cache = new HashMap<>();

    /** A loaded thumbnail; a null texture marks a wallpaper that failed to load, so it is not retried every frame. */
    private record Thumbnail(ResourceLocation texture, int width, int height) {
        static final Thumbnail FAILED = new Thumbnail(null, 0, 0);
    }

    /** Releases every thumbnail whose id is not in the list. */
    public void retain(List<String> ids) {
        cache.entrySet().removeIf(entry -> {
            if (ids.contains(entry.getKey())) {
                return false;
            }
            release(entry.getValue());
            return true;
        });
    }

    /** Draws the wallpaper cropped to cover the box, centred, with rounded corners when radius > 0. */
    public void render(GuiGraphics graphics, String id, int x, int y, int width, int height, float radius) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Failures are cached as well, so a broken wallpaper is retried only after retain() drops
        // it or close() clears the cache.
        Thumbnail thumbnail = cache.computeIfAbsent(id, WallpaperThumbnails::load);
        if (thumbnail.texture() == null) {
            UiTheme.fill(graphics, x, y, width, height, MISSING_FILL, radius);
            return;
        }
        float[] uv = BackgroundImage.crop(thumbnail.width(), thumbnail.height(), width, height, 0.5, 0.5);
        if (radius > 0) {
            RoundedSurface.image(graphics, thumbnail.texture(), x, y, width, height, radius, uv, 0xFFFFFFFF);
            return;
        }
        // The region is rounded and is at least one pixel, so an extreme crop still samples the
        // texture.
        graphics.m_280411_(
                thumbnail.texture(),
                x,
                y,
                width,
                height,
                uv[0] * thumbnail.width(),
                uv[1] * thumbnail.height(),
                Math.max(1, Math.round(uv[2] * thumbnail.width())),
                Math.max(1, Math.round(uv[3] * thumbnail.height())),
                thumbnail.width(),
                thumbnail.height());
    }

    /** Releases every thumbnail. */
    public void close() {
        cache.values().forEach(WallpaperThumbnails::release);
        cache.clear();
    }

    private static Thumbnail load(String id) {
        NativeImage image = null;
        try {
            image = NativeImage.m_85058_(new ByteArrayInputStream(WallpaperLibrary.read(id)));
            // If shrinking fails, image still holds the source, which the catch closes.
            image = shrink(image);
            DynamicTexture texture = new DynamicTexture(image);
            texture.m_117960_(true, false);
            int width = image.m_84982_();
            int height = image.m_85084_();
            // From here the texture owns the image and closes it when released.
            image = null;
            try {
                TextureManager textures = Minecraft.m_91087_().m_91097_();
                // If registering throws, the texture, and the image with it, is closed here
                // because no Thumbnail will hold it.
                return new Thumbnail(textures.m_118490_("valnerio_wallpaper_thumbnail", texture), width, height);
            } catch (RuntimeException exception) {
                texture.close();
                throw exception;
            }
        } catch (IOException | RuntimeException exception) {
            if (image != null) {
                image.close();
            }
            // Any read, decode or texture failure ends here, and the result is cached like a
            // success.
            return Thumbnail.FAILED;
        }
    }

    private static void release(Thumbnail thumbnail) {
        if (thumbnail.texture() != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(thumbnail.texture());
        }
    }

    /**
     * Shrinks by a whole factor so the longer side is at most MAX_SIZE, averaging each block of
     * source pixels channel by channel. A 1920x1080 image becomes 240x135 (factor 8). The source is
     * closed when a smaller copy is returned.
     */
    static NativeImage shrink(NativeImage source) {
        int width = source.m_84982_();
        int height = source.m_85084_();
        // This is ceiling division. 1920 gives (1920 + 255) / 256 = 8, 256 gives 1, and 257 gives
        // 2.
        int factor = (Math.max(width, height) + MAX_SIZE - 1) / MAX_SIZE;
        if (factor <= 1) {
            return source;
        }
        // Floor division drops the leftover edge pixels. max(1) keeps extreme shapes valid, so
        // 2000x3 becomes 250x1.
        int smallWidth = Math.max(1, width / factor);
        int smallHeight = Math.max(1, height / factor);
        NativeImage result = new NativeImage(smallWidth, smallHeight, false);
        try {
            for (int y = 0; y < smallHeight; y++) {
                for (int x = 0; x < smallWidth; x++) {
                    long[] sums = new long[4];
                    int count = 0;
                    // Blocks are clipped at the source edge, which is why count is tracked rather
                    // than assumed to be factor squared. In the 2000x3 case each block has 8x3
                    // pixels.
                    for (int dy = 0; dy < factor && y * factor + dy < height; dy++) {
                        for (int dx = 0; dx < factor && x * factor + dx < width; dx++) {
                            int pixel = source.m_84985_(x * factor + dx, y * factor + dy);
                            // The four channels are averaged separately; their order does not
                            // matter because each is put back where it came from.
                            for (int channel = 0; channel < 4; channel++) {
                                // The shift binds tighter than the mask, and channel 0 is the low
                                // byte.
                                sums[channel] += pixel >>> channel * 8 & 0xFF;
                            }
                            count++;
                        }
                    }
                    int averaged = 0;
                    for (int channel = 0; channel < 4; channel++) {
                        // Adding count / 2 rounds to nearest. count is never 0, because every
                        // block starts inside the source.
                        averaged |= (int) ((sums[channel] + count / 2) / count) << channel * 8;
                    }
                    result.m_84988_(x, y, averaged);
                }
            }
        } catch (RuntimeException | Error failure) {
            // On failure the source stays open, because the caller still holds it and closes it.
            result.close();
            throw failure;
        }
        // The source is closed only when a smaller copy replaces it.
        source.close();
        return result;
    }
}
