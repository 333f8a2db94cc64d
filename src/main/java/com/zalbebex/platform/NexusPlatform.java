/*
 * Detects the mod loader and game side by probing classes and methods through reflection, so the
 * same code runs whether Forge, Fabric or neither is present. Loader name, side, the installed-mod
 * list and registry namespaces are computed on first use and kept in volatile static fields, and
 * the frozen flag stays set once set. getInstalledMods feeds getModJarFilesOnDisk,
 * getOffloadableMods and getInstalledModAndNamespaceIds, while getGameDirectory feeds the config
 * directory and both mods-folder scans.
 */
package com.zalbebex.platform;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Universal loader, filesystem, and client-side detection utilities.
 *
 * Caches metadata and install paths of all installed mods on all supported loaders.
 */
public final class NexusPlatform {

    public static final String MOD_ID = "zalbebex";
    public static final String MOD_NAME = "geential";
    public static final String MOD_AUTHOR = "example_author";
    public static final String MOD_YOUTUBE = "YT: example_author";
    public static final String MOD_YOUTUBE_URL = "https://videos.example/@example_author";

    public static final String MOD_VERSION = "1.0.3";

    public static final String MOD_HOTFIX_TAG = "1.0.3-hotfix";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Ids listed here are built-in and left out by getOffloadableMods; ids starting with "fabric-"
     * count as built-in too, checked where each ModMetadataInfo is built.
     */
    private static final Set<String> BUILTIN_MOD_IDS = Set.of(
            "minecraft",
            "forge",
            "fml",
            "mcp",
            "fabricloader",
            "fabric-api",
            "java",
            "mixinextras",
            MOD_ID
    );

    /**
     * Null means not computed yet; cachedClientSide is a Boolean so that null can mean unknown,
     * separate from a cached false.
     */
    private static volatile String detectedLoader = null;
    private static volatile Boolean cachedClientSide = null;
    private static volatile List<ModMetadataInfo> cachedMods = null;
    /**
     * Set by markRegistriesFrozen or by the first reflective check that sees true, and never
     * cleared, so later checks skip reflection.
     */
    private static volatile boolean registriesFrozen = false;
    private static volatile Set<String> cachedRegistryNamespaces = null;

    private NexusPlatform() {}

    /**
     * Manually marks all vanilla registries as frozen.
     */
    public static void markRegistriesFrozen() {
        registriesFrozen = true;
    }

