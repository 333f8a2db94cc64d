// Stand-in for Minecraft's RecipeBookSettings (not its code): only the members this mod calls.
package net.minecraft.stats;

public class RecipeBookSettings {
}
