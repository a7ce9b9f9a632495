// Stand-in of net.minecraft.client.renderer.GameRenderer for the mod's build and run; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

public class GameRenderer {
    /**
     * The game loads these on resource reload; here they are fixed instances and never null.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }
}
