// Stand-in for Minecraft's DimensionType (not its code): only the members this mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
