package dev.valnerio.client.widget;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.valnerio.client.theme.UiTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Fills the sort button glyphs described by {@link SortIconGeometry}. */
final class SortIcon {
    /** Width of the outer fade, in GUI units, so the filled edges do not look jagged. */
    private static final float FEATHER = 0.5F;

    private SortIcon() {
    }

    static void draw(GuiGraphics graphics, TerminalIconButton.Icon icon, float centerX, float centerY, boolean enabled) {
        int color = SortIconGeometry.color(UiTheme.current().accent(), enabled);
        List<SortIconGeometry.Shape> shapes = switch (icon) {
            case ADDED -> SortIconGeometry.ADDED;
            case PRICE -> SortIconGeometry.PRICE;
            case TRADES -> SortIconGeometry.TRADES;
        };
        VertexConsumer out = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        for (SortIconGeometry.Shape shape : shapes) {
            fill(out, pose, centerX + shape.x(), centerY + shape.y(), shape, color);
        }
        // Flushes so the icon is drawn before anything layered on top of the button.
        graphics.m_280262_();
    }

    /**
     * Each pair of neighbouring directions gives one quad from the hole's edge out to the outline
     * (a plain fan when the hole is 0), then a thin quad fading the outline to transparent.
     */
    private static void fill(VertexConsumer out, Matrix4f pose, float x, float y, SortIconGeometry.Shape shape, int color) {
        List<SortIconGeometry.Point> points = shape.points();
        float hole = shape.hole();
        int clear = color & 0x00FFFFFF;
        for (int i = 0; i < points.size(); i++) {
            SortIconGeometry.Point point = points.get(i);
            SortIconGeometry.Point next = points.get((i + 1) % points.size());
            // A ray that found no edge has an infinite length and is left out.
            if (!Float.isFinite(point.radius()) || !Float.isFinite(next.radius())) continue;
            vertex(out, pose, x, y, point, hole, color);
            vertex(out, pose, x, y, point, point.radius(), color);
            vertex(out, pose, x, y, next, next.radius(), color);
            vertex(out, pose, x, y, next, hole, color);

            vertex(out, pose, x, y, point, point.radius(), color);
            vertex(out, pose, x, y, point, point.radius() + FEATHER, clear);
            vertex(out, pose, x, y, next, next.radius() + FEATHER, clear);
            vertex(out, pose, x, y, next, next.radius(), color);
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, SortIconGeometry.Point direction,
            float distance, int color) {
        out.m_252986_(pose, x + direction.cos() * distance, y + direction.sin() * distance, 0)
                .m_6122_(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                .m_5752_();
    }
}
