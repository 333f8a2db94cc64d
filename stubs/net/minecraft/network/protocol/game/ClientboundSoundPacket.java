// Stand-in for Minecraft's ClientboundSoundPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps exact coordinates, while Minecraft stores them as ints in eighths.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> m_263229_, SoundSource m_133458_, double m_133459_, double m_133460_, double m_133461_,
        float m_133462_, float m_133463_, long m_237848_) implements Packet<ClientGamePacketListener> {
}
