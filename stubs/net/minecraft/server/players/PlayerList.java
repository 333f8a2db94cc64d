// Stand-in for Minecraft's PlayerList (not its code): only the members this mod calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server: placed when their login is accepted, removed when they leave. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    protected final int f_11193_;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.f_11193_ = maxPlayers;
    }

    public void m_11261_(Connection connection, ServerPlayer player) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player);
        connection.m_129505_(listener);
        player.m_284548_().addEntity(player);
        players.add(player);
        ResourceKey<net.minecraft.world.level.Level> overworld = new ResourceKey<>(new ResourceLocation("dimension"), new ResourceLocation("overworld"));
        // Only the login packet is sent, while vanilla also loads saved player data and sends
        // abilities, recipes, tags, position and the player list.
        listener.m_9829_(new ClientboundLoginPacket(player.m_19879_(), false, server.m_130008_(), null, Set.of(overworld), server.m_206579_(),
            new ResourceKey<>(new ResourceLocation("dimension_type"), new ResourceLocation("overworld")), overworld, 0L, f_11193_, 10, 10,
            false, true, false, false, Optional.empty(), 0));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void m_11286_(ServerPlayer player) {
        if (players.remove(player)) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
