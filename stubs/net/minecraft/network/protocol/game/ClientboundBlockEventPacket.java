// Stand-in for Minecraft's ClientboundBlockEventPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

public record ClientboundBlockEventPacket(BlockPos pos, Block m_131730_, int b0, int b1) implements Packet<ClientGamePacketListener> {
}
