// Stand-in of com.mojang.blaze3d.pipeline.MainTarget for the mod's build and run; not the game's code.
package com.mojang.blaze3d.pipeline;

/** The window's own framebuffer. */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(width, height);
    }
}
