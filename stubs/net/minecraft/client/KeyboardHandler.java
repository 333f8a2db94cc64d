// Stand-in for Minecraft's KeyboardHandler (not its code): only the members this mod calls.
package net.minecraft.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/** The clipboard: the system's where there is a display, else one kept in memory. */
public class KeyboardHandler {
    private volatile String headlessClipboard = "";

    /**
     * Uses the AWT clipboard, or a field when headless, where the game reads the clipboard through
     * GLFW.
     */
    public String m_90876_() {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                return data != null ? data.toString() : "";
            } catch (Exception e) {
                return "";
            }
        }
        return headlessClipboard;
    }

    public void m_90911_(String text) {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
                return;
            } catch (Exception ignored) {}
        }
        headlessClipboard = text;
    }
}
