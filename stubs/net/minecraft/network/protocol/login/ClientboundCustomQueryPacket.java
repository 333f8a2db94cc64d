// Stand-in for Minecraft's ClientboundCustomQueryPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomQueryPacket(int transactionId, ResourceLocation m_179811_) implements Packet<PacketListener> {
}
