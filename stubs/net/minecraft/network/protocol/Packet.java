// Stand-in for Minecraft's Packet (not its code): only the members this mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
