// Stand-in for Forge's Dist (not its code): only the members this mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
