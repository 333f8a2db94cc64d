// Stand-in for Minecraft's Stat (not its code): only the members this mod calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> m_12859_, T m_12867_) {
}
