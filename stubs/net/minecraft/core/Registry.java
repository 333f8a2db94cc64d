// Stand-in for Minecraft's Registry (not its code): only the members this mod calls.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    T m_7942_(int id);

    int m_7447_(T value);

    Set<ResourceLocation> m_6566_();

    int m_13562_();

    Holder<T> m_263177_(T value);

    /**
     * The game casts to WritableRegistry and registers under a ResourceKey; this stub casts to
     * MappedRegistry and passes the bare id.
     */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<V>) registry).register(id, value);
    }

    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }
}
