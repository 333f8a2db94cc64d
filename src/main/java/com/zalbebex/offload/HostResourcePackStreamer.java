/*
 * Builds a resource pack in memory from the asset files of the installed mod jars, maps modded
 * blocks onto spare vanilla block states and modded items onto custom_model_data overrides of
 * vanilla items, and serves the zipped pack over HTTP so joining players can download it.
 * rebuildDynamicPackInRam fills the shared caches: the pack bytes, their SHA-1, the
 * block-to-proxy-state map and the model-data numbers. ensureStarted builds the pack on demand
 * before binding the server. sendStreamedPackToGuest needs both a running server and a hash, and
 * gives each player a URL on this host. Building, starting and stopping are synchronized on the
 * one instance, while the getters read volatile or concurrent fields without the lock.
 */
package com.zalbebex.offload;

import com.sun.net.httpserver.HttpServer;
import com.zalbebex.platform.NexusPlatform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundResourcePackPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton whose instance methods share one cached pack, one HTTP server and one block-proxy map,
 * so every caller sees the same build and the same port.
 */
public final class HostResourcePackStreamer {

    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-pack-streamer");
    private static final HostResourcePackStreamer INSTANCE = new HostResourcePackStreamer();

    /**
     * Captures the first quoted value of a "model" key in blockstate JSON; for example "model":
     * "foo:block/ore" yields foo:block/ore. Only this regex is used, so the JSON is never fully
     * parsed.
     */
    private static final Pattern MODEL_JSON_PATTERN = Pattern.compile("\"model\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Zero means no server is bound; ensureStarted sets it to 25579 only after the server starts,
     * and stop resets it, so a positive value marks a live server.
     */
    private int boundPort = 0;
    private HttpServer httpServer;
    /**
     * Volatile so readers outside the lock see the finished byte array once a build assigns it; it
     * stays null until the first build succeeds, and a failed rebuild leaves the previous pack in
     * place.
     */
    private volatile byte[] cachedPackBytes;
    /**
     * Lowercase hex SHA-1 of cachedPackBytes, 40 characters once a build succeeds; the empty start
     * value makes sendStreamedPackToGuest refuse to send a pack.
     */
    private volatile String cachedSha1Hex = "";

    /**
     * Maps an id string to its custom_model_data number; it is never cleared by a rebuild, so an
     * id keeps the same number for the whole life of the process.
     */
    private final Map<String, Integer> customModelDataRegistry = new ConcurrentHashMap<>();
    /**
     * Next number to hand out; the first id gets 710001, the second 710002, and so on.
     */
    private final AtomicInteger nextCustomModelData = new AtomicInteger(710001);

    /**
     * Filled by each rebuild: each modded block that got a proxy maps to the vanilla block state
     * whose model the pack replaces with that block's model.
     */
    private final Map<Block, BlockState> streamedBlockStateProxies = new ConcurrentHashMap<>();
    private final AtomicInteger streamedPacksCount = new AtomicInteger(0);
    private final AtomicInteger extractedModTexturesCount = new AtomicInteger(0);
    private final AtomicInteger extractedModSoundsCount = new AtomicInteger(0);

    private HostResourcePackStreamer() {}

    public static HostResourcePackStreamer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once while the pack is served and bytes are cached. Otherwise it builds the pack
     * if needed, serves it over HTTP on port 25579 and writes a copy of the pack to the config
     * directory, overwriting any earlier copy. Any exception returns false.
     */
    public synchronized boolean ensureStarted() {
        // Fast path that needs both a bound port and cached bytes; if only one of them holds, the
        // code below completes the missing half.
        if (boundPort > 0 && cachedPackBytes != null) {
            return true;
        }
        try {
            // The pack is built before the server binds, so the first request never finds an empty
            // cache.
            if (cachedPackBytes == null) {
                rebuildDynamicPackInRam();
            }
            if (boundPort <= 0) {
                // Backlog 0 lets HttpServer pick its default; if the port is taken, create throws
                // and the catch below returns false with boundPort still 0.
                httpServer = HttpServer.create(new InetSocketAddress(25579), 0);
                httpServer.createContext("/zalbebex-offload-pack.zip", exchange -> {
                    // Each request sends the whole cached array with its exact length; a rebuild
                    // between requests makes later downloads get the new bytes.
                    byte[] body = getCachedPackBytes();
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, body.length);
                    try (var out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                httpServer.start();
                boundPort = 25579;
                // The disk copy is written only right after a fresh bind, so a rebuild made while
                // the server runs does not refresh this file.
                var packPath = NexusPlatform.getConfigDirectory().resolve("zalbebex-offload-pack.zip");
                if (cachedPackBytes != null) {
                    Files.write(packPath, cachedPackBytes);
                }
            }
            LOGGER.info("[ZalbeBex] Dynamic Host Resource Pack Streamer started on port {} (SHA1: {}, {} bytes, {} block models)",
                boundPort, cachedSha1Hex, getPackSizeBytes(), streamedBlockStateProxies.size());
            return true;
        } catch (Exception e) {
            LOGGER.warn("[ZalbeBex] Failed to start Host Resource Pack streamer: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Stops serving the pack. The cached pack stays, so the next ensureStarted reuses it and
     * rewrites the file.
     */
    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        boundPort = 0;
    }

    /**
     * Builds only when nothing is cached yet; an explicit rebuildDynamicPackInRam call is needed
     * to refresh an existing pack.
     */
    public synchronized void ensurePackBuiltInRam() {
        if (cachedPackBytes == null) {
            rebuildDynamicPackInRam();
        }
    }

    public BlockState getStreamedBlockStateProxy(Block sourceBlock) {
        // Returns null for a null block, and also for any block the last build gave no proxy
        // state.
        if (sourceBlock == null) return null;
        // The first lookup may trigger the full pack build; a lookup made by the build itself uses
        // the proxies mapped so far.
        if (cachedPackBytes == null && !Thread.holdsLock(this)) ensurePackBuiltInRam();
        return streamedBlockStateProxies.get(sourceBlock);
    }

    /**
     * Returns 0 for a null id; otherwise computeIfAbsent gives a new id the next counter value
     * exactly once, so concurrent callers asking for the same id get the same number.
     */
    public int getOrAssignCustomModelData(ResourceLocation id) {
        if (id == null) return 0;
        String s = id.toString();
        return customModelDataRegistry.computeIfAbsent(s, k -> nextCustomModelData.getAndIncrement());
    }

    /**
     * May bind the HTTP server as a side effect, not just build the pack; returns null if the
     * build failed.
     */
    public byte[] getCachedPackBytes() {
        if (cachedPackBytes == null) ensureStarted();
        return cachedPackBytes;
    }

    /**
     * Sends one player a resource-pack packet whose URL points back at this host's server, unless
     * any guard below stops it early.
     */
    public void sendStreamedPackToGuest(Connection connection, ServerPlayer serverPlayer, String clientIp) {
        if (serverPlayer == null || connection == null || connection.m_129531_()) {
            return;
        }
        // ensureStarted runs first, so the first guest to arrive may trigger the full build and
        // the server start.
        if (!ensureStarted() || cachedSha1Hex == null || cachedSha1Hex.isEmpty()) {
            return;
        }

        // A pack with no extracted mod texture and no block proxy is not sent at all.
        if (extractedModTexturesCount.get() <= 0 && streamedBlockStateProxies.isEmpty()) {
            return;
        }

        try {
            // The caller's address is the default target; with none given, the URL falls back to
            // loopback.
            String targetHost = (clientIp != null && !clientIp.isBlank()) ? clientIp : "127.0.0.1";

            // LAN guests get the host's local interface address instead of the supplied one
            if (connection.m_129523_() instanceof InetSocketAddress remoteAddr) {
                String guestIp = remoteAddr.getAddress().getHostAddress();
                if (guestIp.startsWith("127.")) {
                    targetHost = "127.0.0.1";
                } else if (guestIp.startsWith("192.168.") || guestIp.startsWith("10.")) {
                    if (connection.channel() != null && connection.channel().localAddress() instanceof InetSocketAddress localAddr) {
                        String localHostIp = localAddr.getAddress().getHostAddress();
                        if (!"0.0.0.0".equals(localHostIp) && !"::".equals(localHostIp) && !localHostIp.startsWith("127.")) {
                            targetHost = localHostIp;
                        }
                    }
                }
            }

            // The path must match the context registered in ensureStarted, and the port is the one
            // currently bound.
            String dynamicPackUrl = "http://" + targetHost + ":" + boundPort + "/zalbebex-offload-pack.zip";

            // The hash sent here lets the client check the download; it is the one from the latest
            // build, so a rebuild after sending makes the two disagree for that player.
            connection.m_129512_(new ClientboundResourcePackPacket(dynamicPackUrl, cachedSha1Hex, false,
                    Component.m_237113_("§b⚡ بث مظاهر وبلكات المودات مباشرة من جهاز صاحب العالم (Host Live Stream)")));
            // Counted only when the send did not throw; any failure is logged at debug level and
            // the player simply gets no pack.
            streamedPacksCount.incrementAndGet();

            LOGGER.info("[ZalbeBex-Stream] Sent live Host Resource Pack stream ({}, {} bytes) to guest '{}'",
                    dynamicPackUrl, getPackSizeBytes(), serverPlayer.m_36316_().getName());
        } catch (Throwable e) {
            LOGGER.debug("[ZalbeBex-Stream] Note while streaming resource pack to guest: {}", e.getMessage());
        }
    }

    /**
     * Writes the whole zip into memory in two passes: first it copies mod assets and indexes their
     * textures and models, then it walks the block and item registries to assign proxies and
     * generate blockstate and item-model files. A failure inside a single jar or inside the
     * registry pass is swallowed, so a partial pack is still cached and hashed.
     */
    public synchronized void rebuildDynamicPackInRam() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            List<?> offloadMods = NexusPlatform.getOffloadableMods();
            List<Path> modJars = NexusPlatform.getModJarFilesOnDisk();

            // Every path written goes through this set, so the first writer of a path wins and
            // later duplicates from other jars or generated files are dropped.
            Set<String> writtenEntries = new HashSet<>();
            // Block id such as foo:ore mapped to the first model its blockstate file names.
            Map<String, String> blockStateToModel = new HashMap<>();
            // Keyed by namespace plus block-model path, e.g. foo:ore -> foo:block/ore, so a block
            // without a blockstate can still find a model of the same name.
            Map<String, String> modelPathToFullId = new HashMap<>();
            // Keyed by namespace plus texture base name, e.g. foo:ore -> foo:block/ore, used to
            // generate a cube model or flat item model when no model file exists; putIfAbsent
            // keeps the first texture found.
            Map<String, String> blockTexSearch = new HashMap<>();
            Map<String, String> itemTexSearch = new HashMap<>();

            // Full ids of block models whose JSON contains "tintindex"; such leaves are kept off
            // the first group of leaf proxies.
            Set<String> tintedModels = new HashSet<>();
            // Texture directories other than block and item, in first-seen order, later added as
            // atlas sources.
            Set<String> dynamicAtlasSources = new LinkedHashSet<>();

            Map<String, String> itemModelPathToFullId = new HashMap<>();

            // The texture cap counts only .png files and the sound cap counts only .ogg files;
            // .png.mcmeta and sounds.json entries are written without being counted.
            int textureFilesExtracted = 0;
            int maxAllowedTextures = 12000;
            int maxAllowedSounds = 48;
            int soundFilesExtracted = 0;

            try (ZipOutputStream zos = new ZipOutputStream(baos, StandardCharsets.UTF_8)) {
                // The pack metadata and the two default models are written first, so a mod jar
                // carrying the same paths cannot replace them.
                writeZipString(zos, writtenEntries, "pack.mcmeta", "{\n  \"pack\": {\n    \"pack_format\": 15,\n    \"description\": \"\\u00a7bgeential Live Mod Block & Item Textures (" + offloadMods.size() + " Mods)\"\n  }\n}");
                writeZipString(zos, writtenEntries, "assets/forge/models/item/default.json", "{\n  \"parent\": \"minecraft:item/generated\"\n}");
                writeZipString(zos, writtenEntries, "assets/forge/models/block/default.json", "{\n  \"parent\": \"minecraft:block/block\"\n}");

                for (Path jarPath : modJars) {
                    // Null paths or paths that are not regular files are skipped without raising
                    // an error.
                    if (jarPath == null || !Files.isRegularFile(jarPath)) continue;

                    String jName = jarPath.getFileName().toString().toLowerCase();
                    // Jars whose lowercased file name matches this list contribute no assets at
                    // all.
                    if (jName.contains("geential") || jName.contains("zalbebex") || jName.startsWith("fabric-api") || jName.startsWith("sodium") || jName.startsWith("iris") || jName.startsWith("lithium") || jName.startsWith("embeddium") || jName.startsWith("oculus") || jName.startsWith("modernfix") || jName.startsWith("ferritecore")) {
                        continue;
                    }

                    try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                        Enumeration<JarEntry> entries = jarFile.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String eName = entry.getName();
                            // Only files under assets/ can end up in the pack; directories and
                            // every other jar content are ignored.
                            if (entry.isDirectory() || !eName.startsWith("assets/")) continue;

                            String afterAssets = eName.substring("assets/".length());
                            int firstSlash = afterAssets.indexOf('/');
                            // Needs a namespace segment of at least one character followed by a
                            // slash; for example assets/pack.png is skipped.
                            if (firstSlash <= 0) continue;

                            String ns = afterAssets.substring(0, firstSlash);
                            // These namespaces are never copied, so files under assets/minecraft
                            // come only from what this method generates.
                            if ("minecraft".equals(ns) || "zalbebex".equals(ns) || "realms".equals(ns) || "fabric".equals(ns)) continue;

                            String subPath = afterAssets.substring(firstSlash + 1);

                            // A texture must sit outside the four excluded folders, be a .png or
                            // .png.mcmeta, and be between 1 byte and 128 KiB by its declared size;
                            // an entry with unknown size (-1) fails the check.
                            if (subPath.startsWith("textures/")
                                    && !subPath.startsWith("textures/gui/")
                                    && !subPath.startsWith("textures/font/")
                                    && !subPath.startsWith("textures/colormap/")
                                    && !subPath.startsWith("textures/environment/")
                                    && (eName.endsWith(".png") || eName.endsWith(".png.mcmeta"))
                                    && entry.getSize() > 0 && entry.getSize() <= 128 * 1024
                                    && textureFilesExtracted < maxAllowedTextures) {

                                byte[] bytes;
                                try (InputStream is = jarFile.getInputStream(entry)) {
                                    bytes = is.readAllBytes();
                                }
                                // The bytes are read before the duplicate check, so a duplicate
                                // path costs a read but is neither written nor counted.
                                if (writtenEntries.add(eName)) {
                                    zos.putNextEntry(new ZipEntry(eName));
                                    zos.write(bytes);
                                    zos.closeEntry();

                                    if (eName.endsWith(".png")) {
                                        textureFilesExtracted++;
                                        // Example: assets/foo/textures/block/ore.png gives subPath
                                        // textures/block/ore.png, texPath block/ore.png, typeDir
                                        // block and baseName ore; a nested file block/sub/ore.png
                                        // gives baseName sub/ore.
                                        String texPath = subPath.substring("textures/".length());
                                        int firstTexSlash = texPath.indexOf('/');
                                        if (firstTexSlash > 0) {
                                            String typeDir = texPath.substring(0, firstTexSlash);
                                            // Only the singular block and item folders are left
                                            // out, so a blocks or items folder is also added as an
                                            // atlas source.
                                            if (!"block".equals(typeDir) && !"item".equals(typeDir)) {
                                                dynamicAtlasSources.add(typeDir);
                                            }
                                            // Cutting 4 characters removes the .png suffix; this
                                            // branch is only reached for names ending in .png.
                                            String baseName = texPath.substring(firstTexSlash + 1, texPath.length() - 4);

                                            // Both singular and plural folders feed the search
                                            // maps, keeping the folder name in the value, e.g.
                                            // foo:ore -> foo:blocks/ore.
                                            if ("block".equals(typeDir) || "blocks".equals(typeDir)) {
                                                blockTexSearch.putIfAbsent(ns + ":" + baseName, ns + ":" + typeDir + "/" + baseName);
                                            } else if ("item".equals(typeDir) || "items".equals(typeDir)) {
                                                itemTexSearch.putIfAbsent(ns + ":" + baseName, ns + ":" + typeDir + "/" + baseName);
                                            }
                                        }
                                    }
                                }
                                continue;
                            }

                            // Model JSON is limited to 64 KiB and read as UTF-8; it is copied as
                            // read and also indexed.
                            if (subPath.startsWith("models/") && eName.endsWith(".json") && entry.getSize() > 0 && entry.getSize() <= 64 * 1024) {
                                String modelJson;
                                try (InputStream is = jarFile.getInputStream(entry)) {
                                    modelJson = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                                }

                                if (subPath.startsWith("models/block/")) {
                                    // Cutting 5 characters removes the .json suffix;
                                    // models/block/ore.json gives modelPath ore and fullId
                                    // foo:block/ore.
                                    String modelPath = subPath.substring("models/block/".length(), subPath.length() - 5);
                                    String fullId = ns + ":block/" + modelPath;
                                    modelPathToFullId.putIfAbsent(ns + ":" + modelPath, fullId);
                                    // A plain substring test: any model mentioning "tintindex"
                                    // anywhere counts as tinted.
                                    if (modelJson.contains("\"tintindex\"")) {
                                        tintedModels.add(fullId);
                                    }
                                } else if (subPath.startsWith("models/item/")) {
                                    String modelPath = subPath.substring("models/item/".length(), subPath.length() - 5);
                                    // Unlike the block map this uses put, so a later jar with the
                                    // same item-model path wins this index even though the first
                                    // written file is the one kept in the zip.
                                    itemModelPathToFullId.put(ns + ":" + modelPath, ns + ":item/" + modelPath);
                                }

                                writeZipString(zos, writtenEntries, eName, modelJson);
                                continue;
                            }

                            // Blockstate files may be up to 128 KiB; each one is both indexed and
                            // copied.
                            if (subPath.startsWith("blockstates/") && eName.endsWith(".json") && entry.getSize() > 0 && entry.getSize() <= 128 * 1024) {
                                String blockStateJson;
                                try (InputStream is = jarFile.getInputStream(entry)) {
                                    blockStateJson = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                                }
                                String blockPath = subPath.substring("blockstates/".length(), subPath.length() - 5);
                                // Only the first referenced model is used for the block
                                Matcher matcher = MODEL_JSON_PATTERN.matcher(blockStateJson);
                                if (matcher.find()) {
                                    String model = matcher.group(1).trim();
                                    // A model name without a namespace gets this jar's namespace,
                                    // e.g. block/ore in namespace foo becomes foo:block/ore.
                                    if (!model.contains(":")) {
                                        model = ns + ":" + model;
                                    }
                                    blockStateToModel.put(ns + ":" + blockPath, model);
                                }
                                writeZipString(zos, writtenEntries, eName, blockStateJson);
                                continue;
                            }

                            // Only sounds.json and .ogg files under sounds/ qualify; the check
                            // stops admitting entries once 48 .ogg files are written, and each
                            // file must be 1 byte to 96 KiB.
                            if (soundFilesExtracted < maxAllowedSounds && (subPath.equals("sounds.json") || (subPath.startsWith("sounds/") && eName.endsWith(".ogg")))) {
                                if (entry.getSize() > 0 && entry.getSize() <= 96 * 1024) {
                                    byte[] sndBytes;
                                    try (InputStream is = jarFile.getInputStream(entry)) {
                                        sndBytes = is.readAllBytes();
                                    }
                                    if (writtenEntries.add(eName)) {
                                        zos.putNextEntry(new ZipEntry(eName));
                                        zos.write(sndBytes);
                                        zos.closeEntry();
                                        if (eName.endsWith(".ogg"))
                                            soundFilesExtracted++;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // The atlas file is written only when some non-block, non-item texture folder was
                // seen; each folder becomes a directory source with the same prefix, e.g. entity
                // -> source entity, prefix entity/.
                if (!dynamicAtlasSources.isEmpty()) {
                    StringBuilder atlasJson = new StringBuilder("{\n  \"sources\": [\n");
                    List<String> srcLines = new ArrayList<>();
                    for (String src : dynamicAtlasSources) {
                        srcLines.add("    {\"type\": \"directory\", \"source\": \"" + src + "\", \"prefix\": \"" + src + "/\"}");
                    }
                    atlasJson.append(String.join(",\n", srcLines)).append("\n  ]\n}");
                    writeZipString(zos, writtenEntries, "assets/minecraft/atlases/blocks.json", atlasJson.toString());
                }

                // Published only after every jar is scanned, so the counts always describe the
                // latest build.
                extractedModTexturesCount.set(textureFilesExtracted);
                extractedModSoundsCount.set(soundFilesExtracted);

                // Cleared before the new mapping is built; a reader that does not hold the lock
                // may see a partial map until this loop ends.
                streamedBlockStateProxies.clear();
                try {
                    Map<String, String> streamedNoteVariants = new LinkedHashMap<>();
                    Map<String, String> streamedTripwireVariants = new LinkedHashMap<>();

                    // Each proxy block offers 6 slots, distances 1 to 6 with persistent true and
                    // waterlogged false, so this group holds 42 leaves and the second group 18.
                    Block[] leafProxies = {
                            Blocks.f_50050_, Blocks.f_50051_, Blocks.f_50052_, Blocks.f_50053_,
                            Blocks.f_50054_, Blocks.f_50055_, Blocks.f_220838_
                    };
                    Block[] streamLeafProxies = {
                            Blocks.f_271115_, Blocks.f_152470_, Blocks.f_152471_
                    };
                    Map<Block, Map<String, String>> proxyToVariants = new LinkedHashMap<>();
                    for (Block lp : leafProxies) proxyToVariants.put(lp, new LinkedHashMap<>());
                    for (Block sp : streamLeafProxies) proxyToVariants.put(sp, new LinkedHashMap<>());

                    // Slot counters for leaves; index i maps to proxy i/6 at distance i%6+1, e.g.
                    // currentLeafIdx 13 gives the third proxy at distance 2.
                    int currentLeafIdx = 0;
                    int streamLeafIdx = 0;
                    // Both start at 1, so the first note variant and the all-false tripwire
                    // combination are never assigned and keep their vanilla look.
                    int noteIdx = 1;
                    int tripIdx = 1;
                    NoteBlockInstrument[] voiceArray = NoteBlockInstrument.values();

                    // Each modded block is mapped onto an otherwise unused vanilla block state whose model gets replaced
                    for (Block sourceBlock : BuiltInRegistries.f_256975_) {
                        ResourceLocation bId = BuiltInRegistries.f_256975_.m_7981_(sourceBlock);
                        // Vanilla blocks are skipped; only blocks from other namespaces get a
                        // proxy.
                        if (bId == null || "minecraft".equals(bId.m_135827_())) continue;

                        String bIdStr = bId.toString();
                        String blockModelId = blockStateToModel.get(bIdStr);

                        // Lookup order: the model named by the block's blockstate, then a block
                        // model with the same path, then a cube_all model generated from a
                        // same-named block texture.
                        if (blockModelId == null) blockModelId = modelPathToFullId.get(bIdStr);

                        if (blockModelId == null) {
                            String texPath = blockTexSearch.get(bIdStr);
                            if (texPath != null) {
                                blockModelId = bId.m_135827_() + ":block/" + bId.m_135815_();
                                String generatedModelJson = "{\n  \"parent\": \"minecraft:block/cube_all\",\n  \"textures\": {\n    \"all\": \"" + texPath + "\"\n  }\n}";
                                // Goes through writeZipString, so a model file already copied from
                                // a jar at this path is kept and the generated one is dropped.
                                writeZipString(zos, writtenEntries, "assets/" + bId.m_135827_() + "/models/block/" + bId.m_135815_() + ".json", generatedModelJson);
                                blockStateToModel.put(bIdStr, blockModelId);
                            }
                        }

                        if (blockModelId == null) continue;

                        BlockState proxyState = sourceBlock.m_49966_();
                        String pathLower = bId.m_135815_().toLowerCase();
                        // A block counts as leaves by class or when its id path contains "leaves".
                        boolean isModLeaf = (sourceBlock instanceof LeavesBlock || pathLower.contains("leaves"));

                        if (isModLeaf) {
                            // Untinted leaf models fill the second proxy group first; tinted ones,
                            // and any leaves past its 18 slots, go to the first group.
                            if (!tintedModels.contains(blockModelId) && streamLeafIdx < streamLeafProxies.length * 6) {
                                Block targetStreamProxy = streamLeafProxies[streamLeafIdx / 6];
                                int distance = (streamLeafIdx % 6) + 1;
                                streamLeafIdx++;
                                BlockState customState = targetStreamProxy.m_49966_()
                                        .m_61124_(LeavesBlock.f_54418_, distance)
                                        .m_61124_(LeavesBlock.f_54419_, true)
                                        .m_61124_(LeavesBlock.f_221367_, false);
                                streamedBlockStateProxies.put(sourceBlock, customState);
                                // The variant key records the same distance with persistent=true
                                // and waterlogged=false; the leaf blockstate files written below
                                // look up this key.
                                proxyToVariants.get(targetStreamProxy).put("distance=" + distance + ",persistent=true,waterlogged=false", blockModelId);
                                continue;
                            }
                            // Leaves left over after both groups are full (more than 60 in all)
                            // fall through to the tripwire and note-block options below.
                            if (currentLeafIdx < leafProxies.length * 6) {
                                Block targetLeafProxy = leafProxies[currentLeafIdx / 6];
                                int distance = (currentLeafIdx % 6) + 1;
                                currentLeafIdx++;
                                BlockState customState = targetLeafProxy.m_49966_()
                                        .m_61124_(LeavesBlock.f_54418_, distance)
                                        .m_61124_(LeavesBlock.f_54419_, true)
                                        .m_61124_(LeavesBlock.f_221367_, false);
                                streamedBlockStateProxies.put(sourceBlock, customState);
                                proxyToVariants.get(targetLeafProxy).put("distance=" + distance + ",persistent=true,waterlogged=false", blockModelId);
                                continue;
                            }
                        }

                        // Blocks whose default state fails both of these checks can take one of 63
                        // tripwire combinations, numbered 1 to 63.
                        if (!proxyState.m_60815_() && !proxyState.m_280555_() && tripIdx < 64) {
                            // Each bit of tripIdx sets one property; for example tripIdx 5 (binary
                            // 000101) gives attached=true and north=true, with the rest false, and
                            // disarmed is always true.
                            boolean attached = (tripIdx & 1) != 0;
                            boolean east = (tripIdx & 2) != 0;
                            boolean north = (tripIdx & 4) != 0;
                            boolean powered = (tripIdx & 8) != 0;
                            boolean south = (tripIdx & 16) != 0;
                            boolean west = (tripIdx & 32) != 0;
                            tripIdx++;

                            BlockState customState = Blocks.f_50267_.m_49966_()
                                    .m_61124_(TripWireBlock.f_57591_, attached)
                                    .m_61124_(TripWireBlock.f_57592_, true)
                                    .m_61124_(TripWireBlock.f_57594_, east)
                                    .m_61124_(TripWireBlock.f_57593_, north)
                                    .m_61124_(TripWireBlock.f_57590_, powered)
                                    .m_61124_(TripWireBlock.f_57595_, south)
                                    .m_61124_(TripWireBlock.f_57596_, west);

                            streamedBlockStateProxies.put(sourceBlock, customState);
                            streamedTripwireVariants.put("attached=" + attached + ",disarmed=true,east=" + east + ",north=" + north + ",powered=" + powered + ",south=" + south + ",west=" + west, blockModelId);
                            continue;
                        }

                        // Any other block takes a note-block slot; each instrument has 50 slots,
                        // 25 pitches times two powered values, and blocks past the last slot get
                        // no proxy.
                        if (noteIdx < voiceArray.length * 50) {
                            // Example: noteIdx 53 gives instrument index 1, remainder 3, pitch 1
                            // and powered=true.
                            int vIdx = noteIdx / 50;
                            int remainder = noteIdx % 50;
                            int pitch = remainder / 2;
                            boolean powered = (remainder % 2) == 1;
                            noteIdx++;

                            NoteBlockInstrument voice = voiceArray[vIdx];
                            BlockState customState = Blocks.f_50065_.m_49966_()
                                    .m_61124_(NoteBlock.f_55011_, voice)
                                    .m_61124_(NoteBlock.f_55013_, pitch)
                                    .m_61124_(NoteBlock.f_55012_, powered);

                            streamedBlockStateProxies.put(sourceBlock, customState);
                            streamedNoteVariants.put("instrument=" + voice.m_7912_() + ",note=" + pitch + ",powered=" + powered, blockModelId);
                        }
                    }

                    // The file is written only when at least one slot is used, and then lists
                    // every instrument, pitch 0-24 and powered value, so unmapped keys keep the
                    // vanilla note_block model.
                    if (!streamedNoteVariants.isEmpty()) {
                        StringBuilder noteJson = new StringBuilder("{\n  \"variants\": {\n");
                        List<String> nLines = new ArrayList<>();
                        for (NoteBlockInstrument v : NoteBlockInstrument.values()) {
                            for (int p = 0; p < 25; p++) {
                                for (int pw = 0; pw < 2; pw++) {
                                    String key = "instrument=" + v.m_7912_() + ",note=" + p + ",powered=" + (pw == 1);
                                    String mappedModel = streamedNoteVariants.getOrDefault(key, "minecraft:block/note_block");
                                    nLines.add("    \"" + key + "\": { \"model\": \"" + mappedModel + "\" }");
                                }
                            }
                        }
                        noteJson.append(String.join(",\n", nLines)).append("\n  }\n}");
                        writeZipString(zos, writtenEntries, "assets/minecraft/blockstates/note_block.json", noteJson.toString());
                    }

                    // Only proxy blocks that got at least one variant are rewritten; each file
                    // lists distances 1 to 7 times both flags (28 keys), with unmapped keys kept
                    // on the block's own vanilla model.
                    for (Map.Entry<Block, Map<String, String>> entry : proxyToVariants.entrySet()) {
                        Block pBlock = entry.getKey();
                        Map<String, String> vMap = entry.getValue();
                        if (vMap.isEmpty()) continue;

                        String pId = BuiltInRegistries.f_256975_.m_7981_(pBlock).m_135815_();
                        String vanillaModel = "minecraft:block/" + pId;

                        StringBuilder leafJson = new StringBuilder("{\n  \"variants\": {\n");
                        List<String> lLines = new ArrayList<>();
                        for (int d = 1; d <= 7; d++) {
                            for (int persIdx = 0; persIdx < 2; persIdx++) {
                                boolean pers = (persIdx == 1);
                                for (int wIdx = 0; wIdx < 2; wIdx++) {
                                    boolean wLogged = (wIdx == 1);
                                    String key = "distance=" + d + ",persistent=" + pers + ",waterlogged=" + wLogged;
                                    String mappedModel = vMap.getOrDefault(key, vanillaModel);
                                    lLines.add("    \"" + key + "\": { \"model\": \"" + mappedModel + "\" }");
                                }
                            }
                        }
                        leafJson.append(String.join(",\n", lLines)).append("\n  }\n}");
                        writeZipString(zos, writtenEntries, "assets/minecraft/blockstates/" + pId + ".json", leafJson.toString());
                    }

                    // All 128 combinations are listed, so keys with disarmed=false or any unused
                    // combination keep the tripwire_ns model.
                    if (!streamedTripwireVariants.isEmpty()) {
                        StringBuilder tripJson = new StringBuilder("{\n  \"variants\": {\n");
                        List<String> tLines = new ArrayList<>();
                        // This bit layout differs from the one used in assignment (disarmed is bit
                        // 1 here), but the key string names each property, so the mapped keys
                        // still match.
                        for (int vIdx = 0; vIdx < 128; vIdx++) {
                            boolean attached = (vIdx & 1) != 0;
                            boolean disarmed = (vIdx & 2) != 0;
                            boolean east = (vIdx & 4) != 0;
                            boolean north = (vIdx & 8) != 0;
                            boolean powered = (vIdx & 16) != 0;
                            boolean south = (vIdx & 32) != 0;
                            boolean west = (vIdx & 64) != 0;
                            String key = "attached=" + attached + ",disarmed=" + disarmed + ",east=" + east + ",north=" + north + ",powered=" + powered + ",south=" + south + ",west=" + west;
                            String mappedModel = streamedTripwireVariants.getOrDefault(key, "minecraft:block/tripwire_ns");
                            tLines.add("    \"" + key + "\": { \"model\": \"" + mappedModel + "\" }");
                        }
                        tripJson.append(String.join(",\n", tLines)).append("\n  }\n}");
                        writeZipString(zos, writtenEntries, "assets/minecraft/blockstates/tripwire.json", tripJson.toString());
                    }

                    // Modded items are shown through custom_model_data overrides on a vanilla proxy item
                    Map<Item, Map<Integer, String>> itemProxyToOverrides = new LinkedHashMap<>();
                    for (Item sourceItem : BuiltInRegistries.f_257033_) {
                        ResourceLocation iId = BuiltInRegistries.f_257033_.m_7981_(sourceItem);
                        if (iId == null || "minecraft".equals(iId.m_135827_())) continue;

                        String iIdStr = iId.toString();
                        // Lookup order: a same-named item model, then the model of the same-named
                        // block, then a block model with that path, then a flat model generated
                        // from an item texture and failing that a block texture.
                        String itemModelId = itemModelPathToFullId.get(iIdStr);
                        if (itemModelId == null) itemModelId = blockStateToModel.get(iIdStr);
                        if (itemModelId == null) itemModelId = modelPathToFullId.get(iIdStr);

                        if (itemModelId == null) {
                            String itemTexPath = itemTexSearch.get(iIdStr);
                            if (itemTexPath == null) itemTexPath = blockTexSearch.get(iIdStr);

                            if (itemTexPath != null) {
                                itemModelId = iId.m_135827_() + ":item/" + iId.m_135815_();
                                String flatItemJson = "{\n  \"parent\": \"minecraft:item/generated\",\n  \"textures\": {\n    \"layer0\": \"" + itemTexPath + "\"\n  }\n}";
                                writeZipString(zos, writtenEntries, "assets/" + iId.m_135827_() + "/models/item/" + iId.m_135815_() + ".json", flatItemJson);
                                itemModelPathToFullId.put(iIdStr, itemModelId);
                            }
                        }

                        if (itemModelId == null) continue;

                        // The number comes from the shared registry, so a rebuild reuses the
                        // number an item was given before.
                        int customModelData = getOrAssignCustomModelData(iId);
                        Item targetProxy = ServerModOffloadEngine.selectBestVanillaProxyItem(sourceItem);
                        // Falls back to a fixed vanilla item when the engine offers no proxy or
                        // returns this particular item.
                        if (targetProxy == null || targetProxy == Items.f_41852_) targetProxy = Items.f_42686_;

                        // A TreeMap keeps each proxy's overrides in ascending custom_model_data
                        // order and keeps one entry per number.
                        Map<Integer, String> proxyOverrides = itemProxyToOverrides.computeIfAbsent(targetProxy, k -> new TreeMap<>());
                        String overrideEntry = "    {\"predicate\": {\"custom_model_data\": " + customModelData + "}, \"model\": \"" + itemModelId + "\"}";
                        proxyOverrides.put(customModelData, overrideEntry);
                    }

                    for (Map.Entry<Item, Map<Integer, String>> entry : itemProxyToOverrides.entrySet()) {
                        ResourceLocation pId = BuiltInRegistries.f_257033_.m_7981_(entry.getKey());
                        if (pId == null || entry.getValue().isEmpty()) continue;

                        String proxyNameStr = pId.m_135815_();
                        // Entries are joined with commas and the result is inserted into the
                        // proxy's vanilla model, which replaces that vanilla item model in the
                        // pack.
                        String overridesOnlyBody = String.join(",\n", entry.getValue().values());
                        String vItemJson = buildVanillaItemModelWithOverrides(entry.getKey(), proxyNameStr, overridesOnlyBody);
                        writeZipString(zos, writtenEntries, "assets/minecraft/models/item/" + proxyNameStr + ".json", vItemJson);
                    }

                } catch (Throwable ignored) {
                }
            }

            // Assigned as soon as the zip stream is closed, which finishes its central directory;
            // the hash below is computed from these exact bytes.
            cachedPackBytes = baos.toByteArray();

            // Each digest byte becomes two lowercase hex digits, giving 40 characters for SHA-1.
            var digest = MessageDigest.getInstance("SHA-1").digest(cachedPackBytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            cachedSha1Hex = sb.toString();

            try {
                // Runs after every rebuild so caches in the offload engine drop proxies from the
                // previous build; a failure there does not undo the new pack.
                ServerModOffloadEngine.getInstance().invalidateBlockProxyCaches();
            } catch (Throwable ignored) {
            }

        } catch (Throwable e) {
            // The stack trace is logged; the cached bytes and hash keep their previous values if
            // the failure came before they were assigned.
            LOGGER.warn("[ZalbeBex] Could not build in-memory resource pack", e);
        }
    }

    /**
     * Returns the vanilla item model from the classpath with the overrides added by string
     * splicing, not JSON parsing; if the model cannot be read or spliced, it returns a new model
     * with a handheld parent for TieredItem and a generated parent otherwise.
     */
    private static String buildVanillaItemModelWithOverrides(Item item, String proxyPath, String overridesBody) {
        try {
            try (InputStream vis = HostResourcePackStreamer.class.getResourceAsStream("/assets/minecraft/models/item/" + proxyPath + ".json")) {
                if (vis != null) {
                    String vanillaJson = new String(vis.readAllBytes(), StandardCharsets.UTF_8).trim();
                    // Without an overrides key, everything up to the last closing brace is kept
                    // and a new overrides array is appended before a fresh closing brace.
                    if (!vanillaJson.contains("\"overrides\"")) {
                        int lastBrace = vanillaJson.lastIndexOf('}');
                        if (lastBrace > 0) {
                            String body = vanillaJson.substring(0, lastBrace).trim();
                            return body + ",\n  \"overrides\": [\n" + overridesBody + "\n  ]\n}";
                        }
                    } else {
                        // Append to the existing overrides array
                        int oStart = vanillaJson.indexOf("\"overrides\"");
                        // With an overrides key, the new entries go before the first ']' after it,
                        // with a comma added after the existing entries.
                        int insertPoint = vanillaJson.indexOf(']', oStart);
                        if (insertPoint > oStart) {
                            String before = vanillaJson.substring(0, insertPoint).trim();
                            String after = vanillaJson.substring(insertPoint + 1);
                            return before + ",\n" + overridesBody + "\n  ]" + after;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        if (item instanceof TieredItem) {
            return "{\n  \"parent\": \"minecraft:item/handheld\",\n  \"textures\": {\n    \"layer0\": \"minecraft:item/" + proxyPath + "\"\n  },\n  \"overrides\": [\n" + overridesBody + "\n  ]\n}";
        }
        return "{\n  \"parent\": \"minecraft:item/generated\",\n  \"textures\": {\n    \"layer0\": \"minecraft:item/" + proxyPath + "\"\n  },\n  \"overrides\": [\n" + overridesBody + "\n  ]\n}";
    }

    /**
     * Writes text as UTF-8 only when the path is new to the set, so the first caller to claim a
     * path decides its content.
     */
    private static void writeZipString(ZipOutputStream zos, Set<String> entries, String path, String text) throws Exception {
        if (entries.add(path)) {
            zos.putNextEntry(new ZipEntry(path));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
    }

    public int getBoundPort() {
        return boundPort;
    }

    public String getCachedSha1Hex() {
        return cachedSha1Hex;
    }

    /**
     * Returns 0 when no pack is cached, so logging and stats never fail before the first build.
     */
    public int getPackSizeBytes() {
        return cachedPackBytes != null ? cachedPackBytes.length : 0;
    }

    public int getStreamedPacksCount() {
        return streamedPacksCount.get();
    }

    public int getExtractedModTexturesCount() {
        return extractedModTexturesCount.get();
    }

    public int getExtractedModSoundsCount() {
        return extractedModSoundsCount.get();
    }
}
