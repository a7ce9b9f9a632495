// Stand-in of com.mojang.blaze3d.pipeline.TextureTarget for the mod's build and run; not the game's code.
package com.mojang.blaze3d.pipeline;

/** An offscreen render target. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
        m_83954_(onOsx);
    }
}
