/*
 * Draws rounded rectangles as quads in two layers: an opaque inner shape inset by a feather width,
 * and a ring that fades to alpha zero at the true edge, which gives a soft anti-aliased rim. The
 * feather is about one physical pixel, derived from the pose scale and the window's GUI scale.
 * fill and outline write into the graphics buffer source and then flush it. image flushes pending
 * GUI drawing, sets blending and a position-texture-color shader itself, and uploads its own quad
 * buffer, mapping each vertex's local position into the uv crop rectangle.
 */
package dev.valnerio.client.theme;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws anti-aliased rounded surfaces by fading their silhouette to transparent.
 */
final class RoundedSurface {
    private RoundedSurface() {}

    static void fill(GuiGraphics g, float x, float y, float width, float height, float radius, int color) {
        if (width <= 0 || height <= 0 || color >>> 24 == 0) {
            return;
        }
        float limit = RoundedGeometry.radius(width, height, radius);
        // Capping the feather at half the shorter side keeps innerW and innerH from going
        // negative; e.g. a 1-unit-tall bar at scale 1 gets feather 0.5 and an inner height of 0.
        float feather = Math.min(feather(g), Math.min(width, height) / 2f);
        VertexConsumer out = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        float innerW = width - 2f * feather;
        float innerH = height - 2f * feather;
        // The inner corner radius shrinks by the feather so its arc stays concentric with the
        // outer arc; e.g. radius 10 with feather 0.5 gives 9.5.
        float innerR = Math.max(0, limit - feather);
        // Same RGB with zero alpha, used at the outer edge so the fade changes only alpha instead
        // of blending toward black.
        int clear = color & 0x00ffffff;
        // Each of the 36 arc points emits two quads, and next wraps from 35 back to 0 to close the
        // loop.
        for (int i = 0; i < RoundedGeometry.POINTS; i++) {
            int next = (i + 1) % RoundedGeometry.POINTS;
            float cx = x + feather + RoundedGeometry.x(innerW, innerR, i);
            float cy = y + feather + RoundedGeometry.y(innerH, innerR, i);
            float nx = x + feather + RoundedGeometry.x(innerW, innerR, next);
            float ny = y + feather + RoundedGeometry.y(innerH, innerR, next);
            // The fourth corner repeats the third, so this quad collapses into a triangle from the
            // center to the inner arc segment and fills the opaque interior.
            vertex(out, pose, x + width / 2f, y + height / 2f, color);
            vertex(out, pose, nx, ny, color);
            vertex(out, pose, cx, cy, color);
            // This quad spans from the inner arc segment out to the matching segment of the
            // full-size outline, with clear color on the outside, forming the faded rim.
            vertex(out, pose, cx, cy, color);
            vertex(out, pose, cx, cy, color);
            vertex(out, pose, nx, ny, color);
            vertex(out, pose, x + RoundedGeometry.x(width, limit, next), y + RoundedGeometry.y(height, limit, next), clear);
            vertex(out, pose, x + RoundedGeometry.x(width, limit, i), y + RoundedGeometry.y(height, limit, i), clear);
        }
        // Flushes the buffered quads now so that later drawing layers on top of them.
        g.m_280262_();
    }

    static void outline(GuiGraphics g, float x, float y, float width, float height, float radius, int color) {
        if (width <= 0 || height <= 0 || color >>> 24 == 0) {
            return;
        }
        float limit = RoundedGeometry.radius(width, height, radius);
        float feather = Math.min(feather(g), Math.min(width, height) / 8f);
        float line = Math.min(0.7f, Math.min(width, height) / 4f);
        VertexConsumer out = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // Three concentric bands: a fade from clear at the outer edge, then a solid band of width
        // line, then a fade back to clear inward, leaving the interior undrawn.
        band(out, pose, x, y, width, height, limit, 0, feather, color & 0x00ffffff, color);
        band(out, pose, x, y, width, height, limit, feather, feather + line, color, color);
        band(out, pose, x, y, width, height, limit, feather + line, feather * 2 + line, color, color & 0x00ffffff);
        g.m_280262_();
    }

    /**
     * Emits one quad per arc segment between two insets of the same rounded rectangle. The outer
     * and inner edges get separate colors, so the band can be a gradient.
     */
    private static void band(
            VertexConsumer out, Matrix4f pose, float x, float y, float width, float height, float radius, float outside, float inside, int outsideColor, int insideColor) {
        for (int i = 0; i < RoundedGeometry.POINTS; i++) {
            int next = (i + 1) % RoundedGeometry.POINTS;
            insetVertex(out, pose, x, y, width, height, radius, outside, i, outsideColor);
            insetVertex(out, pose, x, y, width, height, radius, inside, i, insideColor);
            insetVertex(out, pose, x, y, width, height, radius, inside, next, insideColor);
            insetVertex(out, pose, x, y, width, height, radius, outside, next, outsideColor);
        }
    }

