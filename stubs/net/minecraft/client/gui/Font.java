// Stand-in for Minecraft's Font (not its code): only the members this mod calls.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Text measured with a small java.awt font, close to the game's 9-pixel line height. */
public class Font {
    public static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    public int m_92895_(String text) {
        if (text == null) return 0;
        synchronized (MEASURE) {
            return MEASURE.getFontMetrics(AWT_FONT).stringWidth(strip(text));
        }
    }

    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int end = text.length();
        while (end > 0 && m_92895_(text.substring(0, end)) > maxWidth) end--;
        return text.substring(0, end);
    }

    /** Drops the section-sign formatting codes, which the game draws as colours. */
    public static String strip(String text) {
        return text.replaceAll("§.", "");
    }
}
