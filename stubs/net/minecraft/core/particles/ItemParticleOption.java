// Stand-in for Minecraft's ItemParticleOption (not its code): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public record ItemParticleOption(ParticleType<ItemParticleOption> m_6012_, ItemStack m_123718_) implements ParticleOptions {
}
