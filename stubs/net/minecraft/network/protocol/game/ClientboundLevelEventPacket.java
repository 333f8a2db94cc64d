// Stand-in for Minecraft's ClientboundLevelEventPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelEventPacket(int m_132277_, BlockPos m_132279_, int m_132278_, boolean m_132274_) implements Packet<ClientGamePacketListener> {
}
