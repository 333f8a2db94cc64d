// Stand-in for Minecraft's ClientboundUpdateTagsPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

public record ClientboundUpdateTagsPacket(Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> m_179482_) implements Packet<ClientGamePacketListener> {
}
