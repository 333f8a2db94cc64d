// Stand-in for Minecraft's Packet (not its code): only the members this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * Declares no write or handle, unlike Minecraft's Packet.
 */
public interface Packet<T extends PacketListener> {
}
