// Stand-in for Minecraft's ClientboundBundlePacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBundlePacket(Iterable<Packet<ClientGamePacketListener>> m_264216_) implements Packet<ClientGamePacketListener> {
}
