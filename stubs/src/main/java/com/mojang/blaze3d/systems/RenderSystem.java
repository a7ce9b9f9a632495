// Stand-in of com.mojang.blaze3d.systems.RenderSystem for the mod's build and run; not the game's code.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Keeps the render state the mod sets and reads back; nothing reaches a GPU. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] clearColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final boolean[] colorMask = {true, true, true, true};
    private static final Object[] shaderTextures = new Object[12];
    private static final int[] viewport = new int[4];
    private static final int[] blend = {770, 771, 1, 0};
    private static boolean blendEnabled;
    private static boolean cullEnabled = true;
    private static boolean depthTestEnabled;
    private static boolean depthMask = true;
    private static boolean scissorEnabled;
    private static ShaderInstance shader;
    private static int boundTexture;

    public static void enableBlend() { blendEnabled = true; }

    public static void disableBlend() { blendEnabled = false; }

    public static void defaultBlendFunc() { blendFuncSeparate(770, 771, 1, 0); }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blend[0] = srcRgb;
        blend[1] = dstRgb;
        blend[2] = srcAlpha;
        blend[3] = dstAlpha;
    }

    public static void enableCull() { cullEnabled = true; }

    public static void disableCull() { cullEnabled = false; }

    public static void enableDepthTest() { depthTestEnabled = true; }

    public static void disableDepthTest() { depthTestEnabled = false; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    /**
     * Keeps only the flag and ignores the box, whereas the game also sets the scissor rectangle.
     */
    public static void enableScissor(int x, int y, int width, int height) { scissorEnabled = true; }

    public static void disableScissor() { scissorEnabled = false; }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorMask[0] = red;
        colorMask[1] = green;
        colorMask[2] = blue;
        colorMask[3] = alpha;
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public static void viewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void bindTexture(int textureId) {
        boundTexture = textureId;
    }

    public static int boundTexture() {
        return boundTexture;
    }

    /**
     * Stores the location itself, whereas the game stores the id of the loaded texture. A unit
     * outside 0 to 11 throws here, but the game ignores it.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures[unit] = texture;
    }

    public static void setShaderTexture(int unit, int textureId) {
        shaderTextures[unit] = textureId;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }}
