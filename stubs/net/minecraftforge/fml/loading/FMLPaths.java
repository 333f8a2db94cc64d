// Stand-in for Forge's FMLPaths (not its code): only the members this mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir = Paths.get(".").toAbsolutePath().normalize();

    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir;
    }
}
