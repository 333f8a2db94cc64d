// Stand-in for Minecraft's ClientboundSetEquipmentPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetEquipmentPacket(int m_133210_, List<Pair<EquipmentSlot, ItemStack>> m_133213_) implements Packet<ClientGamePacketListener> {
}
