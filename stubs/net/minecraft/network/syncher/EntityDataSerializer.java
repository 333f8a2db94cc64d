// Stand-in for Minecraft's EntityDataSerializer (not its code): only the members this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
