// Stand-in for Mojang's libraries' Window (not its code): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window's size in GUI pixels; the handle is 0 as there is no GLFW window in this stand-in. */
public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long m_85439_() {
        return 0L;
    }

    public int m_85445_() {
        return width;
    }

    public int m_85446_() {
        return height;
    }
}
