// Stand-in for Minecraft's VillagerType (not its code): only the members this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerType {}
