// Stand-in for Minecraft's HolderLookup (not its code): only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
