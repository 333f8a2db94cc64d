// Stand-in for Minecraft's OverlayTexture (not its code): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = 0xA0000;
}
