// Stand-in for Minecraft's ClientboundUpdateAttributesPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final List<AttributeSnapshot> attributes = new ArrayList<>();

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeSnapshot> attributes) {
        this.entityId = entityId;
        this.attributes.addAll(attributes);
    }

    public int m_133588_() {
        return entityId;
    }

    public List<AttributeSnapshot> m_133591_() {
        return attributes;
    }

    @Override
    public String toString() {
        return "ClientboundUpdateAttributesPacket[entityId=" + entityId + ", attributes=" + attributes + "]";
    }

    public static class AttributeSnapshot {
        private final Attribute attribute;
        private final double base;

        /**
         * Holds no modifiers, while Minecraft's snapshot also carries the attribute's modifiers.
         */
        public AttributeSnapshot(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        public Attribute m_133601_() {
            return attribute;
        }

        @Override
        public String toString() {
            return attribute + "=" + base;
        }
    }
}
