// Stand-in for Minecraft's ServerboundChatSessionUpdatePacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatSessionUpdatePacket(RemoteChatSession chatSession) implements Packet<ServerGamePacketListener> {
}
