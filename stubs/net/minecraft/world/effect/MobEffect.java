// Stand-in for Minecraft's MobEffect (not its code): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {}
