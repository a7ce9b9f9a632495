/*
 * Sizes and places header and opening-screen text on a grid of whole physical pixels. The physical
 * step, device pixels per GUI unit, drives every conversion: GUI widths are native widths times
 * step over guiScale, and available native widths reverse that. draw and drawWrapped get a
 * rasterized layer from StockHeaderRaster and place it by the layer's ink bounds, which are
 * divided by guiScale into GUI units. drawLayer then draws the layer as a tinted textured quad,
 * with an optional shadow, and restores shader color and blend state afterwards.
 */
package dev.valnerio.stock.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.valnerio.client.text.UiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Places a rasterized string by its measured ink geometry, snapped to physical pixels. Text that does not fit its
 * bounds is ellipsized and rasterized as one string.
 */
record StockHeaderText(double guiScale, int physicalStep) {
    /**
     * Rounds the target scale to a whole number of physical pixels per GUI unit, at least one.
     */
    static StockHeaderText of(double guiScale, float targetScale) {
        // Example: guiScale 2 with target 1.25 gives round(2.5) = 3 pixels per unit; a tiny
        // product still yields a step of 1.
        int physicalStep = Math.max(1, (int) Math.round(targetScale * guiScale));
        return new StockHeaderText(guiScale, physicalStep);
    }

    static StockHeaderText forHeader(
            double guiScale,
            int screenWidth,
            int fundsWidth,
            int backWidth,
            int cashWidth) {
        StockHeaderText preferred = of(guiScale, 1.25f);
        // The button widths and insets are reserved on both sides, not just the right, so the cash
        // label can sit centered on the screen with room for the buttons on each side.
        int required = preferred.width(cashWidth)
                + 2 * (12
                + preferred.buttonWidth(backWidth) + 6
                + preferred.buttonWidth(fundsWidth) + 12);
        // When the screen is too narrow for the 1.25 layout, falls back to a step of one GUI
        // unit's worth of pixels.
        return screenWidth >= required ? preferred : of(guiScale, 1f);
    }

    float scale() {
        // Example: step 3 at guiScale 2 gives 1.5.
        return (float) (physicalStep / guiScale);
    }

    int width(int nativeWidth) {
        // Rounds up so scaled text is never given less room than it needs. Example: step 3,
        // guiScale 2, native 100 gives 150.
        return (int) Math.ceil(nativeWidth * physicalStep / guiScale);
    }

    int availableWidth(int width) {
        // Inverse of width, truncated so the result never exceeds the room. Example: 150 GUI units
        // at step 3, guiScale 2 gives 100.
        return (int) (width * guiScale / physicalStep);
    }

    int buttonWidth(int nativeWidth) {
        return width(nativeWidth) + 20;
    }

    int buttonHeight(int lineHeight) {
        return 2 * (int) Math.ceil((lineHeight * scale() + 10f) / 2f);
    }

    float snap(float coordinate) {
        // Rounds to the nearest physical pixel. Example: 10.3 at guiScale 2 becomes 21 pixels, so
        // 10.5.
        return (float) (Math.round(coordinate * guiScale) / guiScale);
    }

    float inkX(StockLayout.Rect bounds, StockHeaderRaster.Bounds ink, boolean centered) {
        // Centered text puts the ink's center on the bounds' middle. Otherwise the leftmost inked
        // pixel lands on bounds.x, not the raster's padded edge.
        return snap(bounds.x() + (centered
                ? bounds.width() / 2f - (float) (ink.centerX() / guiScale)
                : -(float) (ink.left() / guiScale)));
    }

    float inkY(StockLayout.Rect bounds, StockHeaderRaster.Bounds ink) {
        return snap(bounds.y() + bounds.height() / 2f - (float) (ink.centerY() / guiScale));
    }

    float inkY(StockLayout.Rect bounds, StockHeaderRaster.Bounds ink, StockHeaderRaster.Slot slot) {
        float centered = inkY(bounds, ink);
        // BACK and FUNDS labels sit one physical pixel higher than true center; other slots keep
        // the centered value.
        return slot == StockHeaderRaster.Slot.BACK || slot == StockHeaderRaster.Slot.FUNDS
                ? snap(centered - (float) (1 / guiScale)) : centered;
    }

    /**
     * Draws the text in the primary color, ellipsized when it is wider than the bounds.
     */
    void draw(StockHeaderRaster.Slot slot, GuiGraphics graphics, Font font, Component text,
              StockLayout.Rect bounds, boolean centered) {
        draw(slot, graphics, font, text, bounds, centered, UiText.primary());
    }

