// Stand-in for Minecraft's ClientboundResourcePackPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPacket(String url, String hash, boolean required, Component prompt) implements Packet<ClientGamePacketListener> {
}
