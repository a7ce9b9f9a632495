// Stand-in of com.mojang.blaze3d.platform.NativeImage for the mod's build and run; not the game's code.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Pixel data kept in memory, one int per pixel in the game's ABGR order (what it calls RGBA). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * Pixels live in a Java array here, not in native memory as in the game; useCalloc is ignored.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage source = ImageIO.read(stream);
        if (source == null) throw new IOException("Could not load image: not a readable image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                // ARGB -> ABGR: swap red and blue.
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    /** Reads the bound texture into this image; a render target's texture holds its clear colour (there are no pixels). */
    public void m_85045_(int level, boolean opaque) {
        com.mojang.blaze3d.pipeline.RenderTarget target = com.mojang.blaze3d.pipeline.RenderTarget.byColorTexture(com.mojang.blaze3d.systems.RenderSystem.boundTexture());
        int value = target == null ? 0 : target.color();
        java.util.Arrays.fill(pixels(), opaque ? value | 0xFF000000 : value);
    }

    /** Flips the rows: the top row becomes the bottom one. */
    public void m_85122_() {
        int[] data = pixels();
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(data, top * width, row, 0, width);
            System.arraycopy(data, bottom * width, data, top * width, width);
            System.arraycopy(row, 0, data, bottom * width, width);
        }
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
