// Stand-in for Minecraft's SoundEvents (not its code): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds this mod names, registered under minecraft: ids. */
public class SoundEvents {
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_12312_ = register("block.piston.extend");
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_12316_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12363_ = register("entity.ravager.roar");
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");

    private static SoundEvent register(String id) {
        return Registry.m_122961_(BuiltInRegistries.f_256894_, id, new SoundEvent(new ResourceLocation(id)));
    }
}
