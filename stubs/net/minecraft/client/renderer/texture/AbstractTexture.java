// Stand-in for Minecraft's AbstractTexture (not its code): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture {
    public abstract BufferedImage image();
}
