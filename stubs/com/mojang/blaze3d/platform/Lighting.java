// Stand-in for Mojang's libraries' Lighting (not its code): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    /**
     * Does nothing in this stub, unlike the game's Lighting, which sets the shader light
     * directions.
     */
    public static void m_166384_() {
    }

    public static void m_84931_() {
    }
}
