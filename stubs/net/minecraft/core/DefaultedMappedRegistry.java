// Stand-in for Minecraft's DefaultedMappedRegistry (not its code): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry that answers its default entry for an unknown id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, String name) {
        super(name);
        this.defaultKey = new ResourceLocation(defaultKey);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        T value = super.m_7745_(id);
        return value != null ? value : super.m_7745_(defaultKey);
    }
}
