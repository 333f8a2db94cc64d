// Stand-in for Minecraft's ClientboundUpdateRecipesPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.Recipe;

public record ClientboundUpdateRecipesPacket(List<Recipe<?>> m_133644_) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateRecipesPacket(Collection<Recipe<?>> recipes) {
        this(List.copyOf(recipes));
    }
}
