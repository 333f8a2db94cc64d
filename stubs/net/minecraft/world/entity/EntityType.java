// Stand-in for Minecraft's EntityType (not its code): only the members this mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {}
