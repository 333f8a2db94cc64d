// Stand-in for Minecraft's MenuType (not its code): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class MenuType<T> {
    public static final MenuType<Object> f_39959_ = Registry.m_122961_(BuiltInRegistries.f_256818_, "generic_9x3", new MenuType<>());
}
