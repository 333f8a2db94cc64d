// Stand-in for Minecraft's Holder (not its code): only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203633_();

    Optional<ResourceKey<T>> m_203543_();

    /** A registry entry's holder: bound once its value is known, keyed once it is registered. */
    record Reference<T>(T value, ResourceKey<T> key) implements Holder<T> {
        @Override
        public T m_203334_() {
            // Gives null when unbound; Minecraft's reference throws IllegalStateException instead.
            return value;
        }

        @Override
        public boolean m_203633_() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }
    }
}
