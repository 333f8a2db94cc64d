// Stand-in for Minecraft's VillagerType (not its code): only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class VillagerType {
    public static final VillagerType f_35821_ = Registry.m_122961_(BuiltInRegistries.f_256934_, "plains", new VillagerType());
}
