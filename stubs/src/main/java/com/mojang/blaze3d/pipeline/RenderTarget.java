// Stand-in of com.mojang.blaze3d.pipeline.RenderTarget for the mod's build and run; not the game's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashMap;
import java.util.Map;

/**
 * A framebuffer of a given size with made-up buffer ids. Nothing is drawn into it (there are no pixels), so its
 * colour is whatever it was last cleared to.
 */
public abstract class RenderTarget {
    private static int nextId = 1;
    private static final Map<Integer, RenderTarget> BY_COLOR_TEXTURE = new HashMap<>();

    public int f_83915_;
    public int f_83916_;
    public int f_83920_;
    private int colorTextureId;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private int color;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83920_ = nextId++;
        this.colorTextureId = nextId++;
        BY_COLOR_TEXTURE.put(colorTextureId, this);
    }

    /** The target whose colour texture has this id, or null. */
    public static RenderTarget byColorTexture(int textureId) {
        return BY_COLOR_TEXTURE.get(textureId);
    }

    /** The colour every pixel has, as ABGR. */
    public int color() {
        return color;
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void m_83954_(boolean onOsx) {
        // Unlike the game, which clears the framebuffer on the GPU, this only stores the clear
        // colour as ABGR; (1, 0, 0, 1) gives 0xFF0000FF.
        color = channel(clearChannels[3]) << 24 | channel(clearChannels[2]) << 16 | channel(clearChannels[1]) << 8 | channel(clearChannels[0]);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    public void m_83947_(boolean setViewport) {
        if (f_83920_ < 0) throw new IllegalStateException("Render target was destroyed");
        if (setViewport) RenderSystem.viewport(0, 0, f_83915_, f_83916_);
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public void m_83930_() {
        BY_COLOR_TEXTURE.remove(colorTextureId);
        f_83920_ = -1;
        colorTextureId = -1;
    }
}
