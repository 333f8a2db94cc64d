// Stand-in for Mojang's libraries' RenderSystem (not its code): only the members this mod calls.
package com.mojang.blaze3d.systems;

/** The draw state GuiGraphics reads: the shader colour. Blending is always on for the image. */
public final class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static volatile Thread renderThread;

    private RenderSystem() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    /**
     * Changes no state in this stub, unlike the game's RenderSystem, which turns on GL blending.
     */
    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }
}
