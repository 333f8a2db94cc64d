// Stand-in for Minecraft's IntegratedServer (not its code): only the members this mod calls.
package net.minecraft.client.server;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

/** The server of a singleplayer world, which can be opened to the LAN on a port. */
public class IntegratedServer extends MinecraftServer {
    private volatile boolean published;

    public IntegratedServer(String levelName) {
        super(levelName, 8);
    }

    @Override
    public boolean m_129792_() {
        return true;
    }

    public boolean m_6992_() {
        return published;
    }

    /**
     * Ignores the cheats flag, which Minecraft applies to all players, and starts no LAN
     * broadcast.
     */
    public boolean m_7386_(GameType gameType, boolean cheats, int port) {
        try {
            m_129919_().m_9711_(null, port);
            this.port = port;
            this.published = true;
            if (gameType != null) m_7835_(gameType);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
