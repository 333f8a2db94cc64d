// Stand-in for Minecraft's GuiGraphics (not its code): only the members this mod calls.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Paints fills, text and texture blits into an image, through the pose stack's transform. */
public class GuiGraphics {
    private final BufferedImage target;
    private final TextureManager textures;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(BufferedImage target, TextureManager textures) {
        this.target = target;
        this.textures = textures;
    }

    private Graphics2D graphics() {
        Graphics2D g = target.createGraphics();
        g.setTransform(pose.last());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        float[] shader = RenderSystem.getShaderColor();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, color[3] * shader[3]))));
        return g;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /**
     * Does nothing here, while the game's flush draws the batched buffers.
     */
    public void m_280262_() {
    }

    /**
     * Only the alpha part is used, through the composite in graphics(); the game's setColor tints
     * by all four parts.
     */
    public void m_280246_(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D g = graphics();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.dispose();
    }

    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) return x;
        String plain = Font.strip(text);
        // Forces opaque only when alpha is exactly 0, where the game's Font does so whenever the
        // top six alpha bits are 0, so alphas of 1 to 3 differ.
        int alpha = (argb >>> 24) == 0 ? 0xFF000000 : 0;
        Graphics2D g = graphics();
        g.setFont(Font.AWT_FONT);
        if (shadow) {
            g.setColor(new Color(((argb | alpha) & 0xFCFCFC) >> 2 | ((argb | alpha) & 0xFF000000), true));
            g.drawString(plain, x + 1, y + 8);
        }
        g.setColor(new Color(argb | alpha, true));
        g.drawString(plain, x, y + 7);
        g.dispose();
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int argb) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, argb, true);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage image = textures.image(texture);
        float sx = image.getWidth() / (float) textureWidth;
        float sy = image.getHeight() / (float) textureHeight;
        Graphics2D g = graphics();
        g.drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy), Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
        g.dispose();
    }
}
