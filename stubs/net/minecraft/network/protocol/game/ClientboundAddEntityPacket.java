// Stand-in for Minecraft's ClientboundAddEntityPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int m_131496_, UUID m_131499_, double m_131500_, double m_131501_, double m_131502_,
        float m_237566_, float m_237567_, EntityType<?> m_131508_, int m_131509_, double m_131503_, double m_131504_, double m_131505_,
        double m_237568_) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data, Vec3 velocity, double yHeadRot) {
        // Keeps velocity exact, while Minecraft clamps it to ±3.9 and scales it by 8000 into ints.
        this(id, uuid, x, y, z, xRot, yRot, type, data, velocity.x(), velocity.y(), velocity.z(), yHeadRot);
    }
}
