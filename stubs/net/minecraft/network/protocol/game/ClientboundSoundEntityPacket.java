// Stand-in for Minecraft's ClientboundSoundEntityPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundEntityPacket(Holder<SoundEvent> m_263456_, SoundSource source, int entityId, float volume, float pitch, long seed) implements Packet<ClientGamePacketListener> {
}
