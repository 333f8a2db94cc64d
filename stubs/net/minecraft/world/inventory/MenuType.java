// Stand-in for Minecraft's MenuType (not its code): only the members this mod calls.
package net.minecraft.world.inventory;

public class MenuType<T> {}
