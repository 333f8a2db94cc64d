// Stand-in for Minecraft's ServerConnectionListener (not its code): only the members this mod calls.
package net.minecraft.server.network;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.string.StringDecoder;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

/**
 * The server's TCP listener. Each accepted socket becomes a Connection, the channel's "packet_handler";
 * on the plain wire every line in is a message and every packet out is written as one line of text.
 */
public class ServerConnectionListener {
    private final MinecraftServer server;
    private final List<Connection> connections = Collections.synchronizedList(new CopyOnWriteArrayList<>());
    private final List<ChannelFuture> channels = new CopyOnWriteArrayList<>();
    private EventLoopGroup group;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public synchronized void m_9711_(InetAddress address, int port) throws java.io.IOException {
        if (group == null) group = new NioEventLoopGroup(2);
        ChannelFuture future = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    Connection connection = new Connection(ch);
                    // No read-timeout handler is installed, so an idle connection stays open until
                    // the 600-tick login limit, or for good after login, while vanilla adds a
                    // 30-second timeout.
                    ch.pipeline()
                        .addLast("splitter", new LineBasedFrameDecoder(32768))
                        .addLast("decoder", new StringDecoder(StandardCharsets.UTF_8))
                        .addLast("encoder", new MessageToByteEncoder<Object>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
                                out.writeCharSequence(msg.toString().replace('\n', ' ') + "\n", StandardCharsets.UTF_8);
                            }
                        })
                        .addLast("packet_handler", connection);
                    connection.m_129505_(new ServerLoginPacketListenerImpl(server, connection));
                    connections.add(connection);
                    ch.closeFuture().addListener(f -> connections.remove(connection));
                }
            })
            .bind(address, port);
        try {
            future.syncUninterruptibly();
        } catch (Exception e) {
            throw new java.io.IOException("Could not bind port " + port, e);
        }
        channels.add(future);
    }

    public List<Connection> m_184193_() {
        return connections;
    }

    /** Runs each connection's login tick on the server thread. */
    public void m_9721_() {
        for (Connection connection : connections) {
            if (connection.m_129538_() instanceof ServerLoginPacketListenerImpl login) login.m_9933_();
        }
    }

    public synchronized void m_9718_() {
        for (ChannelFuture future : channels) future.channel().close().syncUninterruptibly();
        channels.clear();
        for (Connection connection : connections) connection.m_129507_();
        if (group != null) group.shutdownGracefully();
        group = null;
    }
}
