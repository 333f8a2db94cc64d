// Stand-in for Minecraft's ClientboundOpenScreenPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int m_132625_, MenuType<?> m_132628_, Component m_132629_) implements Packet<ClientGamePacketListener> {
}
