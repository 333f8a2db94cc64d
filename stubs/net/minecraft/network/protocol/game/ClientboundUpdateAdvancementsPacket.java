// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only added advancements, while Minecraft's packet also has a reset flag, removals and
 * progress.
 */
public record ClientboundUpdateAdvancementsPacket(Map<ResourceLocation, Advancement.Builder> m_133570_) implements Packet<ClientGamePacketListener> {
}
