// Stand-in for Minecraft's ClientboundSetEntityDataPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int f_133143_, List<SynchedEntityData.DataValue<?>> f_133144_) implements Packet<ClientGamePacketListener> {
}
