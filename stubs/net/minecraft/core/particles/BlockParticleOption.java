// Stand-in for Minecraft's BlockParticleOption (not its code): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> m_6012_, BlockState m_123642_) implements ParticleOptions {
}
