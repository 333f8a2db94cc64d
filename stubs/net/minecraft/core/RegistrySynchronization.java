// Stand-in for Minecraft's RegistrySynchronization (not its code): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;

public class RegistrySynchronization {
    /** Reads and writes the synced registries as NBT; a registry entry without an element does not decode. */
    public static final Codec<RegistryAccess> f_244380_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, RegistryAccess input) {
            // Any ops but NBT fail here; Minecraft's network codec is not limited to NBT.
            if (!isNbt(ops)) return DataResult.error("Not NBT ops: " + ops);
            return DataResult.success((T) input.syncedRegistries().m_6426_());
        }

        @Override
        public <T> DataResult<RegistryAccess> parse(DynamicOps<T> ops, T input) {
            if (!isNbt(ops) || !(input instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
            for (String key : tag.m_128431_()) {
                var entries = tag.m_128469_(key).m_128437_("value", 10);
                for (int i = 0; i < entries.size(); i++) {
                    if (!entries.m_128728_(i).m_128441_("element")) return DataResult.error("Entry " + i + " of " + key + " has no element");
                }
            }
            return DataResult.success(new RegistryAccess.ImmutableRegistryAccess(tag.m_6426_()));
        }

        private boolean isNbt(DynamicOps<?> ops) {
            return ops == NbtOps.f_128958_ || (ops instanceof RegistryOps<?> registryOps && registryOps.delegate() == NbtOps.f_128958_);
        }
    };
}
