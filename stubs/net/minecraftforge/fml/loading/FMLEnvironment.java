// Stand-in for Forge's FMLEnvironment (not its code): only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by whoever starts the game (the stand-in game's main, or a test). */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
