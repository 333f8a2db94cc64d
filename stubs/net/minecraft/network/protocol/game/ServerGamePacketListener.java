// Stand-in for Minecraft's ServerGamePacketListener (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