    void draw(StockHeaderRaster.Slot slot, GuiGraphics graphics, Font font, Component text,
              StockLayout.Rect bounds, boolean centered, int color) {
        // Measures in native units so the comparison below is unaffected by the step.
        int available = availableWidth(bounds.width());
        MutableComponent ellipsis = Component.m_237113_("…").m_6270_(text.m_7383_());
        // Text that fits is drawn unchanged. Otherwise it is cut short so the prefix plus the
        // ellipsis fit, and the result is rebuilt as one literal with the original style so it
        // rasterizes as one string.
        Component shown = font.m_92852_(text) <= available ? text
                : Component.m_237113_(font.m_92854_(text,
                        Math.max(0, available - font.m_92852_(ellipsis))).getString() + "…")
                .m_6270_(text.m_7383_());
        StockHeaderRaster.Layer layer = StockHeaderRaster.get(
                slot, graphics, font, shown, physicalStep);
        float x = inkX(bounds, layer.ink(), centered);
        float y = inkY(bounds, layer.ink(), slot);
        drawLayer(graphics, layer, bounds, x, y, color);
    }

    /**
     * Draws wrapped text clipped to the viewport and returns the maximum scroll offset.
     */
    int drawWrapped(GuiGraphics graphics, Font font, Component text,
                    StockLayout.Rect viewport, int scroll, int color) {
        StockHeaderRaster.Layer layer = StockHeaderRaster.get(
                StockHeaderRaster.Slot.OPENING, graphics, font, text,
                physicalStep, Math.max(1, availableWidth(viewport.width() - 8)));
        // Wraps at the viewport width less 8, converted to native units and kept at least 1.
        // Content height is the ink height in GUI units, rounded up.
        int contentHeight = (int) Math.ceil((layer.ink().bottom() - layer.ink().top()) / guiScale);
        // Zero when the content fits, so the caller's scroll range collapses.
        int maxScroll = Math.max(0, contentHeight - viewport.height());
        float x = inkX(viewport, layer.ink(), true);
        // Scroll is clamped to the maximum. The ink top sits at the viewport top at scroll zero
        // and moves up by the scroll amount.
        float y = snap((float) (viewport.y() - Math.min(scroll, maxScroll))
                - (float) (layer.ink().top() / guiScale));
        drawLayer(graphics, layer, viewport, x, y, color);
        return maxScroll;
    }

    private void drawLayer(GuiGraphics graphics, StockHeaderRaster.Layer layer,
                           StockLayout.Rect bounds, float x, float y, int color) {
        // Layer size is in physical pixels, so dividing by guiScale gives the quad's GUI extent.
        float right = x + (float) (layer.width() / guiScale);
        float bottom = y + (float) (layer.height() / guiScale);
        graphics.m_280262_();
        graphics.m_280588_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
        // Cloned because the array is read back in finally after drawMask overwrites the shader
        // color.
        float[] previousColor = RenderSystem.getShaderColor().clone();
        boolean previousBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, layer.texture().m_117963_());
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            // The shadow is drawn first, one GUI unit down and right, so the main text covers it.
            if (UiText.shadow()) {
                float offset = 1f;
                drawMask(matrix, x + offset, y + offset, right + offset, bottom + offset,
                        UiText.shadowColor(color));
            }
            // The texture set above is tinted by the color set in drawMask.
            drawMask(matrix, x, y, right, bottom, color);
        } finally {
            // Restore the shader color and blend state seen before drawing.
            RenderSystem.setShaderColor(previousColor[0], previousColor[1],
                    previousColor[2], previousColor[3]);
            if (!previousBlend) RenderSystem.disableBlend();
            graphics.m_280618_();
        }
    }

    private static void drawMask(Matrix4f matrix, float x, float y, float right, float bottom,
                                 int color) {
        // Unpacks ARGB. The unsigned shift keeps alpha in 0 to 255 even when the sign bit is set,
        // as in 0xFF colors.
        RenderSystem.setShaderColor(
                (color >> 16 & 255) / 255f,
                (color >> 8 & 255) / 255f,
                (color & 255) / 255f,
                (color >>> 24) / 255f);
        BufferBuilder vertices = Tesselator.m_85913_().m_85915_();
        vertices.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners go bottom-left, bottom-right, top-right, top-left, so each maps to the matching
        // texture corner, with v = 0 at the top.
        vertices.m_252986_(matrix, x, bottom, 0f).m_7421_(0f, 1f).m_5752_();
        vertices.m_252986_(matrix, right, bottom, 0f).m_7421_(1f, 1f).m_5752_();
        vertices.m_252986_(matrix, right, y, 0f).m_7421_(1f, 0f).m_5752_();
        vertices.m_252986_(matrix, x, y, 0f).m_7421_(0f, 0f).m_5752_();
        BufferUploader.m_231202_(vertices.m_231175_());
    }
}
