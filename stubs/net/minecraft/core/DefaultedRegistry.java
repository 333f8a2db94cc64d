// Stand-in for Minecraft's DefaultedRegistry (not its code): only the members this mod calls.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
