// Stand-in for Minecraft's BlockEntityType (not its code): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {}