    /**
     * Reflection-based frozen registry check:
     * Reads MappedRegistry's frozen/f_205845_/field_36463 flag via reflection,
     * trying each known field name.
     */
    public static boolean areRegistriesFrozen() {
        // A true flag short-circuits, but a false result is not stored, so every later call
        // repeats the reflective probe.
        if (registriesFrozen) return true;
        try {
            DefaultedRegistry<?> reg = BuiltInRegistries.f_256975_;
            // Each candidate name for the same flag is tried in turn; a missing field moves on to
            // the next, but any other exception from setAccessible or get abandons the rest and
            // returns false through the outer catch.
            String[] fieldCandidates = {"frozen", "f_205845_", "field_36463"};
            for (String fieldName : fieldCandidates) {
                try {
                    Field f = MappedRegistry.class.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object val = f.get(reg);
                    if (Boolean.TRUE.equals(val)) {
                        registriesFrozen = true;
                        return true;
                    }
                } catch (NoSuchFieldException ignored) {}
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isClientSide() {
        // Each probe below caches its answer, including the final false, so the first call decides
        // the side for the rest of the process.
        if (cachedClientSide != null) return cachedClientSide;

        // 1. Try Forge API via Reflection (bypasses direct class loading issues)
        try {
            // Forge is consulted first; its dist value is compared to CLIENT ignoring case, and a
            // null dist falls through to the Fabric probe.
            Class<?> fmlEnvClass = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment", false, NexusPlatform.class.getClassLoader());
            Object dist = fmlEnvClass.getField("dist").get(null);
            if (dist != null) {
                boolean isClient = "CLIENT".equalsIgnoreCase(dist.toString());
                cachedClientSide = isClient;
                return isClient;
            }
        } catch (Throwable ignored) {}

        // 2. Try Fabric API via Reflection
        try {
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false, NexusPlatform.class.getClassLoader());
            Object instance = fabricLoaderClass.getMethod("getInstance").invoke(null);
            if (instance != null) {
                // A missing Fabric loader or a null environment type falls through to the
                // class-presence probe.
                Object envType = fabricLoaderClass.getMethod("getEnvironmentType").invoke(instance);
                if (envType != null) {
                    boolean isClient = "CLIENT".equalsIgnoreCase(envType.toString());
                    cachedClientSide = isClient;
                    return isClient;
                }
            }
        } catch (Throwable ignored) {}

        // 3. Try checking presence of client-only Minecraft classes via Reflection
        try {
            // With neither loader answering, finding the client main class alone marks the side as
            // client; otherwise false is cached.
            Class.forName("net.minecraft.client.Minecraft", false, NexusPlatform.class.getClassLoader());
            cachedClientSide = true;
            return true;
        } catch (Throwable ignored) {}

        cachedClientSide = false;
        return false;
    }

    public static String getLoaderName() {
        // Decided by class presence only, Forge before Fabric, with "Universal" when neither
        // resolves; the first answer is cached.
        if (detectedLoader != null) return detectedLoader;
        try {
            Class.forName("net.minecraftforge.fml.ModList", false, NexusPlatform.class.getClassLoader());
            detectedLoader = "Forge";
            return detectedLoader;
        } catch (Throwable t) {
            try {
                Class.forName("net.fabricmc.loader.api.FabricLoader", false, NexusPlatform.class.getClassLoader());
                detectedLoader = "Fabric";
                return detectedLoader;
            } catch (Throwable t2) {
                detectedLoader = "Universal";
                return detectedLoader;
            }
        }
    }

    public static Path getGameDirectory() {
        try {
            // Not cached, so every call repeats these lookups; Fabric is tried before Forge here,
            // and a result that is not a Path falls through to the next source.
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoaderClass.getMethod("getInstance").invoke(null);
            if (instance != null) {
                Object gameDir = fabricLoaderClass.getMethod("getGameDir").invoke(instance);
                if (gameDir instanceof Path p) return p;
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> fmlPathsClass = Class.forName("net.minecraftforge.fml.loading.FMLPaths", false, NexusPlatform.class.getClassLoader());
            Object gamedirEnum = fmlPathsClass.getField("GAMEDIR").get(null);
            Object pathObj = fmlPathsClass.getMethod("get").invoke(gamedirEnum);
            if (pathObj instanceof Path p) return p;
        } catch (Throwable ignored) {}

        // Last resort is the working directory made absolute and normalized.
        return Paths.get(".").toAbsolutePath().normalize();
    }

    public static Path getConfigDirectory() {
        try {
            // Resolves the game directory's config folder plus MOD_ID and creates it on every
            // call, so files resolved inside have an existing parent.
            Path p = getGameDirectory().resolve("config").resolve(MOD_ID);
            Files.createDirectories(p);
            return p;
        } catch (Throwable t) {
            // If creation fails, the same layout under the working directory is used; its creation
            // errors are ignored, so the returned path may not exist.
            Path p = Paths.get("config", MOD_ID).toAbsolutePath().normalize();
            try { Files.createDirectories(p); } catch (Throwable ignored) {}
            return p;
        }
    }

    /**
     * Retrieves a list of all installed mods on the game environment.
     * Indexes them dynamically on ALL supported loaders using reflection to extract
     * mod IDs, display names, versions, and absolute source jar file/origin paths.
     */
    public static List<ModMetadataInfo> getInstalledMods() {
        // Built once and cached; later calls return the same list even if mods change on disk.
        if (cachedMods != null) return cachedMods;

        // Keyed by mod id in insertion order; with put, a repeated id keeps its first position but
        // takes the later entry's data.
        Map<String, ModMetadataInfo> modsMap = new LinkedHashMap<>();

        // 1. Forge Environment (net.minecraftforge.fml.ModList)
        try {
            Class<?> modListClass = Class.forName("net.minecraftforge.fml.ModList");
            Object modListInstance = modListClass.getMethod("get").invoke(null);
            if (modListInstance != null) {
                List<?> modInfos = (List<?>) modListClass.getMethod("getMods").invoke(modListInstance);
                // An exception on any mod ends the Forge pass through the outer catch; mods
                // already added stay, and since the map is then non-empty the Fabric and disk
                // passes are skipped.
                for (Object iModInfo : modInfos) {
                    // String.valueOf turns a null return into the text "null", so the
                    // constructor's non-null id check does not throw here and a null name or
                    // version is stored as "null" rather than defaulted.
                    String id = String.valueOf(iModInfo.getClass().getMethod("getModId").invoke(iModInfo));
                    String name = String.valueOf(iModInfo.getClass().getMethod("getDisplayName").invoke(iModInfo));
                    String version = String.valueOf(iModInfo.getClass().getMethod("getVersion").invoke(iModInfo));
                    Path sourcePath = null;
                    // The jar path has its own try, so a mod whose owning file or file path cannot
                    // be read is still listed with a null source path.
                    try {
                        Object modFile = iModInfo.getClass().getMethod("getOwningFile").invoke(iModInfo);
                        if (modFile != null) {
                            Object jarFile = modFile.getClass().getMethod("getFile").invoke(modFile);
                            if (jarFile != null) {
                                sourcePath = (Path) jarFile.getClass().getMethod("getFilePath").invoke(jarFile);
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Example: "fabric-networking-api-v1" is built-in through the prefix, while an
                    // id outside the set without that prefix is offloadable.
                    boolean builtIn = BUILTIN_MOD_IDS.contains(id) || id.startsWith("fabric-");
                    modsMap.put(id, new ModMetadataInfo(id, name, version, sourcePath, builtIn));
                }
            }
        } catch (Throwable ignored) {}

        // 2. Fabric Environment (net.fabricmc.loader.api.FabricLoader)
        if (modsMap.isEmpty()) {
            // Fabric is asked only when the Forge pass produced nothing, so the two loaders' data
            // never mix.
            try {
                Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
                Object instance = fabricLoaderClass.getMethod("getInstance").invoke(null);
                if (instance != null) {
                    Collection<?> allMods = (Collection<?>) fabricLoaderClass.getMethod("getAllMods").invoke(instance);
                    for (Object modContainer : allMods) {
                        Object metadata = modContainer.getClass().getMethod("getMetadata").invoke(modContainer);
                        String id = String.valueOf(metadata.getClass().getMethod("getId").invoke(metadata));
                        String name = String.valueOf(metadata.getClass().getMethod("getName").invoke(metadata));
                        Object versionObj = metadata.getClass().getMethod("getVersion").invoke(metadata);
                        // A null version object falls back to "1.0.0"; otherwise its toString is
                        // used.
                        String version = versionObj != null ? versionObj.toString() : "1.0.0";

                        Path sourcePath = null;
                        try {
                            Object originObj = modContainer.getClass().getMethod("getOrigin").invoke(modContainer);
                            if (originObj != null) {
                                Object kind = originObj.getClass().getMethod("getKind").invoke(originObj);
                                if (kind != null && "PATH".equalsIgnoreCase(kind.toString())) {
                                    List<?> paths = (List<?>) originObj.getClass().getMethod("getPaths").invoke(originObj);
                                    if (paths != null && !paths.isEmpty() && paths.get(0) instanceof Path p) {
                                        sourcePath = p;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}

                        // Without a PATH-kind origin, the first root path is used; if both fail
                        // the source path stays null.
                        if (sourcePath == null) {
                            try {
                                List<?> rootPaths = (List<?>) modContainer.getClass().getMethod("getRootPaths").invoke(modContainer);
                                if (rootPaths != null && !rootPaths.isEmpty() && rootPaths.get(0) instanceof Path p) {
                                    sourcePath = p;
                                }
                            } catch (Throwable ignored) {}
                        }

                        boolean builtIn = BUILTIN_MOD_IDS.contains(id) || id.startsWith("fabric-");
                        modsMap.put(id, new ModMetadataInfo(id, name, version, sourcePath, builtIn));
                    }
                }
            } catch (Throwable ignored) {}
        }

        // 3. Fallback: scan local mods directory on disk
        if (modsMap.isEmpty()) {
            try {
                File modsDir = getGameDirectory().resolve("mods").toFile();
                if (modsDir.isDirectory()) {
                    // Runs only when neither loader listed any mod; the suffix test here is
                    // case-sensitive, unlike the one in getModJarFilesOnDisk.
                    File[] jars = modsDir.listFiles((dir, name) -> name.endsWith(".jar"));
                    if (jars != null) {
                        for (File jar : jars) {
                            // Drops the last four characters, lowercases, and replaces each
                            // character outside a-z, 0-9 and underscore: "My-Mod 2.jar" gives id
                            // "my_mod_2", display name "My-Mod 2", version "1.0", not built-in;
                            // putIfAbsent keeps the first jar mapping to an id.
                            String idGuess = jar.getName().substring(0, jar.getName().length() - 4).toLowerCase().replaceAll("[^a-z0-9_]", "_");
                            modsMap.putIfAbsent(idGuess, new ModMetadataInfo(idGuess, jar.getName().substring(0, jar.getName().length() - 4), "1.0", jar.toPath(), false));
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Guarantee base defaults are populated
        if (modsMap.isEmpty()) {
            // Reached only when every source came back empty, so the cached list is never empty:
            // it then holds a fixed vanilla entry and this mod's own entry, both built-in.
            modsMap.put("minecraft", new ModMetadataInfo("minecraft", "Minecraft", "1.20.1", null, true));
            modsMap.put(MOD_ID, new ModMetadataInfo(MOD_ID, MOD_NAME, MOD_VERSION, null, true));
        }

        // The unmodifiable copy is published through the volatile field, so callers cannot add or
        // remove entries.
        cachedMods = Collections.unmodifiableList(new ArrayList<>(modsMap.values()));
        LOGGER.info("[ZalbeBex] Indexed {} installed mods on {} loader.", cachedMods.size(), getLoaderName());
        return cachedMods;
    }

    /**
     * Retrieves absolute path list of all raw mod JAR files installed on this game instance disk.
     */
    public static List<Path> getModJarFilesOnDisk() {
        // Metadata paths come first, then the mods folder; the seen set of absolute normalized
        // paths keeps each file once.
        List<Path> jars = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        for (ModMetadataInfo info : getInstalledMods()) {
            Path p = info.getSourcePath();
            if (p != null) {
                try {
                    // A metadata path counts only as an existing regular file ending in .jar in
                    // any case, so directory roots are skipped; it is added as given while its
                    // normalized form goes into seen.
                    if (Files.isRegularFile(p) && p.toString().toLowerCase().endsWith(".jar")) {
                        if (seen.add(p.toAbsolutePath().normalize())) {
                            jars.add(p);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
        // Fallback to scanning standard mods directory
        try {
            // This scan always runs: a jar already found through metadata is skipped because its
            // normalized path is in seen, while an unlisted jar is added normalized.
            File modsDir = getGameDirectory().resolve("mods").toFile();
            if (modsDir.isDirectory()) {
                File[] files = modsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
                if (files != null) {
                    for (File f : files) {
                        Path p = f.toPath().toAbsolutePath().normalize();
                        if (seen.add(p)) {
                            jars.add(p);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return jars;
    }

    /**
     * Returns filtered list of mods that can be offloaded (all non-built-in mods).
     */
    public static List<ModMetadataInfo> getOffloadableMods() {
        // A fresh mutable list each call, in cached mod order, holding only non-built-in entries;
        // with the fallback defaults it is empty.
        List<ModMetadataInfo> offloadable = new ArrayList<>();
        for (ModMetadataInfo m : getInstalledMods()) {
            if (!m.isBuiltIn()) {
                offloadable.add(m);
            }
        }
        return offloadable;
    }

    /**
     * Retrieves a set of all installed mod IDs combined with actual registry namespaces.
     * If registries are frozen, also includes all active namespaces in the 5 main registries (cached).
     */
    public static Set<String> getInstalledModAndNamespaceIds() {
        // "minecraft" and MOD_ID come first; mod ids follow trimmed and lowercased, with blank ids
        // skipped and duplicates dropped by the set.
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft");
        ids.add(MOD_ID);
        // 1. Add all mod IDs from manifest metadata
        for (ModMetadataInfo info : getInstalledMods()) {
            if (info.getModId() != null && !info.getModId().isBlank()) {
                ids.add(info.getModId().trim().toLowerCase());
            }
        }
        // 2. If registries are frozen, include all namespaces in the 5 main registries (cached)
        if (areRegistriesFrozen()) {
            // Registry namespaces join only once areRegistriesFrozen reports true, and the derived
            // set is computed once and reused.
            Set<String> cached = cachedRegistryNamespaces;
            if (cached == null) {
                Set<String> derived = new HashSet<>();
                // The set is cached only after all five registry scans finish; if any scan throws,
                // nothing is cached, no namespaces are added this call, and the next call retries.
                try {
                    for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) derived.add(id.m_135827_().toLowerCase());
                    for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) derived.add(id.m_135827_().toLowerCase());
                    for (ResourceLocation id : BuiltInRegistries.f_256780_.m_6566_()) derived.add(id.m_135827_().toLowerCase());
                    for (ResourceLocation id : BuiltInRegistries.f_256974_.m_6566_()) derived.add(id.m_135827_().toLowerCase());
                    for (ResourceLocation id : BuiltInRegistries.f_256818_.m_6566_()) derived.add(id.m_135827_().toLowerCase());
                    
                    cached = Collections.unmodifiableSet(derived);
                    cachedRegistryNamespaces = cached;
                } catch (Throwable ignored) {}
            }
            if (cached != null) {
                ids.addAll(cached);
            }
        }
        return ids;
    }
}