    private static void insetVertex(
            VertexConsumer out, Matrix4f pose, float x, float y, float width, float height, float radius, float inset, int index, int color) {
        // Shrinking the radius by the inset keeps each contour parallel to the outer one; once the
        // inset passes the radius, the radius stays at zero and the corners are square.
        float shapedRadius = Math.max(0, radius - inset);
        vertex(
                out,
                pose,
                x + inset + RoundedGeometry.x(width - inset * 2f, shapedRadius, index),
                y + inset + RoundedGeometry.y(height - inset * 2f, shapedRadius, index),
                color);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, int color) {
        // ARGB is unpacked into separate channels; the unsigned shift keeps alpha values above
        // 0x7f from going negative.
        out.m_252986_(pose, x, y, 0).m_6122_(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, color >>> 24)
                .m_5752_();
    }

    private static float feather(GuiGraphics g) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // The length of the pose's first column is its x scale, and multiplying by the GUI scale
        // gives physical pixels per unit, so the feather is one physical pixel; e.g. scale 2 gives
        // 0.5, and the result never exceeds 1.
        double scale = Math.hypot(pose.m00(), pose.m01()) * Minecraft.m_91087_().m_91268_().m_85449_();
        return (float) (1 / Math.max(1, scale));
    }

    /** Draws a cropped texture inside the rounded rectangle, fading its edge to transparent. */
    static void image(
            GuiGraphics g,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            float radius,
            float[] uv,
            int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        float limit = RoundedGeometry.radius(width, height, radius);
        // This division is integer division, so odd sizes round the cap down; e.g. a 5-high image
        // caps the feather at 2.
        float feather = Math.min(feather(g), Math.min(width, height) / 2);
        // Pending GUI geometry is flushed first so it lands beneath the image, which is drawn
        // through its own buffer below.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        out.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < RoundedGeometry.POINTS; i++) {
            int next = (i + 1) % RoundedGeometry.POINTS;
            // These coordinates are relative to the image origin; imageVertex adds x and y and
            // derives the texture coordinates from the same local offsets.
            float cx = feather + RoundedGeometry.x(width - 2f * feather, Math.max(0, limit - feather), i);
            float cy = feather + RoundedGeometry.y(height - 2f * feather, Math.max(0, limit - feather), i);
            float nx = feather + RoundedGeometry.x(width - 2f * feather, Math.max(0, limit - feather), next);
            float ny = feather + RoundedGeometry.y(height - 2f * feather, Math.max(0, limit - feather), next);
            imageVertex(out, pose, x, y, width / 2f, height / 2f, width, height, uv, color);
            imageVertex(out, pose, x, y, nx, ny, width, height, uv, color);
            imageVertex(out, pose, x, y, cx, cy, width, height, uv, color);
            imageVertex(out, pose, x, y, cx, cy, width, height, uv, color);
            imageVertex(out, pose, x, y, cx, cy, width, height, uv, color);
            imageVertex(out, pose, x, y, nx, ny, width, height, uv, color);
            imageVertex(
                    out,
                    pose,
                    x,
                    y,
                    RoundedGeometry.x(width, limit, next),
                    RoundedGeometry.y(height, limit, next),
                    width,
                    height,
                    uv,
                    color & 0x00ffffff);
            imageVertex(out, pose, x, y, RoundedGeometry.x(width, limit, i), RoundedGeometry.y(height, limit, i), width, height, uv, color & 0x00ffffff);
        }
        // Uploads and draws the built quads immediately, then turns blending off again.
        BufferUploader.m_231202_(out.m_231175_());
        RenderSystem.disableBlend();
    }

    private static void imageVertex(
            VertexConsumer out, Matrix4f pose, int x, int y, float localX, float localY, int width, int height, float[] uv, int color) {
        // uv holds the crop's u, v, width and height in normalized units, so a local position
        // scales linearly into it; e.g. localX = width/2 samples u = uv[0] + uv[2]/2.
        out.m_252986_(pose, x + localX, y + localY, 0)
                .m_7421_(uv[0] + localX / width * uv[2], uv[1] + localY / height * uv[3])
                .m_6122_(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, color >>> 24)
                .m_5752_();
    }
}
