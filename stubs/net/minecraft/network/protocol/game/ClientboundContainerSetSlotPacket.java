// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * The stack is kept as given, while Minecraft copies it.
 */
public record ClientboundContainerSetSlotPacket(int m_131991_, int m_182716_, int m_131994_, ItemStack m_131995_) implements Packet<ClientGamePacketListener> {
}
