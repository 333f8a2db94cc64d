// Stand-in for Minecraft's Util (not its code): only the members this mod calls.
package net.minecraft;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class Util {
    /**
     * Always reports LINUX, unlike the game, which detects the system it runs on.
     */
    public static OS m_137581_() {
        return OS.LINUX;
    }

    /** Opens a file or link with the desktop's program for it, where there is a desktop. */
    public enum OS {
        LINUX;

        public void m_137644_(File file) {
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file);
            } catch (Exception ignored) {}
        }

        public void m_137648_(URI uri) {
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(uri);
            } catch (Exception ignored) {}
        }
    }
}
