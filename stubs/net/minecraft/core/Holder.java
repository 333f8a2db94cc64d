// Stand-in for Minecraft's Holder (not its code): only the members this mod calls.
package net.minecraft.core;

public interface Holder<T> {
    T m_203334_();

    record Reference<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }
    }
}
