// Stand-in for Minecraft's ServerboundContainerClickPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public record ServerboundContainerClickPacket(int m_133959_, int m_182741_, int m_133962_, int m_133963_, ClickType m_133966_, ItemStack m_179581_,
        Int2ObjectMap<ItemStack> m_179582_) implements Packet<ServerGamePacketListener> {
}
