// Stand-in for Minecraft's ClientboundRecipePacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.RecipeBookSettings;

public record ClientboundRecipePacket(State m_132870_, List<ResourceLocation> m_132865_, List<ResourceLocation> m_132868_, RecipeBookSettings m_132869_) implements Packet<ClientGamePacketListener> {
    public ClientboundRecipePacket(State state, Collection<ResourceLocation> recipes, Collection<ResourceLocation> toHighlight, RecipeBookSettings settings) {
        this(state, List.copyOf(recipes), List.copyOf(toHighlight), settings);
    }

    public enum State {
        INIT, ADD, REMOVE
    }
}
