// Stand-in for Minecraft's ServerboundCustomQueryPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ServerboundCustomQueryPacket(int transactionId, FriendlyByteBuf m_179825_) implements Packet<PacketListener> {
}
