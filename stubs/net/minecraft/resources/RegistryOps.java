// Stand-in for Minecraft's RegistryOps (not its code): only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

/** Ops that also know the registries a value may point into. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        // Ignores the lookup, which vanilla's RegistryOps keeps for registry lookups.
        return new RegistryOps<>(delegate);
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }
}
