// Stand-in for Minecraft's ClientLevel (not its code): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** The world the client is in; leaving it closes the connection (or stops the singleplayer server). */
public class ClientLevel {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_7462_() {
        if (minecraft.m_91403_() != null) minecraft.m_91403_().m_104910_().m_129507_();
    }
}
