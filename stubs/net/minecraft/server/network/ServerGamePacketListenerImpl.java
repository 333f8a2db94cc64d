// Stand-in for Minecraft's ServerGamePacketListenerImpl (not its code): only the members this mod calls.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatSessionUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A joined player's side of the connection: applies what the player's client sends. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    @Override
    public void handle(Object msg) {
        server.execute(() -> {
            // Slots are set with no check on game mode, slot range or container id, while vanilla
            // rejects creative-slot packets from non-creative players and validates clicks.
            if (msg instanceof ServerboundSetCreativeModeSlotPacket creative) {
                f_9743_.m_150109_().m_6836_(creative.m_134561_(), creative.m_134564_());
            } else if (msg instanceof ServerboundContainerClickPacket click) {
                for (Int2ObjectMap.Entry<ItemStack> entry : click.m_179582_().int2ObjectEntrySet()) {
                    f_9743_.m_150109_().m_6836_(entry.getIntKey(), entry.getValue());
                }
            } else if (msg instanceof ServerboundChatSessionUpdatePacket session) {
                f_9743_.setChatSession(session.chatSession());
            }
        });
    }

    @Override
    public void m_7026_(Component reason) {
        server.m_6846_().m_11286_(f_9743_);
    }
}
