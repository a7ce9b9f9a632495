// Stand-in of com.mojang.blaze3d.vertex.BufferUploader for the mod's build and run; not the game's code.
package com.mojang.blaze3d.vertex;

/** Takes finished buffers; there is no GPU, so the count of uploaded vertices is all that is kept. */
public class BufferUploader {
    private static long uploadedVertices;

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        uploadedVertices += buffer.vertexCount();
    }

}
