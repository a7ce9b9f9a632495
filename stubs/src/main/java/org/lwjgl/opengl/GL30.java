// Stand-in of org.lwjgl.opengl.GL30 for the mod's build and run: no GL context, framebuffer bindings are kept.
package org.lwjgl.opengl;

public class GL30 extends GL14 {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    public static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    public static void glBindFramebuffer(int target, int framebuffer) {
        INTEGERS.put(target == GL_READ_FRAMEBUFFER ? GL_READ_FRAMEBUFFER_BINDING : GL_DRAW_FRAMEBUFFER_BINDING, framebuffer);
    }

    /**
     * Copies nothing; real GL blits the rectangle.
     */
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                         int dstX1, int dstY1, int mask, int filter) { }
}
