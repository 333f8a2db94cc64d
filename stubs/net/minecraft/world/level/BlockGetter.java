// Stand-in for Minecraft's BlockGetter (not its code): only the members this mod calls.
package net.minecraft.world.level;

public interface BlockGetter {
}
