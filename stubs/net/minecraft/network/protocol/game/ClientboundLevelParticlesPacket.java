// Stand-in for Minecraft's ClientboundLevelParticlesPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions m_132322_, boolean m_132311_, double m_132314_, double m_132315_, double m_132316_,
        float m_132317_, float m_132318_, float m_132319_, float m_132320_, int m_132321_) implements Packet<ClientGamePacketListener> {
}
