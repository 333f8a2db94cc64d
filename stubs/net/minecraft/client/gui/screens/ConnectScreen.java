// Stand-in for Minecraft's ConnectScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.nio.charset.StandardCharsets;

import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.string.StringDecoder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/** Connects to a server over the plain wire: sends the user's name, then joins the world that answers. */
public class ConnectScreen extends Screen {
    private static final NioEventLoopGroup CLIENT_GROUP = new NioEventLoopGroup(1, r -> {
        Thread thread = new Thread(r, "Netty Client IO");
        thread.setDaemon(true);
        return thread;
    });

    private final Screen parent;
    private volatile String status = "Connecting to the server...";
    private volatile Connection connection;

    private ConnectScreen(Screen parent) {
        super(Component.m_237113_("Connecting"));
        this.parent = parent;
    }

    /**
     * Minecraft's speaks the game's binary protocol with handshake and login packets. This one
     * frames plain UTF-8 lines, sends only the user name, and joins at once with an offline
     * profile without waiting for a server reply.
     */
    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.m_91152_(screen);
        minecraft.setCurrentServer(data);
        String name = minecraft.m_91094_().m_92546_();
        // This connects straight to the given host and port, whereas Minecraft's first resolves
        // the address, SRV records included, on a thread of its own.
        ChannelFuture future = new Bootstrap().group(CLIENT_GROUP).channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    Connection connection = new Connection(ch);
                    ch.pipeline()
                        .addLast("splitter", new LineBasedFrameDecoder(1 << 20))
                        .addLast("decoder", new StringDecoder(StandardCharsets.UTF_8))
                        .addLast("encoder", new MessageToByteEncoder<Object>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
                                out.writeCharSequence(msg + "\n", StandardCharsets.UTF_8);
                            }
                        })
                        .addLast("packet_handler", connection);
                    screen.connection = connection;
                }
            })
            .connect(address.m_171863_(), address.m_171866_());
        future.addListener(f -> minecraft.execute(() -> {
            if (!f.isSuccess()) {
                screen.status = "Failed to connect to the server: " + f.cause().getMessage();
                return;
            }
            Connection connection = screen.connection;
            GameProfile profile = new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            ClientPacketListener listener = new ClientPacketListener(minecraft, connection, profile);
            connection.m_129505_(listener);
            connection.channel().writeAndFlush(name);
            minecraft.joinServer(listener, profile);
            if (minecraft.f_91080_ == screen) minecraft.m_91152_(null);
            // a connection dropped before its listener was set ends here, as every dropped connection does
            if (!connection.channel().isActive()) listener.m_7026_(Component.m_237113_("Disconnected"));
        }));
    }

    @Override
    protected void m_7856_() {
        button(f_96543_ / 2 - 100, f_96544_ / 4 + 120, 200, 20, "Cancel", b -> {
            if (connection != null) connection.m_129507_();
            f_96541_.m_91152_(parent);
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, status, f_96543_ / 2, f_96544_ / 2 - 50, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
