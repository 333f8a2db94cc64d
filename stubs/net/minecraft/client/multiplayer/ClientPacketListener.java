// Stand-in for Minecraft's ClientPacketListener (not its code): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** The client's side of a server connection: the players it knows. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<String, PlayerInfo> players = new ConcurrentHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile self) {
        this.minecraft = minecraft;
        this.connection = connection;
        // Lists the own profile at once; Minecraft's list fills only from the server's player info
        // packets.
        players.put(self.getName(), new PlayerInfo(self));
    }

    public Connection m_104910_() {
        return connection;
    }

    public Collection<PlayerInfo> m_105142_() {
        return players.values();
    }

    @Override
    public void handle(Object msg) {
    }

    @Override
    public void m_7026_(Component reason) {
        minecraft.execute(() -> {
            if (minecraft.m_91403_() == this) {
                minecraft.m_91399_();
                minecraft.m_91152_(new TitleScreen());
            }
        });
    }
}
