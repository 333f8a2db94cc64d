// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> m_195645_, CompoundTag tag) implements Packet<ClientGamePacketListener> {
}
