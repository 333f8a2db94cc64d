// Stand-in for Minecraft's VillagerProfession (not its code): only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class VillagerProfession {
    public static final VillagerProfession f_35585_ = Registry.m_122961_(BuiltInRegistries.f_256735_, "none", new VillagerProfession());
}
