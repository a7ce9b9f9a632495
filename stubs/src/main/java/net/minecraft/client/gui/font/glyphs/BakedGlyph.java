// Stand-in of net.minecraft.client.gui.font.glyphs.BakedGlyph for the mod's build and run; not the game's code.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;

/** A glyph quad; rendering emits its four corners into the consumer (no pixels anywhere). */
public class BakedGlyph {
    private final RenderType renderType;
    private final float u0, u1, v0, v1, left, right, up, down;

    public BakedGlyph(RenderType renderType, float u0, float u1, float v0, float v1, float left, float right, float up, float down) {
        this.renderType = renderType;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    /**
     * packedLight is ignored here and in m_95220_: no light value is written per vertex, while the
     * game's glyph adds one to each corner.
     */
    public void m_5626_(boolean italic, float x, float y, Matrix4f pose, VertexConsumer consumer,
                        float red, float green, float blue, float alpha, int packedLight) {
        float top = y + up, bottom = y + down;
        float slantTop = italic ? 1.0F - 0.25F * up : 0.0F, slantBottom = italic ? 1.0F - 0.25F * down : 0.0F;
        consumer.m_252986_(pose, x + left + slantTop, top, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(u0, v0).m_5752_();
        consumer.m_252986_(pose, x + left + slantBottom, bottom, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(u0, v1).m_5752_();
        consumer.m_252986_(pose, x + right + slantBottom, bottom, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(u1, v1).m_5752_();
        consumer.m_252986_(pose, x + right + slantTop, top, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(u1, v0).m_5752_();
    }

    public void m_95220_(Effect effect, Matrix4f pose, VertexConsumer consumer, int packedLight) {
        consumer.m_252986_(pose, effect.x0, effect.y0, effect.depth).m_85950_(effect.r, effect.g, effect.b, effect.a).m_7421_(u0, v0).m_5752_();
        consumer.m_252986_(pose, effect.x1, effect.y0, effect.depth).m_85950_(effect.r, effect.g, effect.b, effect.a).m_7421_(u0, v1).m_5752_();
        consumer.m_252986_(pose, effect.x1, effect.y1, effect.depth).m_85950_(effect.r, effect.g, effect.b, effect.a).m_7421_(u1, v1).m_5752_();
        consumer.m_252986_(pose, effect.x0, effect.y1, effect.depth).m_85950_(effect.r, effect.g, effect.b, effect.a).m_7421_(u1, v0).m_5752_();
    }

    /**
     * The display mode is ignored; the game picks a normal, see-through or polygon-offset type by
     * mode.
     */
    public RenderType m_181387_(Font.DisplayMode mode) {
        return renderType;
    }

    public static class Effect {
        protected final float x0, y0, x1, y1, depth, r, g, b, a;

        public Effect(float x0, float y0, float x1, float y1, float depth, float r, float g, float b, float a) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.depth = depth;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
}
