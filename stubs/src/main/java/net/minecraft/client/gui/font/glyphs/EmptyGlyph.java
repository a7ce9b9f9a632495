// Stand-in of net.minecraft.client.gui.font.glyphs.EmptyGlyph for the mod's build and run; not the game's code.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;

/** The glyph of a blank character: it has an advance but draws nothing. */
public class EmptyGlyph extends BakedGlyph {
    public EmptyGlyph() {
        super(null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public void m_5626_(boolean italic, float x, float y, Matrix4f pose, VertexConsumer consumer,
                        float red, float green, float blue, float alpha, int packedLight) {
    }
}
