// Stand-in for Minecraft's ClientboundSetChunkCacheRadiusPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheRadiusPacket(int radius) implements Packet<ClientGamePacketListener> {
}
