// Stand-in for Minecraft's Item (not its code): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Item {
    private final boolean edible;
    private final int maxDamage;

    public Item() {
        this(false, 0);
    }

    public Item(boolean edible, int maxDamage) {
        this.edible = edible;
        this.maxDamage = maxDamage;
    }

    public boolean m_41472_() {
        return edible;
    }

    public int maxDamage() {
        return maxDamage;
    }

    /**
     * Gives the registry id as literal text, where Minecraft gives a translatable name.
     */
    public MutableComponent m_41466_() {
        return Component.m_237113_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this)));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }
}
