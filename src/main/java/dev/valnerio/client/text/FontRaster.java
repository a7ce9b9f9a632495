package dev.valnerio.client.text;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.Tesselator;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Renders text into an offscreen image so callers can measure where its ink really lies. The text
 * is drawn opaque white over transparent black, so the low byte of every pixel (red, in the
 * image's ABGR order) is the ink coverage, 0 to 255.
 */
public final class FontRaster {
    /** Packed light for full brightness, as GUI text uses. */
    private static final int FULL_BRIGHT = 15728880;

    private FontRaster() {}

    /** One line of text placed at (x, y) in unscaled GUI units. */
    public record Line(FormattedCharSequence text, float x, float y) {}

    /**
     * Draws each line at (x * scale, y * scale) with glyphs scaled by scale into a fresh
     * width x height image, top row first. The caller owns and closes the image. Must run on the
     * render thread; afterwards the main framebuffer and its viewport are bound again.
     */
    public static NativeImage capture(Font font, List<Line> lines, int scale, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        TextureTarget target = new TextureTarget(width, height, false, Minecraft.f_91002_);
        try {
            // Transparent black, so pixels without ink read 0 in every channel.
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_);
            // Binding also sets the viewport to the target's size.
            target.m_83947_(true);
            // Text goes through the GUI projection, which spans the window in GUI units
            // (framebuffer size / GUI scale). With the viewport now on the target, one GUI unit
            // covers target width / GUI width pixels, so the pose divides that out again and
            // applies the requested scale: a GUI point (x, y) lands on pixel (x * scale, y * scale).
            float guiWidth = (float) (window.m_85441_() / window.m_85449_());
            float guiHeight = (float) (window.m_85442_() / window.m_85449_());
            // For example, a 1920x1080 framebuffer at GUI scale 2 is 960x540 GUI units. With a
            // 512-pixel-wide target and scale 4, x is scaled by 4 * 960 / 512 = 7.5, and 7.5 * 512
            // / 960 = 4 pixels per GUI unit.
            Matrix4f pose = new Matrix4f().scale(scale * guiWidth / width, scale * guiHeight / height, 1.0F);
            // A private immediate buffer, so batches still pending in the screen's own buffers are
            // neither drawn into the capture nor flushed early.
            MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
            for (Line line : lines) {
                // pose is the only transform applied, so no screen pose stack shifts the capture.
                font.m_272191_(line.text(), line.x(), line.y(), 0xFFFFFFFF, false, pose, buffers,
                        Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
            }
            buffers.m_109911_();
            NativeImage image = new NativeImage(width, height, false);
            try {
                RenderSystem.bindTexture(target.m_83975_());
                // If the read-back fails, the image is closed here. On success, ownership passes
                // to the caller.
                image.m_85045_(0, false);
                // Framebuffer rows start at the bottom; callers scan from the top.
                image.m_85122_();
            } catch (RuntimeException | Error failure) {
                image.close();
                throw failure;
            }
            return image;
        } finally {
            // This runs even when drawing throws, so the main framebuffer and its viewport are
            // always restored.
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
