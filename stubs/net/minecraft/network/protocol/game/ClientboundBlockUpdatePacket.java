// Stand-in for Minecraft's ClientboundBlockUpdatePacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos m_131749_, BlockState m_131746_) implements Packet<ClientGamePacketListener> {
}
