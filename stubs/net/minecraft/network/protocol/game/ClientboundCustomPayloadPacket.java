// Stand-in for Minecraft's ClientboundCustomPayloadPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * The payload is a byte array here, while Minecraft's uses a buffer.
 */
public record ClientboundCustomPayloadPacket(ResourceLocation m_132042_, byte[] data) implements Packet<ClientGamePacketListener> {
}
