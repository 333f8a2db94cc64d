// Stand-in for Minecraft's ClientboundRemoveMobEffectPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public record ClientboundRemoveMobEffectPacket(int entityId, MobEffect m_132909_) implements Packet<ClientGamePacketListener> {
}
