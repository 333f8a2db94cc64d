// Stand-in for Minecraft's ServerLoginPacketListenerImpl (not its code): only the members this mod calls.
package net.minecraft.server.network;

import java.util.UUID;
import java.nio.charset.StandardCharsets;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A connecting player's login. The plain wire's first line is the player's name (the hello); the login
 * then waits in NEGOTIATING, where the loader's login queries are answered, until it is ready to accept,
 * and is dropped after 600 ticks.
 */
public class ServerLoginPacketListenerImpl implements PacketListener {
    private static final int MAX_TICKS_BEFORE_LOGIN = 600;

    final Connection connection;
    private volatile State state = State.HELLO;
    private int tick;
    private final MinecraftServer server;
    private volatile GameProfile gameProfile;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    @Override
    public void handle(Object msg) {
        if (state == State.HELLO && msg instanceof String name && name.matches("[A-Za-z0-9_]{1,16}")) {
            // With authentication on, this picks a random UUID and skips the encryption and
            // session-server check that vanilla runs, while the offline id is built the same way
            // as vanilla's.
            UUID id = server.m_129797_() ? UUID.randomUUID() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            gameProfile = new GameProfile(id, name);
            state = State.NEGOTIATING;
        } else if (msg instanceof ServerboundCustomQueryPacket query) {
            m_7223_(query);
        }
    }

    /** A reply to a login query; in this stand-in every query is answered once the client replies. */
    public void m_7223_(ServerboundCustomQueryPacket packet) {
        if (state == State.NEGOTIATING && packet.m_179825_() != null) state = State.READY_TO_ACCEPT;
    }

    public void m_9933_() {
        if (state == State.READY_TO_ACCEPT) {
            state = State.ACCEPTED;
            ServerPlayer player = new ServerPlayer(server.m_129783_(), gameProfile);
            server.m_6846_().m_11261_(connection, player);
        } else if (state != State.ACCEPTED && ++tick >= MAX_TICKS_BEFORE_LOGIN) {
            m_10053_(Component.m_237113_("Took too long to log in"));
        }
    }

    public void m_10053_(Component reason) {
        connection.channel().writeAndFlush("disconnect " + reason.getString());
        connection.m_129507_();
    }

    @Override
    public void m_7026_(Component reason) {
    }

    public enum State {
        HELLO, KEY, AUTHENTICATING, NEGOTIATING, READY_TO_ACCEPT, DELAY_ACCEPT, ACCEPTED
    }
}
