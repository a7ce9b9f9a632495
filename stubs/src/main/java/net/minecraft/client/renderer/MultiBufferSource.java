// Stand-in of net.minecraft.client.renderer.MultiBufferSource for the mod's build and run; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    /** One builder shared by all render types: a batch ends (and is uploaded) when the type changes or on flush. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        private RenderType current;

        public BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (current != type) {
                m_109911_();
                builder.m_166779_(type.m_173186_(), type.m_110508_());
                current = type;
            }
            return builder;
        }

        public void m_109911_() {
            if (current == null) return;
            current = null;
            // Draws without the render state setup the game's types apply.
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }
}
