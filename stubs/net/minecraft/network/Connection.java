// Stand-in for Minecraft's Connection (not its code): only the members this mod calls.
package net.minecraft.network;

import java.net.SocketAddress;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The "packet_handler" stage of a player's channel: hands what arrives to its listener and sends packets into the channel. */
public class Connection extends SimpleChannelInboundHandler<Object> {
    private final Channel channel;
    private volatile PacketListener packetListener;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }

    public boolean m_129531_() {
        return channel instanceof LocalChannel;
    }

    public SocketAddress m_129523_() {
        return channel.remoteAddress();
    }

    public PacketListener m_129538_() {
        return packetListener;
    }

    public void m_129505_(PacketListener listener) {
        this.packetListener = listener;
    }

    public void m_129512_(Packet<?> packet) {
        channel.writeAndFlush(packet);
    }

    public void m_129507_() {
        channel.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        PacketListener listener = packetListener;
        if (listener != null) listener.handle(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        PacketListener listener = packetListener;
        // The listener is told at once with a literal reason, while Minecraft's Connection marks
        // itself disconnected with a translatable end-of-stream reason and informs the listener
        // later, on its tick.
        if (listener != null) listener.m_7026_(Component.m_237113_("Disconnected"));
    }
}
