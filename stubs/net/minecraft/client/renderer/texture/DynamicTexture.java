// Stand-in for Minecraft's DynamicTexture (not its code): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    public BufferedImage image() {
        return pixels.image();
    }
}
