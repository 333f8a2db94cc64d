// Stand-in for Forge's ModList (not its code): only the members this mod calls.
package net.minecraftforge.fml;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/** The loaded mods: Minecraft, Forge, and each mod whose META-INF/mods.toml is on the classpath or in a jar in the mods folder. */
public class ModList {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("version\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DISPLAY_NAME = Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"");
    private static ModList instance;

    private final List<ModInfo> mods = new ArrayList<>();

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    private ModList() {
        mods.add(new ModInfo("minecraft", "Minecraft", "1.20.1", null));
        mods.add(new ModInfo("forge", "Forge", "47.2.0", null));
        try (InputStream in = ModList.class.getResourceAsStream("/META-INF/mods.toml")) {
            if (in != null) read(new String(in.readAllBytes()), null);
        } catch (Exception ignored) {}
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try (JarFile file = new JarFile(jar.toFile())) {
                        var entry = file.getEntry("META-INF/mods.toml");
                        if (entry != null) read(new String(file.getInputStream(entry).readAllBytes()), jar);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only the first modId, version and displayName in the text are taken, so a mods.toml with
     * several [[mods]] entries yields one mod, and a placeholder such as ${file.jarVersion} is
     * kept as written. Forge reads every entry and fills placeholders from the jar.
     */
    private void read(String toml, Path jar) {
        Matcher id = MOD_ID.matcher(toml);
        if (!id.find()) return;
        Matcher version = VERSION.matcher(toml);
        Matcher name = DISPLAY_NAME.matcher(toml);
        mods.add(new ModInfo(id.group(1), name.find() ? name.group(1) : id.group(1), version.find() ? version.group(1) : "1.0.0", jar));
    }

    public List<ModInfo> getMods() {
        return mods;
    }


    public static class ModInfo {
        private final String modId;
        private final String displayName;
        private final String version;
        private final Path file;

        ModInfo(String modId, String displayName, String version, Path file) {
            this.modId = modId;
            this.displayName = displayName;
            this.version = version;
            this.file = file;
        }

        public String getModId() {
            return modId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getVersion() {
            return version;
        }

        public ModFileInfo getOwningFile() {
            return file == null ? null : new ModFileInfo(file);
        }
    }

    public record ModFileInfo(Path path) {
        public ModFile getFile() {
            return new ModFile(path);
        }
    }

    public record ModFile(Path getFilePath) {
    }
}
