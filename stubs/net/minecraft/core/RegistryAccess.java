// Stand-in for Minecraft's RegistryAccess (not its code): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.nbt.CompoundTag;

/** The registries a server syncs to its clients, held as their network form: registry id -> {type, value: [entries]}. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen f_243945_ = new ImmutableRegistryAccess(new CompoundTag());

    CompoundTag syncedRegistries();

    /**
     * Ignores the registries passed and returns an empty access; Minecraft wraps them.
     */
    static Frozen m_206165_(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(new CompoundTag());
    }

    default Frozen m_203557_() {
        return new ImmutableRegistryAccess(syncedRegistries().m_6426_());
    }

    interface Frozen extends RegistryAccess {
    }

    record ImmutableRegistryAccess(CompoundTag syncedRegistries) implements Frozen {
    }
}
