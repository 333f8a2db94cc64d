// Stand-in for Minecraft's ArgumentTypeInfo (not its code): only the members this mod calls.
package net.minecraft.commands.synchronization;

public interface ArgumentTypeInfo<A, T> {}
