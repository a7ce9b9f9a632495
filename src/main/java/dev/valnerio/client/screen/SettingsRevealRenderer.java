/*
 * Draws the switch between two GUI pages as a quarter-ellipse wipe growing from the top-right
 * corner of the given bounds. Partway through, the settings page is drawn into an offscreen
 * TextureTarget over a copy of what is already on screen. The personal page is then drawn
 * normally, and a triangle fan textured with that copy is laid over it, ending in a feathered edge
 * and a faint accent glow. The target is kept in page between frames and rebuilt when the viewport
 * size changes. Every GL setting the method changes is captured first and put back in finally
 * blocks.
 */
package dev.valnerio.client.screen;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

final class SettingsRevealRenderer implements AutoCloseable {
    /**
     * Number of wedges in the quarter arc; each covers π/192 radians, so together they span 0 to
     * π/2.
     */
    private static final int SEGMENTS = 96;
    private TextureTarget page;

    void render(
            GuiGraphics graphics,
            int width,
            int height,
            TradeScreenLayout.Rect bounds,
            double progress,
            Runnable personal,
            Runnable settings) {
        // At either end only one page is visible, so the target is released and that page is drawn
        // directly: personal at 0 or below, settings at 1 or above.
        if (progress <= 0.0 || progress >= 1.0) {
            close();
            (progress <= 0.0 ? personal : settings).run();
            return;
        }
        graphics.m_280262_();
        // Bindings, viewport and depth write mask are read first so the finally block can restore
        // the caller's framebuffer state even if the settings page throws.
        int beforeDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int beforeRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean depth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            // The target is rebuilt when absent or when its stored size no longer matches the
            // viewport's width and height, so the blit below copies pixel for pixel.
            if (page == null || page.f_83915_ != viewport[2] || page.f_83916_ != viewport[3]) {
                close();
                page = new TextureTarget(viewport[2], viewport[3], true, Minecraft.f_91002_);
            }
            // The current draw framebuffer becomes the read source and its viewport region is
            // copied into the target; the settings page is then drawn over this copy, so anything
            // it leaves uncovered shows what was already on screen.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, beforeDraw);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, page.f_83920_);
            GL30.glBlitFramebuffer(
                    viewport[0],
                    viewport[1],
                    viewport[0] + viewport[2],
                    viewport[1] + viewport[3],
                    0,
                    0,
                    page.f_83915_,
                    page.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT,
                    GL11.GL_NEAREST);
            page.m_83947_(true);
            // Depth writes are forced on before the clear because glClear skips the depth buffer
            // while the depth mask is off; only depth is reset, the copied colour stays.
            RenderSystem.depthMask(true);
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            settings.run();
            graphics.m_280262_();
            // After drawing, alpha is set to 1 across the target so that, when sampled below, only
            // the vertex alpha decides how much of the settings page shows.
            flattenAlpha();
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, beforeDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, beforeRead);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.depthMask(depth);
        }
        personal.run();
        graphics.m_280262_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        // Bounds inset by 2 go through the current pose matrix and are rounded inward (ceil on the
        // minimum, floor on the maximum); this m_280588_ is matched by the m_280618_ in the outer
        // finally.
        Vector3f minimum = matrix.transformPosition(bounds.x() + 2, bounds.y() + 2, 0.0F, new Vector3f());
        Vector3f maximum =
                matrix.transformPosition(bounds.right() - 2, bounds.bottom() - 2, 0.0F, new Vector3f());
        graphics.m_280588_(
                (int) Math.ceil(minimum.x),
                (int) Math.ceil(minimum.y),
                (int) Math.floor(maximum.x),
                (int) Math.floor(maximum.y));
        boolean wasDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        int sourceColor = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationColor = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, page.m_83975_());
            // radius is a fraction of the bounds' width and height. softInner marks where the
            // feather starts and is clamped at 0, so while radius is under 0.008 only a fading
            // band is drawn.
            double radius = SettingsTransition.radius(progress);
            double feather = SettingsTransition.FEATHER;
            double softInner = Math.max(0.0, radius - feather);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // Each wedge emits nine vertices: one opaque triangle from the corner to softInner,
            // then two triangles fading from alpha 255 at softInner to 0 at radius, 864 vertices
            // in all.
            for (int step = 0; step < SEGMENTS; step++) {
                // With vertex's formula, angle 0 runs along the top edge leftward and π/2 runs
                // down the right edge.
                double angle = Math.PI * step / (SEGMENTS * 2.0);
                double next = Math.PI * (step + 1) / (SEGMENTS * 2.0);
                vertex(builder, matrix, bounds, 0.0, angle, width, height, 255);
                vertex(builder, matrix, bounds, softInner, angle, width, height, 255);
                vertex(builder, matrix, bounds, softInner, next, width, height, 255);
                vertex(builder, matrix, bounds, softInner, angle, width, height, 255);
                vertex(builder, matrix, bounds, radius, angle, width, height, 0);
                vertex(builder, matrix, bounds, radius, next, width, height, 0);
                vertex(builder, matrix, bounds, softInner, angle, width, height, 255);
                vertex(builder, matrix, bounds, radius, next, width, height, 0);
                vertex(builder, matrix, bounds, softInner, next, width, height, 255);
            }
            BufferUploader.m_231202_(builder.m_231175_());
            // The glow uses a tighter region, inset by 10, whose m_280588_ is paired with the
            // m_280618_ in the inner finally.
            Vector3f revealMinimum =
                    matrix.transformPosition(bounds.x() + 10, bounds.y() + 10, 0.0F, new Vector3f());
            Vector3f revealMaximum =
                    matrix.transformPosition(bounds.right() - 10, bounds.bottom() - 10, 0.0F, new Vector3f());
            graphics.m_280588_(
                    (int) Math.ceil(revealMinimum.x),
                    (int) Math.ceil(revealMinimum.y),
                    (int) Math.floor(revealMaximum.x),
                    (int) Math.floor(revealMaximum.y));
            try {
                glow(graphics, bounds, radius, progress);
                graphics.m_280262_();
            } finally {
                graphics.m_280618_();
            }
        } finally {
            graphics.m_280618_();
            RenderSystem.setShaderColor(
                    shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            RenderSystem.blendFuncSeparate(sourceColor, destinationColor, sourceAlpha, destinationAlpha);
            if (wasDepth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (wasCull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (wasBlend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Writes alpha 1 into every pixel of the bound framebuffer and leaves RGB alone, since only
     * the alpha channel is enabled in the colour mask. Scissor is turned off for the clear because
     * glClear obeys the scissor box. Clear colour, colour mask and scissor are restored
     * afterwards.
     */
    private static void flattenAlpha() {
        float[] clearColor = new float[4];
        int[] colorMask = new int[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, colorMask);
        boolean hadScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (hadScissor) {
            RenderSystem.disableScissor();
        }
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        RenderSystem.clearColor(
                clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        RenderSystem.colorMask(
                colorMask[0] != 0,
                colorMask[1] != 0,
                colorMask[2] != 0,
                colorMask[3] != 0);
        if (hadScissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Places a point on a quarter-ellipse centred on the top-right corner, scaled separately by
     * width and height: radius √2 at angle π/4 gives x = right − width and y = top + height, the
     * bottom-left corner. Texture coordinates are the transformed position over width and height,
     * with v flipped because framebuffer texture rows start at the bottom.
     */
    private static void vertex(
            BufferBuilder builder,
            Matrix4f matrix,
            TradeScreenLayout.Rect bounds,
            double radius,
            double angle,
            int width,
            int height,
            int alpha) {
        float x = (float) (bounds.right() - bounds.width() * radius * Math.cos(angle));
        float y = (float) (bounds.y() + bounds.height() * radius * Math.sin(angle));
        Vector3f transformed = matrix.transformPosition(x, y, 0.0F, new Vector3f());
        builder
                .m_252986_(matrix, x, y, 0.0F)
                .m_7421_(transformed.x / width, 1.0F - transformed.y / height)
                .m_6122_(255, 255, 255, alpha)
                .m_5752_();
    }

    /**
     * Draws a thin accent band along the wipe edge. Its alpha is round(38·sin(π·progress)): 0 at
     * both ends, 38 at 0.5 and round(38 × 0.309) = 12 at 0.1. Per wedge, two quads share a
     * full-alpha edge at radius − 0.004 and fade to 0 at 0.014 inside and outside it.
     */
    private static void glow(
            GuiGraphics graphics,
            TradeScreenLayout.Rect bounds,
            double radius,
            double progress) {
        int color = UiTheme.current().accent();
        int alpha = (int) Math.round(38.0 * Math.sin(Math.PI * progress));
        VertexConsumer consumer =
                graphics.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        for (int step = 0; step < SEGMENTS; step++) {
            double angle = Math.PI * step / (SEGMENTS * 2.0);
            double next = Math.PI * (step + 1) / (SEGMENTS * 2.0);
            for (int offset = -1; offset <= 1; offset += 2) {
                lightVertex(consumer, matrix, bounds, Math.max(0.0, radius - 0.004), angle, color, alpha);
                lightVertex(consumer, matrix, bounds, Math.max(0.0, radius - 0.004), next, color, alpha);
                lightVertex(
                        consumer,
                        matrix,
                        bounds,
                        Math.max(0.0, radius - 0.004 + offset * 0.014),
                        next,
                        color,
                        0);
                lightVertex(
                        consumer,
                        matrix,
                        bounds,
                        Math.max(0.0, radius - 0.004 + offset * 0.014),
                        angle,
                        color,
                        0);
            }
        }
    }

    /**
     * Same ellipse mapping as vertex but at z 600 and without texture coordinates; red, green and
     * blue come from bits 16–23, 8–15 and 0–7, and alpha replaces the top byte.
     */
    private static void lightVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            TradeScreenLayout.Rect bounds,
            double radius,
            double angle,
            int color,
            int alpha) {
        consumer
                .m_252986_(
                        matrix,
                        (float) (bounds.right() - bounds.width() * radius * Math.cos(angle)),
                        (float) (bounds.y() + bounds.height() * radius * Math.sin(angle)),
                        600.0F)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .m_5752_();
    }

    @Override
    public void close() {
        // Without a target this does nothing. Otherwise the caller's draw and read bindings are
        // read before m_83930_ and bound again afterwards, so callers see the same bindings.
        if (page == null) {
            return;
        }
        int beforeDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int beforeRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        page.m_83930_();
        page = null;
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, beforeDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, beforeRead);
    }
}
