// Stand-in for Minecraft's ClientboundAwardStatsPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.stats.Stat;

public record ClientboundAwardStatsPacket(Map<Stat<?>, Integer> m_131643_) implements Packet<ClientGamePacketListener> {
    public ClientboundAwardStatsPacket(Object2IntMap<Stat<?>> stats) {
        this(new HashMap<>(stats));
    }
}
