// Stand-in for Minecraft's SoundEvent (not its code): only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvent {}
