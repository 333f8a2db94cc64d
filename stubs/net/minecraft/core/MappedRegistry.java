// Stand-in for Minecraft's MappedRegistry (not its code): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keeps entries by id in registration order; open to registration until frozen. */
public class MappedRegistry<T> implements Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private boolean frozen;
    /** Holders asked for by entries created while the registry was open and never registered. */
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders = new IdentityHashMap<>();

    public MappedRegistry(String name) {
        this.name = name;
    }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen: " + name + " (trying to add " + id + ")");
        // Only repeated ids are refused here; Minecraft also refuses a value already registered.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + name);
        byId.put(id, value);
        byValue.put(value, id);
        byIndex.add(value);
        if (unregisteredIntrusiveHolders != null) unregisteredIntrusiveHolders.remove(value);
        return value;
    }

    /** An entry's holder made before it is registered, as intrusive holders are. */
    public synchronized Holder.Reference<T> m_203693_(T value) {
        if (unregisteredIntrusiveHolders == null) throw new IllegalStateException("This registry can't create intrusive holders");
        return unregisteredIntrusiveHolders.computeIfAbsent(value, v -> new Holder.Reference<>(v, null));
    }

    /** Freezes the registry; entries made with an intrusive holder and never registered are an error. */
    public synchronized Registry<T> m_203521_() {
        if (unregisteredIntrusiveHolders != null && !unregisteredIntrusiveHolders.isEmpty()) {
            throw new IllegalStateException("Unregistered intrusive holders in " + name + ": " + unregisteredIntrusiveHolders.keySet());
        }
        // The intrusive holder map is kept after freezing here; Minecraft clears it, so later
        // intrusive holder requests throw.
        frozen = true;
        return this;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null;
    }

    public synchronized int m_7447_(T value) {
        return byIndex.indexOf(value);
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized int m_13562_() {
        return byId.size();
    }

    @Override
    public synchronized Holder<T> m_263177_(T value) {
        ResourceLocation id = byValue.get(value);
        // Unregistered values get a keyless Reference here; Minecraft wraps them as direct
        // holders.
        return new Holder.Reference<>(value, id == null ? null : new ResourceKey<>(new ResourceLocation(name), id));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byIndex).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
