// Stand-in of org.lwjgl.opengl.GL14 for the mod's build and run: no GL context.
package org.lwjgl.opengl;

public class GL14 extends GL11 {
    public static final int GL_BLEND_DST_RGB = 0x80C8;
    public static final int GL_BLEND_SRC_RGB = 0x80C9;
    public static final int GL_BLEND_DST_ALPHA = 0x80CA;
    public static final int GL_BLEND_SRC_ALPHA = 0x80CB;
}
