// Stand-in for Minecraft's ParticleTypes (not its code): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla particle types this mod names, registered under minecraft: ids. */
public class ParticleTypes {
    public static final SimpleParticleType f_123810_ = Registry.m_122961_(BuiltInRegistries.f_257034_, "end_rod", new SimpleParticleType());
    public static final ParticleType<BlockParticleOption> f_123794_ = Registry.m_122961_(BuiltInRegistries.f_257034_, "block", new ParticleType<>());
    public static final ParticleType<ItemParticleOption> f_123752_ = Registry.m_122961_(BuiltInRegistries.f_257034_, "item", new ParticleType<>());
}
