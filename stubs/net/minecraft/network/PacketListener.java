// Stand-in for Minecraft's PacketListener (not its code): only the members this mod calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    void m_7026_(Component reason);

    /** Takes one message that arrived on the connection (a packet, or a line of the plain wire). */
    void handle(Object msg);
}
