// Stand-in for Minecraft's ClientGamePacketListener (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
