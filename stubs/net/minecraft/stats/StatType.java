// Stand-in for Minecraft's StatType (not its code): only the members this mod calls.
package net.minecraft.stats;

public class StatType<T> {}
