// Stand-in for Minecraft's ParticleType (not its code): only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
