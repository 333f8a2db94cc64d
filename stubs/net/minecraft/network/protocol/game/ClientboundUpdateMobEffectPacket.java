// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public record ClientboundUpdateMobEffectPacket(int entityId, MobEffect m_237878_, int amplifier, int duration) implements Packet<ClientGamePacketListener> {
}
