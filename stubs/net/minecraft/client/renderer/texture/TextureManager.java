// Stand-in for Minecraft's TextureManager (not its code): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

/** Textures by id: registered ones, else read from assets/<namespace>/<path> on the classpath. */
public class TextureManager {
    private final Map<ResourceLocation, BufferedImage> textures = new ConcurrentHashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture.image());
    }

    public BufferedImage image(ResourceLocation id) {
        return textures.computeIfAbsent(id, key -> {
            try (InputStream in = TextureManager.class.getResourceAsStream("/assets/" + key.m_135827_() + "/" + key.m_135815_())) {
                BufferedImage read = in != null ? ImageIO.read(in) : null;
                // A missing or unreadable file gives a blank 1x1 image here, where Minecraft uses
                // its missing texture.
                return read != null ? read : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            } catch (Exception e) {
                return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        });
    }
}
