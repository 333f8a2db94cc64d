// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelChunkWithLightPacket(int m_195717_, int m_195718_, ClientboundLevelChunkPacketData m_195719_) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), new ClientboundLevelChunkPacketData(buf));
    }

    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(m_195717_);
        buf.writeInt(m_195718_);
        // No light data follows here, while Minecraft's packet writes light after the chunk data.
        m_195719_.write(buf);
    }
}
