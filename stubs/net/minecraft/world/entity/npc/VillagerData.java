// Stand-in for Minecraft's VillagerData (not its code): only the members this mod calls.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerType m_35560_, VillagerProfession m_35571_, int m_35576_) {
}
