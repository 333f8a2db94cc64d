// Stand-in for Minecraft's StatType (not its code): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.core.Registry;

public class StatType<T> {
    private final Registry<T> registry;

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> m_12893_() {
        return registry;
    }
}
