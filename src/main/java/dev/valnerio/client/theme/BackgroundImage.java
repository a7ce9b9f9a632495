package dev.valnerio.client.theme;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Reading a chosen wallpaper file, and the crop and tint used to draw it. */
final class BackgroundImage {
    /** The eight bytes every PNG file starts with. */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private BackgroundImage() {}

    /**
     * PNG bytes of the image in the file. A PNG is returned as read; a JPEG is decoded and written
     * again as PNG, because the texture loader only reads PNG. Anything that does not decode is
     * refused with "unsupported_image".
     */
    static byte[] read(Path file) throws IOException {
        // The whole file is held in memory, both for decoding and for the PNG returned unchanged.
        byte[] bytes = Files.readAllBytes(file);
        // Decoding both kinds also rejects a truncated or mislabelled PNG before it reaches the
        // texture loader.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            throw new IOException("unsupported_image");
        }
        // A PNG that decoded is returned byte for byte, so any metadata it carries is kept.
        if (bytes.length >= PNG_SIGNATURE.length
                && Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            return bytes;
        }
        // JPEG has no alpha; the decoded RGB image is written as is.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer accepts the image type.
        if (!ImageIO.write(image, "png", png)) {
            throw new IOException("unsupported_image");
        }
        return png.toByteArray();
    }

    /**
     * The part of an image that covers a box without stretching, as {u0, v0, uSpan, vSpan} in
     * fractions of the image. The image is scaled until it fills the box, and the overflowing
     * side is cut so that the focus point of the image sits at the same fraction of the box:
     * focus 0 keeps the left (top) edge, 0.5 the centre and 1 the right (bottom) edge.
     * For example a 200x100 image in a 100x100 box gives uSpan 0.5, and focusX 0.5 gives u0 0.25.
     */
    static float[] crop(int imageWidth, int imageHeight, int boxWidth, int boxHeight, double focusX, double focusY) {
        // Degenerate sizes fall back to the whole image, so no division by zero happens.
        if (imageWidth <= 0 || imageHeight <= 0 || boxWidth <= 0 || boxHeight <= 0) {
            return new float[] {0, 0, 1, 1};
        }
        double imageAspect = (double) imageWidth / imageHeight;
        double boxAspect = (double) boxWidth / boxHeight;
        // A wider image keeps its full height and loses width, a taller one the other way round.
        double uSpan = imageAspect > boxAspect ? boxAspect / imageAspect : 1;
        double vSpan = imageAspect > boxAspect ? 1 : imageAspect / boxAspect;
        double u0 = (1 - uSpan) * clamp(focusX);
        double v0 = (1 - vSpan) * clamp(focusY);
        return new float[] {(float) u0, (float) v0, (float) uSpan, (float) vSpan};
    }

    private static double clamp(double fraction) {
        // NaN or infinite focus values fall back to the centre. Others are clamped so the crop
        // stays inside the image.
        return Double.isFinite(fraction) ? Math.max(0, Math.min(1, fraction)) : 0.5;
    }

    /**
     * ARGB colour the image is multiplied by: alpha from the opacity (30 to 100 percent) and the
     * same grey in all three channels from the brightness (0 to 100 percent). For example
     * brightness 65 and opacity 95 give 0xF2A6A6A6.
     */
    static int renderColor(int brightness, int opacity) {
        // Clamping keeps each channel within 0..255 so it cannot spill into its neighbour. For
        // example, 65 * 255 / 100 = 165.75, which rounds to 166 (0xA6).
        int grey = Math.round(Math.max(0, Math.min(100, brightness)) * 255 / 100f);
        int alpha = Math.round(Math.max(0, Math.min(100, opacity)) * 255 / 100f);
        // An alpha above 127 sets the sign bit, but the int still holds the intended ARGB bits.
        return alpha << 24 | grey << 16 | grey << 8 | grey;
    }
}
