// Stand-in of net.minecraft.client.renderer.ShaderInstance for the mod's build and run; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

/** A named shader program and its vertex format; there is no GPU program behind it. */
public class ShaderInstance {
    private final String name;
    private final VertexFormat format;

    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }
}
