// Stand-in of net.minecraft.client.renderer.RenderType for the mod's build and run; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * This stub holds only a name, format and mode; the game's render types also carry shader,
 * texture, blending and other draw state.
 */
public class RenderType {
    private static final RenderType GUI = new RenderType("gui", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    private static final RenderType TEXT = new RenderType("text", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        this.name = name;
        this.format = format;
        this.mode = mode;
    }

    public static RenderType m_285907_() {
        return GUI;
    }

    /** The text layer glyphs draw into. */
    public static RenderType text() {
        return TEXT;
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
