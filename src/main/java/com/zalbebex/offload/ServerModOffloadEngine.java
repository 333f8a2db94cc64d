/*
 * Rewrites the packets a server exchanges with guest clients so that guests lacking the host's
 * mods only receive content their client can resolve. A singleton keeps each guest's mod list,
 * keyed by address or player name. A Netty duplex handler on each guest connection sends every
 * outbound packet through transformSingleOutboundPacket, which drops it, rebuilds it or copies it.
 * The same handler restores proxy item stacks to their originals in inbound container and creative
 * packets. Modded blocks, items and entities are mapped to vanilla proxies by class and keyword
 * heuristics and cached, and chunk payloads are rebuilt once per chunk packet data. Login helpers
 * advance or clear pending mod negotiations by reflection when the bypass setting is on, and
 * atomic counters feed the getters at the end.
 */
package com.zalbebex.offload;

import com.mojang.datafixers.util.Pair;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusNetworkManager;
import com.zalbebex.platform.ModMetadataInfo;
import com.zalbebex.platform.NexusPlatform;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side mod offload engine.
 *
 * Rewrites outbound packets so that guests lacking the Host's mods receive vanilla proxies for
 * modded blocks, items, entities, particles, sounds and recipes, restores proxied items in inbound
 * packets, and can bypass Fabric/Forge login handshakes for unmodded clients.
 */
public final class ServerModOffloadEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-offload");

    /**
     * Pipeline name of the per-connection handler. attachOffloadHandlerToConnection looks this
     * name up first, so a connection that is instrumented several times still ends up with a
     * single handler.
     */
    private static final String HANDLER_NAME = "zalbebex_mod_offload_handler";
    /**
     * NBT key written into every proxy item's tag, holding the original registry id. Its presence
     * is the only test that channelRead and restoreOriginalItemStackOnHost use to tell a proxy
     * from an ordinary stack.
     */
    static final String NBT_ORIGINAL_ID = "__NexusOffloadOriginalId";
    /**
     * NBT key under which translateItemStackForGuest stores the whole saved original stack. This
     * lets restoreOriginalItemStackOnHost rebuild the item with its own tag data instead of from
     * its id alone.
     */
    private static final String NBT_ORIGINAL_STACK = "__NexusOffloadOriginalStack";

    /**
     * Created eagerly when the class loads. Every guest handler is an inner instance of this
     * object, so guest manifests, proxy caches and counters are shared by all connections.
     */
    private static final ServerModOffloadEngine INSTANCE = new ServerModOffloadEngine();

    /**
     * Host worker pool sized to half of the Host CPU cores (at least 2); used for cache prewarming.
     */
    private final int hostComputeThreadsCount = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Threads are daemons, so a pending prewarm never keeps the JVM alive, and they run one step
     * above normal priority. Submitted tasks swallow their own errors, so a failed prewarm only
     * shows up as a missing log line.
     */
    private final ExecutorService hostComputePool = Executors.newFixedThreadPool(hostComputeThreadsCount, runnable -> {
        Thread thread = new Thread(runnable, "ZalbeBex-Host-HeavyCompute");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        return thread;
    });

    /** Identity set of vanilla blocks, filled from the static fields of Blocks. */
    private static final Set<Block> VANILLA_BLOCKS = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Identity set of vanilla items. */
    private static final Set<Item> VANILLA_ITEMS = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Identity set of vanilla entity types. */
    private static final Set<EntityType<?>> VANILLA_ENTITY_TYPES = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Identity set of vanilla block-entity types. */
    private static final Set<BlockEntityType<?>> VANILLA_BLOCK_ENTITY_TYPES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Raised only when a scan finishes while the registries are frozen. Until then every
     * ensureVanillaSetsInitialized call rescans, which does no harm because the identity sets
     * ignore duplicates.
     */
    private static volatile boolean vanillaSetsInitialized = false;

    /**
     * Fills the four identity sets from the static constants of Blocks, Items, EntityType and
     * BlockEntityType. Vanilla here therefore means one of those exact object references, not the
     * minecraft namespace. The method is synchronized, so the network threads and the compute pool
     * never scan at the same time. A reflection error is swallowed and leaves the sets partly
     * filled with the flag false, so the next call tries again.
     */
    private static synchronized void ensureVanillaSetsInitialized() {
        if (vanillaSetsInitialized) return;
        try {
            for (Field field : Blocks.class.getDeclaredFields()) {
                // Only static fields whose declared type is a Block subtype are read. A null value
                // fails the instanceof test and is skipped; the three loops below follow the same
                // pattern.
                if (Modifier.isStatic(field.getModifiers()) && Block.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object val = field.get(null);
                    if (val instanceof Block block) {
                        VANILLA_BLOCKS.add(block);
                    }
                }
            }
            for (Field field : Items.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Item.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object val = field.get(null);
                    if (val instanceof Item item) {
                        VANILLA_ITEMS.add(item);
                    }
                }
            }
            for (Field field : EntityType.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && EntityType.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object val = field.get(null);
                    if (val instanceof EntityType<?> entityType) {
                        VANILLA_ENTITY_TYPES.add(entityType);
                    }
                }
            }
            for (Field field : BlockEntityType.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && BlockEntityType.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object val = field.get(null);
                    if (val instanceof BlockEntityType<?> blockEntityType) {
                        VANILLA_BLOCK_ENTITY_TYPES.add(blockEntityType);
                    }
                }
            }
            // Namespace indexing needs the final registry contents, so the flag is raised together
            // with it. Before the registries freeze, later calls repeat the whole scan.
            if (NexusPlatform.areRegistriesFrozen()) {
                refreshHostContentModNamespaces();
                vanillaSetsInitialized = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Index non-vanilla Host registry namespaces once registries are frozen. */
    private static void refreshHostContentModNamespaces() {
        // Does nothing before the registries freeze, so the namespace set never captures a partial
        // registry. The set is only ever added to and never cleared, so a namespace seen once
        // stays required by doesGuestHaveAllHostMods.
        if (!NexusPlatform.areRegistriesFrozen()) {
            return;
        }
        try {
            // f_256975_ is the registry the prewarm loop iterates as Block values. Every id whose
            // namespace is not minecraft is recorded in lowercase. The same scan then runs over
            // the item, entity-type and mob-effect registries and over f_256818_.
            var blocks = BuiltInRegistries.f_256975_;
            for (var id : blocks.m_6566_()) {
                if (!"minecraft".equals(id.m_135827_())) {
                    HOST_CONTENT_MOD_NAMESPACES.add(id.m_135827_().toLowerCase());
                }
            }
            var items = BuiltInRegistries.f_257033_;
            for (var id : items.m_6566_()) {
                if (!"minecraft".equals(id.m_135827_())) {
                    HOST_CONTENT_MOD_NAMESPACES.add(id.m_135827_().toLowerCase());
                }
            }
            var entities = BuiltInRegistries.f_256780_;
            for (var id : entities.m_6566_()) {
                if (!"minecraft".equals(id.m_135827_())) {
                    HOST_CONTENT_MOD_NAMESPACES.add(id.m_135827_().toLowerCase());
                }
            }
            var mobEffects = BuiltInRegistries.f_256974_;
            for (var id : mobEffects.m_6566_()) {
                if (!"minecraft".equals(id.m_135827_())) {
                    HOST_CONTENT_MOD_NAMESPACES.add(id.m_135827_().toLowerCase());
                }
            }
            for (var id : BuiltInRegistries.f_256818_.m_6566_()) {
                if (!"minecraft".equals(id.m_135827_())) {
                    HOST_CONTENT_MOD_NAMESPACES.add(id.m_135827_().toLowerCase());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the cached proxy block states and the prepared chunk payloads, so both are rebuilt on
     * next use. The entity proxy cache and the counters are left as they are.
     */
    public void invalidateBlockProxyCaches() {
        blockStateProxyCache.clear();
        disguisedChunkCache.clear();
    }

    /** Non-vanilla namespaces found in the Host registries. */
    private static final Set<String> HOST_CONTENT_MOD_NAMESPACES = ConcurrentHashMap.newKeySet();

    /** Address -> set of mod IDs (lowercase) installed on Guest. */
    private final Map<String, Set<String>> guestInstalledMods = new ConcurrentHashMap<>();
    /** Mod set of the most recently registered localhost or address-less guest (tunnelled connections). */
    private volatile Set<String> latestTunnelGuestMods = null;

    /** Proxy block states cached in Host memory. */
    private final Map<BlockState, BlockState> blockStateProxyCache = new ConcurrentHashMap<>();
    /** Proxy entity types cached in Host memory. */
    private final Map<EntityType<?>, EntityType<?>> entityProxyCache = new ConcurrentHashMap<>();
    /** Entity IDs of modded entities replaced with vanilla proxies. */
    private final Set<Integer> virtualizedEntityIds = ConcurrentHashMap.newKeySet();
    /** Disguised chunk payloads, weakly keyed by the chunk packet data. */
    private final Map<ClientboundLevelChunkPacketData, DisguisedChunkPayload> disguisedChunkCache = Collections.synchronizedMap(new WeakHashMap<>());

    /** Statistics. */
    private final AtomicLong offloadedPacketsCount = new AtomicLong(0);
    /**
     * These counters only grow. Each one is bumped at the point a proxy is produced or a packet is
     * dropped, so a cached proxy that is served again is counted again.
     */
    private final AtomicLong virtualizedItemsCount = new AtomicLong(0);
    private final AtomicLong virtualizedBlocksCount = new AtomicLong(0);
    private final AtomicLong disguisedChunksCount = new AtomicLong(0);
    private final AtomicLong virtualizedEntitiesCount = new AtomicLong(0);
    private final AtomicLong filteredRecipesCount = new AtomicLong(0);
    private final AtomicLong throttledParticlesCount = new AtomicLong(0);
    private final AtomicLong bypassedHandshakesCount = new AtomicLong(0);

    /** Host-side processed Modded RAM footprint estimate (saved memory from properly disguised modded data). */
    private final AtomicLong hostProcessedBytes = new AtomicLong(0);
    /**
     * Number of connections counted by the latest instrumentMinecraftServer pass.
     * prepareVanillaDisguisedChunkPayload reads it to skip work when it is zero.
     */
    private final AtomicInteger connectedOffloadGuests = new AtomicInteger(0);
    /**
     * Total file size of the offloadable mods, in bytes. It is -1 until getGuestSavedRamMegabytes
     * first computes it and is never refreshed after that.
     */
    private volatile long cachedOffloadedJarsSizeBytes = -1L;

    /**
     * Pre-rendered chunk packet payload.
     */
    public record DisguisedChunkPayload(
        byte[] vanillaBuffer,
        List<Object> vanillaBlockEntities
    ) {}

    /**
     * Private, so getInstance is the only way to reach the engine. The field initialisers above
     * create the compute pool as soon as the class is loaded.
     */
    private ServerModOffloadEngine() {
    }

    public static ServerModOffloadEngine getInstance() {
        return INSTANCE;
    }

    /** Computes and caches vanilla proxies for all modded blocks and entities on the Host worker pool. */
    public void prewarmHostOffloadCachesAsync() {
        // Checked before queuing, so nothing is scheduled before the registries freeze. Checked
        // again inside the task because the task may run later on a pool thread.
        if (!NexusPlatform.areRegistriesFrozen()) {
            return;
        }
        hostComputePool.submit(() -> {
            try {
                if (!NexusPlatform.areRegistriesFrozen()) {
                    return;
                }
                ensureVanillaSetsInitialized();
                HostResourcePackStreamer.getInstance().ensurePackBuiltInRam();
                // The block cache is cleared after ensurePackBuiltInRam has run. Because
                // computeBestVanillaBlockState asks the pack streamer first, entries computed
                // earlier are recomputed here. Lookups made while the task runs simply recompute
                // and re-insert their entry.
                blockStateProxyCache.clear();
                
                int modBlocksWarmed = 0;
                // Only the state returned by each non-vanilla block's m_49966_() is warmed. Other
                // states of the same block are computed on first use by
                // translateBlockStateForGuest.
                for (Block block : BuiltInRegistries.f_256975_) {
                    if (!VANILLA_BLOCKS.contains(block)) {
                        var state = block.m_49966_();
                        blockStateProxyCache.computeIfAbsent(state, ServerModOffloadEngine::computeBestVanillaBlockState);
                        modBlocksWarmed++;
                    }
                }
                
                int modEntitiesWarmed = 0;
                // Entity proxies are warmed with the same mapper the add-entity rewrite uses, so
                // later lookups hit the cache. This cache is not cleared first, unlike the block
                // cache.
                for (EntityType<?> entity : BuiltInRegistries.f_256780_) {
                    if (!VANILLA_ENTITY_TYPES.contains(entity)) {
                        entityProxyCache.computeIfAbsent(entity, ServerModOffloadEngine::selectBestVanillaProxyEntity);
                        modEntitiesWarmed++;
                    }
                }

                // Warm up the hotfix engine's replay-mod detection
                NexusHotfixEngine.getInstance().isReplayModLoaded();
                
                LOGGER.info("[ZalbeBex-Offload] Host CPU pre-warmed {} modded blocks and {} modded entities in Host RAM.", modBlocksWarmed, modEntitiesWarmed);
            } catch (Throwable ignored) {}
        });
    }

    /** Registers the set of mod ids installed on a guest. */
    public void registerGuestModManifest(String guestLanAddress, Set<String> installedModIds) {
        // A null address registers nothing. The stored set always contains minecraft and zalbebex,
        // plus every non-blank id trimmed and lowercased. For example, a manifest of " MyMod " and
        // "" is stored as {minecraft, zalbebex, mymod}.
        if (guestLanAddress == null) return;
        Set<String> normalized = new HashSet<>();
        normalized.add("minecraft");
        normalized.add("zalbebex");
        if (installedModIds != null) {
            for (String id : installedModIds) {
                if (id != null && !id.isBlank()) {
                    normalized.add(id.trim().toLowerCase());
                }
            }
        }
        Set<String> frozen = Collections.unmodifiableSet(normalized);
        // The key is lowercased to match the lowercase lookups in doesGuestHaveMod. A later
        // registration under the same key replaces the earlier set.
        String key = guestLanAddress.toLowerCase();
        Set<String> previous = guestInstalledMods.put(key, frozen);
        if (key.startsWith("/127.0.0.1:") || !key.contains(":")) {
            latestTunnelGuestMods = frozen;
        }
        // Only a changed set triggers a prewarm and the log line, so sending the same manifest
        // again costs nothing. The first registration always counts as changed because previous is
        // null.
        if (!frozen.equals(previous)) {
            if (NexusPlatform.areRegistriesFrozen()) {
                prewarmHostOffloadCachesAsync();
            }
            LOGGER.info("[ZalbeBex-Offload] Guest '{}' registered ({} mods). Host CPU ({} threads) is offloading {} mods!",
                guestLanAddress, normalized.size(), hostComputeThreadsCount, NexusPlatform.getOffloadableMods().size());
        }
    }

    /** Registers the login client's address as a vanilla guest unless a mod set is already known. */
    public void markLoginClientAsVanilla(ServerLoginPacketListenerImpl serverLoginPacketListener) {
        if (serverLoginPacketListener == null) {
            return;
        }
        try {
            // Takes the first declared field whose type is a Connection and stops after it,
            // whether or not a value was found. putIfAbsent keeps any manifest the guest already
            // registered, so this only fills the gap for guests that never sent one.
            for (Field f : ServerLoginPacketListenerImpl.class.getDeclaredFields()) {
                if (Connection.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object connObj = f.get(serverLoginPacketListener);
                    if (connObj instanceof Connection conn) {
                        if (conn.m_129523_() != null) {
                            String key = conn.m_129523_().toString().toLowerCase();
                            guestInstalledMods.putIfAbsent(key, Set.of("minecraft", "zalbebex"));
                        }
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when Guest has particular mod installed.
     * Host (minecraft, zalbebex) returns true. Unknown Guest assumes only Vanilla installed.
     */
    public boolean doesGuestHaveMod(String guestLanAddress, String modId) {
        if (modId == null || "minecraft".equals(modId) || "brigadier".equals(modId) || "zalbebex".equals(modId)) {
            return true;
        }
        String mid = modId.toLowerCase();
        if (guestLanAddress != null) {
            String addr = guestLanAddress.toLowerCase();
            Set<String> guestMods = guestInstalledMods.get(addr);
            if (guestMods != null) {
                return guestMods.contains(mid);
            }
            // Strips the leading slash of a socket-address string and any port. A colon at index 0
            // is left alone, so only the "host:port" form is cut.
            String hostAddr = addr.startsWith("/") ? addr.substring(1) : addr;
            int colon = hostAddr.indexOf(':');
            if (colon > 0) {
                hostAddr = hostAddr.substring(0, colon);
            }
            // A remote host only gets its own entry. A remote guest with no entry falls through to
            // false and never inherits the tunnel set.
            if (!"127.0.0.1".equals(hostAddr) && !"localhost".equals(hostAddr)) {
                Set<String> gm = guestInstalledMods.get(hostAddr);
                if (gm != null) return gm.contains(mid);
            } else {
                // Only a loopback address can be a tunnel guest: an unknown remote one stays vanilla
                Set<String> tunnelMods = latestTunnelGuestMods;
                if (tunnelMods != null) {
                    return tunnelMods.contains(mid);
                }
            }
        }
        // If we don't know guest mods at all, only Vanilla protocol propagates (pessimistic).
        return false;
    }

    /** True when Guest has every dynamic namespace present in the Host registries (auto-seeds if empty). */
    public boolean doesGuestHaveAllHostMods(String guestLanAddress) {
        // Requires every namespace in HOST_CONTENT_MOD_NAMESPACES to pass doesGuestHaveMod, and an
        // empty set makes the result true. If the set is still empty while the block registry
        // holds more entries than VANILLA_BLOCKS, the namespaces are indexed on the spot. Example:
        // host namespaces {mymod, othermod} with a guest manifest of {minecraft, zalbebex, mymod}
        // gives false. Every modded block is then proxied for that guest, even mymod's.
        ensureVanillaSetsInitialized();
        if (HOST_CONTENT_MOD_NAMESPACES.isEmpty()
                && BuiltInRegistries.f_256975_.m_13562_() > VANILLA_BLOCKS.size()) {
            refreshHostContentModNamespaces();
        }
        for (String namespace : HOST_CONTENT_MOD_NAMESPACES) {
            if (!doesGuestHaveMod(guestLanAddress, namespace)) {
                return false;
            }
        }
        return true;
    }

    /** True when blockstate is safe for a pristine vanilla client (no modded block). */
    public static boolean isVanillaBlockState(BlockState state) {
        // Null, and any state for which m_60795_() is true, always counts as vanilla. Otherwise
        // three tests must all pass. The block must be one of the Blocks constants (a test skipped
        // while that set is empty). Block.m_49956_ must give a value from 0 to 26,683. The
        // registry key must be absent or in the minecraft namespace.
        if (state == null || state.m_60795_()) {
            return true;
        }
        ensureVanillaSetsInitialized();
        if (!VANILLA_BLOCKS.isEmpty() && !VANILLA_BLOCKS.contains(state.m_60734_())) {
            return false;
        }
        int id = Block.m_49956_(state);
        if (id < 0 || id >= 26_684) {
            return false;
        }
        ResourceLocation rl = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return rl == null || "minecraft".equals(rl.m_135827_());
    }

    /**
     * Null counts as acceptable, so callers need no null check. A vanilla block passes for every
     * guest.
     */
    public boolean isBlockSafeForGuest(Block block, String guestLanAddress) {
        if (block == null) return true;
        ensureVanillaSetsInitialized();
        if (VANILLA_BLOCKS.contains(block)) return true;
        // Modded blocks are only safe when the Guest has all Host mods
        return doesGuestHaveAllHostMods(guestLanAddress);
    }

    public boolean isItemSafeForGuest(Item item, String guestLanAddress) {
        // Null and Items.f_41852_ pass before the set lookup. As with blocks, a modded item passes
        // only for a guest that holds every host namespace, not just the item's own mod.
        if (item == null || item == Items.f_41852_) return true;
        ensureVanillaSetsInitialized();
        if (VANILLA_ITEMS.contains(item)) return true;
        return doesGuestHaveAllHostMods(guestLanAddress);
    }

    /**
     * Same rule for entity types: identity membership among the EntityType constants, otherwise
     * the all-mods test.
     */
    public boolean isEntityTypeSafeForGuest(EntityType<?> entityType, String guestLanAddress) {
        if (entityType == null) return true;
        ensureVanillaSetsInitialized();
        if (VANILLA_ENTITY_TYPES.contains(entityType)) return true;
        return doesGuestHaveAllHostMods(guestLanAddress);
    }

    /**
     * Returns true if the provided Entity ID is a custom modded thing virtualized/disguised for Guest.
     */
    public boolean isEntityIdVirtualized(int entityId) {
        // Ids are only ever added and never removed, and one set serves all guests.
        return virtualizedEntityIds.contains(entityId);
    }

    /** Marks an entity id as disguised. */
    public void markEntityIdVirtualized(int entityId) {
        virtualizedEntityIds.add(entityId);
    }

    /**
     * Attaches the offload handler to a guest connection before the player joins.
     */
    public void onGuestPlayerPreJoin(Connection connection, ServerPlayer player) {
        // The player's chat state is adjusted even when offload is disabled or the connection is
        // skipped. The handler is attached only when m_129531_() is false and the offload setting
        // is on.
        if (player != null) {
            NexusProfileManager.ensurePlayerUnsignedChatSafe(player);
        }
        if (connection == null || connection.m_129531_()) return;
        if (!NexusProfileManager.getInstance().isServerModOffloadEnabled()) return;
        attachOffloadHandlerToConnection(connection);
    }

    /**
     * Runs after the Guest joins the world: limits view distance and sends the streamed resource pack.
     */
    public void onGuestPlayerPostJoin(Connection connection, ServerPlayer player) {
        if (player != null) {
            NexusProfileManager.ensurePlayerUnsignedChatSafe(player);
        }
        if (connection == null || connection.m_129531_() || player == null) return;
        NexusProfileManager profiles = NexusProfileManager.getInstance();
        if (!profiles.isServerModOffloadEnabled()) return;
        
        try {
            // Replay and local synthetic connections get neither the distance cap nor the resource
            // pack.
            Channel channel = getChannelFromConnection(connection);
            if (NexusHotfixEngine.getInstance().isReplayModOrLocalSyntheticConnection(connection, channel)) {
                return;
            }

            // Cap the guest's view and simulation distance
            int targetDist = profiles.getGuestViewDistanceChunks();
            // Only values below 16 are sent, and both packets carry the same value. A setting of 8
            // sends 8 twice; a setting of 16 or more sends nothing.
            if (targetDist < 16) {
                connection.m_129512_(new ClientboundSetChunkCacheRadiusPacket(targetDist));
                connection.m_129512_(new ClientboundSetSimulationDistancePacket(targetDist));
            }

            // Uses the player name when a manifest is registered under it in lowercase; the name
            // itself is passed unchanged because doesGuestHaveMod lowercases again. Otherwise the
            // remote address string is used. The write path applies the same rule, so both agree
            // on which manifest applies.
            String guestIdentifier = null;
            if (player.m_36316_() != null && player.m_36316_().getName() != null) {
                String pName = player.m_36316_().getName();
                if (guestInstalledMods.containsKey(pName.toLowerCase())) {
                    guestIdentifier = pName;
                }
            }
            if (guestIdentifier == null && connection.m_129523_() != null) {
                guestIdentifier = connection.m_129523_().toString();
            }
            
            // The streamed pack goes only to guests missing some host namespace. The local IP from
            // the network manager is handed to the streamer along with the connection and player.
            if (profiles.isStreamDynamicResourcePack()) {
                if (!doesGuestHaveAllHostMods(guestIdentifier)) {
                    HostResourcePackStreamer.getInstance().sendStreamedPackToGuest(connection, player, NexusNetworkManager.getInstance().getLocalIp());
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Attach custom interceptor to client pipeline directly at channel-level!
     */
    private void attachOffloadHandlerToConnection(Connection connection) {
        try {
            Channel channel = getChannelFromConnection(connection);
            if (channel == null || channel.pipeline() == null) return;
            if (NexusHotfixEngine.getInstance().isReplayModOrLocalSyntheticConnection(connection, channel)) {
                return;
            }

            // Inserted ahead of packet_handler when that handler exists, so inbound packets are
            // rewritten before packet_handler reads them; otherwise the handler is appended at the
            // end. The crash guard, the prewarm and the log line happen only on first attachment,
            // so repeated calls change nothing.
            if (channel.pipeline().get(HANDLER_NAME) == null) {
                if (channel.pipeline().get("packet_handler") != null) {
                    channel.pipeline().addBefore("packet_handler", HANDLER_NAME, new NexusOffloadChannelHandler(connection));
                } else {
                    channel.pipeline().addLast(HANDLER_NAME, new NexusOffloadChannelHandler(connection));
                }
                
                NexusHotfixEngine.getInstance().attachHotfixCrashGuard(channel);
                prewarmHostOffloadCachesAsync();
                
                LOGGER.info("[ZalbeBex-Offload] Attached Universal Mod Offload, Vanilla Disguise & Hotfix Guard to client: {}", connection.m_129523_());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Attaches the offload handler to all current non-local connections and approves pending
     * login handshakes when the bypass is enabled.
     */
    public void instrumentMinecraftServer(MinecraftServer server) {
        // Account configuration runs even when offload is off. Everything after the offload check
        // runs only with offload on.
        if (server == null) return;
        NexusProfileManager profiles = NexusProfileManager.getInstance();
        profiles.configureIntegratedServerForCustomAccounts(server);
        if (!profiles.isServerModOffloadEnabled()) return;
        
        try {
            var listener = server.m_129919_();
            if (listener == null) return;
            var connections = listener.m_184193_();
            if (connections == null) return;
            int vanillaGuests = 0;
            // Iterates over a copy of the connection list. Each game listener's player gets the
            // chat adjustment whatever kind of connection it is on.
            for (Connection conn : new ArrayList<>(connections)) {
                if (conn == null) {
                    continue;
                }
                if (conn.m_129538_() instanceof ServerGamePacketListenerImpl gameListener
                        && gameListener.f_9743_ != null) {
                    NexusProfileManager.ensurePlayerUnsignedChatSafe(gameListener.f_9743_);
                }
                // Connections for which m_129531_() is true, and replay or synthetic ones, are
                // neither counted nor instrumented. The rest are counted and given the handler. If
                // such a connection is still in login with the bypass on, it is offered an
                // approval that waits for the state threshold.
                if (!conn.m_129531_()) {
                    Channel ch = getChannelFromConnection(conn);
                    if (NexusHotfixEngine.getInstance().isReplayModOrLocalSyntheticConnection(conn, ch)) {
                        continue;
                    }
                    vanillaGuests++;
                    attachOffloadHandlerToConnection(conn);
                    if (profiles.isBypassForgeHandshake()
                            && conn.m_129538_() instanceof ServerLoginPacketListenerImpl loginListener) {
                        approvePendingLoginIfNegotiating(loginListener);
                    }
                }
            }
            // Replaces the previous count rather than adding to it, so the value reflects only the
            // latest pass.
            connectedOffloadGuests.set(vanillaGuests);
        } catch (Throwable e) {
            LOGGER.debug("[ZalbeBex-Offload] Note while instrumenting server connections: {}", e.getMessage());
        }
    }

    /** Alias of {@link #instrumentMinecraftServer}. */
    public void instrumentIntegratedServer(MinecraftServer server) {
        instrumentMinecraftServer(server);
    }

    /**
     * Rebuilds a mod-safe vanilla-disguised chunk packet for guests.
     */
    public void prepareVanillaDisguisedChunkPayload(ClientboundLevelChunkPacketData packetData, LevelChunk levelChunk) {
        // Does nothing unless both offload and virtualization are enabled.
        if (packetData == null || levelChunk == null) return;
        NexusProfileManager profiles = NexusProfileManager.getInstance();
        if (!profiles.isServerModOffloadEnabled() || !profiles.isVirtualizeItemsAndEntities()) return;
        try {
            // Skip the work while no offload guest is connected to this server
            if (levelChunk.m_62953_() != null && levelChunk.m_62953_().m_7654_() != null) {
                // When the chunk's server reports m_129792_() and the last pass counted no guests,
                // no payload is built. disguiseChunkPacketForGuest calls back into this method on
                // demand for chunks that reach a guest later.
                if (levelChunk.m_62953_().m_7654_().m_129792_() && connectedOffloadGuests.get() <= 0) {
                    return;
                }
            }

            ensureVanillaSetsInitialized();
            var sections = levelChunk.m_7103_();
            if (sections == null) {
                return;
            }

            // The first pass only detects. It stops at the first non-empty section holding a
            // non-vanilla state, so a fully vanilla chunk costs one predicate scan per section.
            boolean hasModdedBlocks = false;
            for (var section : sections) {
                if (section == null || section.m_188008_()) {
                    continue;
                }
                if (section.m_63002_(state -> !isVanillaBlockState(state))) {
                    hasModdedBlocks = true;
                    break;
                }
            }

            List<Object> origBEs = getChunkPacketBlockEntitiesList(packetData);
            boolean needsDisguise = hasModdedBlocks;
            // Block entities are checked only when the blocks are all vanilla, and one non-vanilla
            // entry is enough. If neither test fires, nothing is cached and the packet later goes
            // out unchanged.
            if (!needsDisguise && origBEs != null && !origBEs.isEmpty()) {
                for (Object beInfo : origBEs) {
                    if (!isBlockEntityInfoVanilla(beInfo)) {
                        needsDisguise = true;
                        break;
                    }
                }
            }

            if (!needsDisguise) {
                return;
            }

            byte[] vanillaBuffer;
            // Modded blocks force a full rebuild of the section buffer. If only block entities are
            // modded, the packet's own byte array is used as it is and only the block-entity list
            // changes.
            if (hasModdedBlocks) {
                // Re-serialize every section, replacing modded block states with vanilla proxies
                FriendlyByteBuf fbb = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    var enumSections = levelChunk.m_7103_();

                    // Every section is written in order, including unchanged ones, so the rebuilt
                    // buffer keeps one entry per section. Only sections that contain a non-vanilla
                    // state are rebuilt; the others are written by their own m_63011_.
                    for (var section : enumSections) {
                        if (section == null) {
                            continue;
                        }
                        if (!section.m_188008_() && section.m_63002_(state -> !isVanillaBlockState(state))) {
                            // A fresh container with Blocks.f_50016_'s state as its default is
                            // filled cell by cell. All 16×16×16 = 4096 positions are set. Vanilla
                            // states are copied and the others are passed to
                            // translateBlockStateForGuest without a guest address.
                            PalettedContainer<BlockState> vanillaPalette = new PalettedContainer<>(
                                    Block.f_49791_,
                                    Blocks.f_50016_.m_49966_(),
                                    PalettedContainer.Strategy.f_188137_
                            );

                            int nonAirCount = 0;
                            for (int y = 0; y < 16; ++y) {
                                for (int z = 0; z < 16; ++z) {
                                    for (int x = 0; x < 16; ++x) {
                                        BlockState orig = section.m_62982_(x, y, z);
                                        BlockState vanState = isVanillaBlockState(orig)
                                                ? orig
                                                : translateBlockStateForGuest(orig, null);
                                        // The count written before the palette covers translated
                                        // states for which m_60795_() is false. For example, a
                                        // section whose only such cells are 100 vanilla blocks and
                                        // 300 modded blocks with non-air proxies writes 400.
                                        if (!vanState.m_60795_()) {
                                            nonAirCount++;
                                        }
                                        vanillaPalette.m_63127_(x, y, z, vanState);
                                    }
                                }
                            }

                            fbb.writeShort((short)nonAirCount);
                            vanillaPalette.m_63135_(fbb);

                            // The section's m_187996_() container is written unchanged after the
                            // rebuilt palette; only block states are rewritten.
                            section.m_187996_().m_63135_(fbb);
                        } else {
                            section.m_63011_(fbb);
                        }
                    }

                    // Copies exactly the written bytes out before the buffer is released in
                    // finally, so the payload keeps its own array.
                    vanillaBuffer = new byte[fbb.writerIndex()];
                    fbb.getBytes(0, vanillaBuffer);
                } finally {
                    fbb.release();
                }
            } else {
                vanillaBuffer = getChunkPacketBuffer(packetData);
            }

            // The cached list keeps only the block-entity entries whose type is vanilla. Modded
            // entries are dropped, not proxied.
            List<Object> vanillaBlockEntities = new ArrayList<>();
            if (origBEs != null) {
                for (Object be : origBEs) {
                    if (isBlockEntityInfoVanilla(be)) {
                        vanillaBlockEntities.add(be);
                    }
                }
            }

            DisguisedChunkPayload payload = new DisguisedChunkPayload(vanillaBuffer, vanillaBlockEntities);
            // Keyed weakly by the packet data, so an entry disappears once nothing else references
            // that packet data. hostProcessedBytes grows by the buffer length, or by 2048 when the
            // packet's byte array could not be read.
            disguisedChunkCache.put(packetData, payload);
            disguisedChunksCount.incrementAndGet();
            hostProcessedBytes.addAndGet(vanillaBuffer != null ? vanillaBuffer.length : 2048L);
        } catch (Throwable e) {
            LOGGER.debug("[ZalbeBex-Offload] Note while preparing Vanilla-disguised chunk: {}", e.getMessage());
        }
    }

    /**
     * Reads the entry's first BlockEntityType field by reflection. A null entry, a null type, a
     * missing field or a reflection error all count as vanilla, so only a type proven non-vanilla
     * marks the chunk.
     */
    private static boolean isBlockEntityInfoVanilla(Object beInfo) {
        if (beInfo == null) return true;
        ensureVanillaSetsInitialized();
        try {
            for (Field f : beInfo.getClass().getDeclaredFields()) {
                if (BlockEntityType.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    BlockEntityType<?> type = (BlockEntityType<?>) f.get(beInfo);
                    if (type == null) return true;
                    return VANILLA_BLOCK_ENTITY_TYPES.contains(type);
                }
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Used for single block-entity update packets. The chunk path uses isBlockEntityInfoVanilla
     * instead, which ignores the guest's mods entirely.
     */
    public boolean isBlockEntityTypeSafeForGuest(BlockEntityType<?> beType, String guestIdentifier) {
        if (beType == null) return true;
        ensureVanillaSetsInitialized();
        if (VANILLA_BLOCK_ENTITY_TYPES.contains(beType)) return true;
        // A modded block entity is only safe when the Guest has all Host mods
        return doesGuestHaveAllHostMods(guestIdentifier);
    }

    /**
     * Returns the first declared byte[] field of the packet data, or null when there is none or it
     * cannot be read.
     */
    private static byte[] getChunkPacketBuffer(ClientboundLevelChunkPacketData packetData) {
        try {
            for (Field f : ClientboundLevelChunkPacketData.class.getDeclaredFields()) {
                if (f.getType() == byte[].class) {
                    f.setAccessible(true);
                    return (byte[]) f.get(packetData);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> getChunkPacketBlockEntitiesList(ClientboundLevelChunkPacketData packetData) {
        try {
            for (Field f : ClientboundLevelChunkPacketData.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (List<Object>) f.get(packetData);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Writes the buffer and block-entity list back into the chunk packet data by reflection. */
    private static void setChunkPacketPayload(ClientboundLevelChunkPacketData packetData, byte[] buffer, List<Object> blockEntities) {
        // Assigns every byte[] field and every List field it finds, each only when the matching
        // argument is non-null. Passing null therefore leaves that part of the packet as it was.
        try {
            for (Field f : ClientboundLevelChunkPacketData.class.getDeclaredFields()) {
                if (buffer != null && f.getType() == byte[].class) {
                    f.setAccessible(true);
                    f.set(packetData, buffer);
                } else if (blockEntities != null && List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(packetData, blockEntities);
                }
            }
        } catch (Throwable ignored) {}
    }

    public void approvePendingLoginIfNegotiating(ServerLoginPacketListenerImpl listener) {
        // This overload waits for the state threshold; forced approval comes only from
        // shouldBypassLoginDisconnect.
        approvePendingLoginIfNegotiating(listener, false);
    }

    /**
     * @param forceApprove when true, advance past {@code NEGOTIATING} without waiting for the login tick threshold.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void approvePendingLoginIfNegotiating(ServerLoginPacketListenerImpl listener, boolean forceApprove) {
        // Does nothing unless the handshake bypass setting is on. The first non-static int field
        // is read as the current state. Approval proceeds at values of 25 or more, or immediately
        // with forceApprove, so a value of 24 returns without touching anything.
        if (listener == null || !NexusProfileManager.getInstance().isBypassForgeHandshake()) return;
        try {
            int currentState = 0;
            for (Field f : ServerLoginPacketListenerImpl.class.getDeclaredFields()) {
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    currentState = (int) f.get(listener);
                    break;
                }
            }
            boolean shouldApprove = forceApprove || currentState >= 25;
            if (!shouldApprove) {
                return;
            }

            // Only the first enum field is inspected. If its value's name is NEGOTIATING, it is
            // switched to READY_TO_ACCEPT, the address is recorded as a vanilla guest and the
            // counter is bumped. Any other value is left alone, but pending query channels are
            // still cleared below.
            for (Field f : ServerLoginPacketListenerImpl.class.getDeclaredFields()) {
                if (f.getType().isEnum()) {
                    f.setAccessible(true);
                    Object val = f.get(listener);
                    if (val != null && "NEGOTIATING".equals(val.toString())) {
                        f.set(listener, Enum.valueOf((Class) f.getType(), "READY_TO_ACCEPT"));
                        markLoginClientAsVanilla(listener);
                        bypassedHandshakesCount.incrementAndGet();
                        LOGGER.info("[ZalbeBex-Offload] Auto-approved Server-Side login handshake for unmodded client!");
                    }
                    break;
                }
            }
            clearPendingLoginQueryChannels(listener);
        } catch (Throwable ignored) {}
    }

    /** Drop Fabric/Forge login custom-query negotiations so vanilla clients do not get kicked for payload mismatch. */
    public void clearPendingLoginQueryChannels(ServerLoginPacketListenerImpl listener) {
        if (listener == null) {
            return;
        }
        try {
            // Looks for fields whose type name contains "networkaddon", which also covers
            // "loginnetworkaddon". For each such addon it walks the class chain up to Object and
            // clears every non-empty Map field. Each cleared map adds one to the bypass counter,
            // so a single call can add several.
            for (Field f : listener.getClass().getDeclaredFields()) {
                String typeName = f.getType().getName().toLowerCase();
                if (typeName.contains("loginnetworkaddon") || typeName.contains("networkaddon")) {
                    f.setAccessible(true);
                    Object addon = f.get(listener);
                    if (addon == null) {
                        continue;
                    }
                    Class<?> addonCls = addon.getClass();
                    while (addonCls != null && addonCls != Object.class) {
                        for (Field af : addonCls.getDeclaredFields()) {
                            if (Map.class.isAssignableFrom(af.getType())) {
                                af.setAccessible(true);
                                Map<?, ?> channels = (Map<?, ?>) af.get(addon);
                                if (channels != null && !channels.isEmpty()) {
                                    channels.clear();
                                    bypassedHandshakesCount.incrementAndGet();
                                    LOGGER.info("[ZalbeBex-Offload] Cleared pending Fabric login query channels for guest!");
                                }
                            }
                        }
                        addonCls = addonCls.getSuperclass();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decides whether a login disconnect should be suppressed. Timeouts, bans, whitelist and username-verification kicks are kept;
     * otherwise pending Fabric/Forge queries are cleared and the handshake is advanced so the guest can join.
     */
    public boolean shouldBypassLoginDisconnect(ServerLoginPacketListenerImpl listener, Component reason) {
        // Disconnects are only suppressed when the bypass setting is on. The reason text is
        // lowercased and matched by substring, so any message containing "banned" or "whitelist",
        // for example, keeps its disconnect. A null reason becomes empty text and is bypassed.
        if (listener == null || !NexusProfileManager.getInstance().isBypassForgeHandshake()) {
            return false;
        }
        String text = reason != null ? reason.getString().toLowerCase() : "";
        if (text.contains("took too long")
                || text.contains("slow_login")
                || text.contains("banned")
                || text.contains("whitelist")
                || text.contains("white-listed")
                || text.contains("verify username")) {
            return false;
        }
        // The address is marked vanilla first so later lookups treat the guest as vanilla; then
        // queries are cleared and approval is forced past the state threshold. The counter can
        // rise several times in one call, because cleared maps, the approval and this line are
        // each counted.
        markLoginClientAsVanilla(listener);
        clearPendingLoginQueryChannels(listener);
        approvePendingLoginIfNegotiating(listener, true);
        bypassedHandshakesCount.incrementAndGet();
        LOGGER.info("[ZalbeBex-Offload] Intercepted & bypassed mod login rejection ('{}') — allowing Guest into world with Host Offload!",
            reason != null ? reason.getString() : "unknown");
        return true;
    }

    /**
     * Tries the public accessor first and falls back to the first Channel field. Returns null when
     * neither works, which attachOffloadHandlerToConnection treats as nothing to do.
     */
    private static Channel getChannelFromConnection(Connection connection) {
        try {
            return connection.channel();
        } catch (Throwable ignored) {
            try {
                for (Field f : Connection.class.getDeclaredFields()) {
                    if (Channel.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        return (Channel) f.get(connection);
                    }
                }
            } catch (Throwable ignored2) {}
            return null;
        }
    }

    /**
     * Translates Modded ItemStack into a clean Item Proxy with identical display attributes & original NBT payload.
     */
    public ItemStack translateItemStackForGuest(ItemStack stack, String guestLanAddress) {
        // Returns the same stack object for null, for stacks where m_41619_() is true, for items
        // the guest can resolve and for items without a registry key. Only the remaining stacks
        // are rebuilt.
        if (stack == null || stack.m_41619_() || isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
            return stack;
        }
        ResourceLocation rl = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (rl == null) return stack;

        virtualizedItemsCount.incrementAndGet();
        hostProcessedBytes.addAndGet(256L); // Estimation of saved NBT payload size

        // The proxy keeps the original count. The original tag is not copied as a whole: the name,
        // id, model data, saved stack, lore and enchantments are each written separately.
        Item proxyItem = selectBestVanillaProxyItem(stack.m_41720_());
        ItemStack veil = new ItemStack(proxyItem, stack.m_41613_());

        // Match durability/damage progress visually for immersion
        if (stack.m_41763_() && veil.m_41763_() && stack.m_41776_() > 0) {
            // Scales the damage ratio onto the proxy. With m_41773_() at 50 and m_41776_() at 100
            // on the original, and m_41776_() at 250 on the proxy, the proxy gets
            // round(50/100×250) = 125. Skipped when either stack reports m_41763_() false or the
            // original's m_41776_() is 0.
            int percentage = Math.round((float) stack.m_41773_() / stack.m_41776_() * veil.m_41776_());
            veil.m_41721_(percentage);
        }

        String displayName = stack.m_41786_().getString();
        String modId = rl.m_135827_();
        
        // The name carries colour codes and the mod namespace. An item shown as "Ruby Sword" from
        // mymod becomes "§b✦ Ruby Sword §8[mymod]".
        veil.m_41714_(Component.m_237113_("§b✦ " + displayName + " §8[" + modId + "]"));
        
        // Remember the original item id
        CompoundTag tag = veil.m_41784_();
        tag.m_128359_(NBT_ORIGINAL_ID, rl.toString());

        // Assign CustomModelData to match the streamed Resource Pack
        int cmd = HostResourcePackStreamer.getInstance().getOrAssignCustomModelData(rl);
        // Only positive values are written. Zero or less leaves the proxy without CustomModelData.
        if (cmd > 0) {
            tag.m_128405_("CustomModelData", cmd);
        }
        
        // Save entire original stack NBT for zero-loss recovery
        try {
            // Saves the whole original stack into a new tag. If saving throws, the proxy still
            // carries the id, and restoring falls back to rebuilding from that id.
            CompoundTag originalTag = new CompoundTag();
            stack.m_41739_(originalTag);
            tag.m_128365_(NBT_ORIGINAL_STACK, originalTag);
        } catch (Throwable ignored) {}
        
        // Lore identifying the original mod
        CompoundTag displayTag = veil.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§7Mod: §b" + modId))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§a⚡ Streamed & Offloaded by Host"))));
        displayTag.m_128365_("Lore", lore);

        // Preserve Enchantments so they don't disappear
        if (stack.m_41793_()) {
            // Copies the original enchantment list under the Enchantments key when m_41793_()
            // reports true.
            tag.m_128365_("Enchantments", stack.m_41785_().m_6426_());
        }

        return veil;
    }

    /**
     * Restores the original modded ItemStack from a proxy stack.
     */
    public ItemStack restoreOriginalItemStackOnHost(ItemStack proxyStack) {
        // Stacks without a tag, or without the original-id key, pass through unchanged, so vanilla
        // stacks from the guest are never altered.
        if (proxyStack == null || proxyStack.m_41619_() || !proxyStack.m_41782_()) {
            return proxyStack;
        }
        CompoundTag tag = proxyStack.m_41783_();
        if (tag == null || !tag.m_128441_(NBT_ORIGINAL_ID)) {
            return proxyStack; // Normal vanilla stack!
        }

        // Zero-loss safe restoration from exact original stack NBT
        if (tag.m_128425_(NBT_ORIGINAL_STACK, 10)) {
            try {
                ItemStack original = ItemStack.m_41712_(tag.m_128469_(NBT_ORIGINAL_STACK));
                if (!original.m_41619_()) {
                    original.m_41764_(proxyStack.m_41613_());
                    return original;
                }
            } catch (Throwable ignored) {}
        }

        // Fallback restoration if NBT stack is absent
        try {
            // Rebuilds from the id alone and loses any tag data. An unparsable id, a null
            // location, or a lookup that yields Items.f_41852_ returns the proxy unchanged.
            ResourceLocation rl = ResourceLocation.m_135820_(tag.m_128461_(NBT_ORIGINAL_ID));
            if (rl == null) return proxyStack;
            Item originalItem = BuiltInRegistries.f_257033_.m_7745_(rl);
            if (originalItem == Items.f_41852_) {
                return proxyStack;
            }
            return new ItemStack(originalItem, proxyStack.m_41613_());
        } catch (Throwable ignored) {
            return proxyStack;
        }
    }

    /**
     * Translates a modded BlockState into a vanilla proxy BlockState for the guest.
     */
    public BlockState translateBlockStateForGuest(BlockState blockState, String guestLanAddress) {
        // Null maps to Blocks.f_50016_'s state. A state is returned as it is only when its block
        // passes isBlockSafeForGuest and either the guest has every host namespace or the state
        // passes isVanillaBlockState. A vanilla block whose id fails the range test is therefore
        // still proxied for a partial guest. Both counters rise on every proxied call, cached or
        // not.
        if (blockState == null) return Blocks.f_50016_.m_49966_();
        if (isBlockSafeForGuest(blockState.m_60734_(), guestLanAddress)
                && (doesGuestHaveAllHostMods(guestLanAddress) || isVanillaBlockState(blockState))) {
            return blockState;
        }

        virtualizedBlocksCount.incrementAndGet();
        hostProcessedBytes.addAndGet(64L); // Saving chunk matrix palette bytes

        // The guest address plays no part in choosing the proxy, so all guests get the same proxy
        // for a given state from the shared cache.
        return blockStateProxyCache.computeIfAbsent(blockState, ServerModOffloadEngine::computeBestVanillaBlockState);
    }

    /**
     * Picks a vanilla proxy block state from the streamed pack, the block's class, id keywords and properties.
     */
    private static BlockState computeBestVanillaBlockState(BlockState blockState) {
        // The first matching branch wins, and keyword tests are substring checks on the lowercased
        // id path. Example: "mymod:redwood_planks" passes the liquid, leaf, stair, slab and wall
        // tests without a match. It reaches the planks branch, is neither pale nor dark but
        // reddish, and maps to Blocks.f_220865_.
        if (blockState == null || blockState.m_60795_()) {
            return Blocks.f_50016_.m_49966_();
        }

        Block block = blockState.m_60734_();

        // 1. Prefer the proxy chosen by the resource pack streamer
        BlockState streamedProxy = HostResourcePackStreamer.getInstance().getStreamedBlockStateProxy(block);
        // A proxy chosen by the resource pack streamer always takes precedence over the heuristics
        // below.
        if (streamedProxy != null) {
            return streamedProxy;
        }

        // 2. Fall back to class, keyword and property matching
        ResourceLocation rl = BuiltInRegistries.f_256975_.m_7981_(block);
        // A block without a registry key gets an empty id, so only the class tests and the
        // state-based fallbacks can apply to it.
        String id = rl != null ? rl.m_135815_().toLowerCase() : "";

        // Liquid blocks, and ids containing water or liquid, map to one of two states depending on
        // "lava". An id containing "lava" but neither keyword, on a non-liquid block, never
        // reaches this branch.
        if (block instanceof LiquidBlock || id.contains("water") || id.contains("liquid")) {
            return id.contains("lava") ? Blocks.f_49991_.m_49966_() : Blocks.f_49990_.m_49966_();
        }
        // Leaves, chosen by colour/tree keywords
        if (block instanceof LeavesBlock || id.contains("leaves")) {
            // Colour keywords are tested in order, so "dark_cherry_leaves" picks the cherry proxy
            // before the dark one. Leaves with no keyword fall to f_271115_'s sibling f_152470_.
            if (id.contains("cherry") || id.contains("pink") || id.contains("blossom")) {
                return Blocks.f_271115_.m_49966_();
            }
            if (id.contains("spruce") || id.contains("fir") || id.contains("pine") || id.contains("redwood")) {
                return Blocks.f_50051_.m_49966_();
            }
            if (id.contains("birch") || id.contains("autumn") || id.contains("yellow")) {
                return Blocks.f_50052_.m_49966_();
            }
            if (id.contains("dark") || id.contains("pale") || id.contains("dead")) {
                return Blocks.f_50055_.m_49966_();
            }
            return Blocks.f_152470_.m_49966_();
        }
        
        // Stairs and slabs each choose between a wooden and a non-wooden proxy using the same wood
        // keyword list. Walls always get the same proxy.
        if (block instanceof StairBlock || id.endsWith("_stairs")) {
            if (id.contains("plank") || id.contains("wood") || id.contains("oak") || id.contains("fir") || id.contains("pine") || id.contains("mahogany") || id.contains("jacaranda") || id.contains("palm") || id.contains("willow") || id.contains("redwood") || id.contains("cherry") || id.contains("maple")) {
                return Blocks.f_50086_.m_49966_();
            }
            return Blocks.f_50194_.m_49966_();
        }
        if (block instanceof SlabBlock || id.endsWith("_slab")) {
            if (id.contains("plank") || id.contains("wood") || id.contains("oak") || id.contains("fir") || id.contains("pine") || id.contains("mahogany") || id.contains("jacaranda") || id.contains("palm") || id.contains("willow") || id.contains("redwood") || id.contains("cherry") || id.contains("maple")) {
                return Blocks.f_50398_.m_49966_();
            }
            return Blocks.f_50411_.m_49966_();
        }
        if (block instanceof WallBlock || id.endsWith("_wall")) {
            return Blocks.f_50274_.m_49966_();
        }

        // Wood and plant keywords
        if (id.contains("planks") || id.endsWith("_wood")) {
            // For planks and "_wood" ids, the pale, dark and reddish keywords are tested in that
            // order, so "dark_birch_planks" counts as pale.
            boolean isPale = id.contains("pale") || id.contains("birch") || id.contains("white");
            boolean isDark = id.contains("dark") || id.contains("umbran") || id.contains("hellbark");
            boolean isReddish = id.contains("cherry") || id.contains("mahogany") || id.contains("redwood");
            if (isPale) return Blocks.f_50742_.m_49966_();
            if (isDark) return Blocks.f_50745_.m_49966_();
            if (isReddish) return Blocks.f_220865_.m_49966_();
            return Blocks.f_50705_.m_49966_();
        }

        // Logs, stems and "heart" ids follow the same pattern with a spruce group added. Here the
        // dark group includes "dead" instead of "hellbark".
        if (id.contains("log") || id.contains("stem") || id.contains("heart")) {
            boolean isPale = id.contains("pale") || id.contains("birch") || id.contains("white");
            boolean isDark = id.contains("dark") || id.contains("umbran") || id.contains("dead");
            boolean isSpruce = id.contains("spruce") || id.contains("fir") || id.contains("pine") || id.contains("redwood");
            if (isPale) return Blocks.f_50001_.m_49966_();
            if (isDark) return Blocks.f_50004_.m_49966_();
            if (isSpruce) return Blocks.f_50000_.m_49966_();
            return Blocks.f_49999_.m_49966_();
        }
        if (id.contains("flower") || id.contains("rose") || id.contains("tulip") || id.contains("orchid") || id.contains("daisy") || id.contains("lily") || id.contains("petal") || id.contains("lavender") || id.contains("hibiscus") || id.contains("violet") || id.contains("iris") || id.contains("clover") || id.contains("daffodil") || id.contains("marigold") || id.contains("cosmos")) {
            return Blocks.f_50112_.m_49966_();
        }
        if (id.contains("moss_carpet") || id.contains("leaf_litter") || id.contains("litter")) {
            return Blocks.f_152543_.m_49966_();
        }
        // "grass_block" and "moss_block" are tested before the bare "grass" and "moss" keywords on
        // the next branch, and "moss_carpet" before both. Full blocks therefore never map to the
        // plant proxy.
        if (id.contains("grass_block") || id.contains("moss_block") || id.contains("overgrown") || id.contains("origin_grass")) {
            return Blocks.f_50440_.m_49966_();
        }
        if (id.contains("bush") || id.contains("fern") || id.contains("grass") || id.contains("sprout") || id.contains("shrub") || id.contains("reed") || id.contains("cattail") || id.contains("barley") || id.contains("weed") || id.contains("sapling") || id.contains("vine") || id.contains("moss")) {
            return Blocks.f_50035_.m_49966_();
        }
        if (id.contains("mushroom") || id.contains("toadstool") || id.contains("fungus")) {
            return Blocks.f_50073_.m_49966_();
        }
        // Sand uses the red proxy for "red" or "orange" and the plain one otherwise. Any id
        // containing "sand", such as one ending in "sandstone", lands here.
        if (id.contains("sand")) {
            return (id.contains("red") || id.contains("orange")) ? Blocks.f_49993_.m_49966_() : Blocks.f_49992_.m_49966_();
        }
        if (id.contains("dirt") || id.contains("mud") || id.contains("soil") || id.contains("loam") || id.contains("silt")) {
            return Blocks.f_50493_.m_49966_();
        }
        if (id.contains("ore")) return Blocks.f_49996_.m_49966_();
        // After the keywords, states whose m_60791_() is 10 or more choose between two proxies by
        // m_60815_(). A value of 12 with m_60815_() true gives Blocks.f_50386_.
        if (blockState.m_60791_() >= 10) return blockState.m_60815_() ? Blocks.f_50386_.m_49966_() : Blocks.f_50081_.m_49966_();
        
        // Non-occluding blocks
        if (!blockState.m_60815_()) {
            // Among states with m_60815_() false: glass, crystal and ice ids get one proxy, states
            // with m_280555_() true get another, and everything else gets the plant proxy.
            if (id.contains("glass") || id.contains("crystal") || id.contains("ice")) {
                return Blocks.f_152498_.m_49966_();
            }
            if (blockState.m_280555_()) {
                return Blocks.f_50132_.m_49966_();
            }
            return Blocks.f_50035_.m_49966_();
        }
        
        // Occluding blocks: choose by destroy speed
        try {
            // Called with null arguments; if the block's implementation needs them, it throws and
            // the catch falls through to f_50387_. A value of exactly 0 gives the plant proxy, 4
            // or more gives f_152589_, and 2 up to 4 gives f_50222_. Values such as 1.5 or -1 end
            // at f_50387_.
            float hardness = blockState.m_60800_(null, null);
            if (hardness == 0.0f) return Blocks.f_50035_.m_49966_();
            if (hardness >= 4.0f) return Blocks.f_152589_.m_49966_();
            if (hardness >= 2.0f) return Blocks.f_50222_.m_49966_();
        } catch (Throwable ignored) {}
        return Blocks.f_50387_.m_49966_();
    }

    /**
     * Picks a vanilla proxy item from the item's class and id keywords.
     */
    public static Item selectBestVanillaProxyItem(Item item) {
        // Class tests come first, so a modded sword maps to Items.f_42393_ whatever its id. Armor
        // is chosen by its m_40402_() slot, with f_42469_ for any slot not listed.
        if (item instanceof SwordItem) return Items.f_42393_;
        if (item instanceof PickaxeItem) return Items.f_42390_;
        if (item instanceof AxeItem) return Items.f_42391_;
        if (item instanceof ShovelItem) return Items.f_42389_;
        if (item instanceof HoeItem) return Items.f_42392_;
        if (item instanceof BowItem) return Items.f_42411_;
        if (item instanceof ArmorItem armor) {
            switch (armor.m_40402_()) {
                case HEAD: return Items.f_42472_;
                case CHEST: return Items.f_42473_;
                case LEGS: return Items.f_42474_;
                case FEET: return Items.f_42475_;
                default: return Items.f_42469_;
            }
        }
        // Every item reporting m_41472_() true shares one proxy. This test runs before the
        // BlockItem case, so such a BlockItem never reaches the block mapping.
        if (item.m_41472_()) return Items.f_42436_;
        if (item instanceof BlockItem blockItem) {
            // Use the item of the proxy block chosen for the placed block, if it is a vanilla item
            Block proxyBlock = computeBestVanillaBlockState(blockItem.m_40614_().m_49966_()).m_60734_();
            Item resolvedProxy = proxyBlock.m_5456_();
            if (resolvedProxy != null && resolvedProxy != Items.f_41852_ && VANILLA_ITEMS.contains(resolvedProxy)) return resolvedProxy;
            return Items.f_42647_;
        }

        ResourceLocation rl = BuiltInRegistries.f_257033_.m_7981_(item);
        String id = rl != null ? rl.m_135815_().toLowerCase() : "";

        // Keyword fallbacks for other items. "chest_boat" is tested before "boat" so a chest boat
        // keeps its own proxy, and anything unmatched gets Items.f_42686_.
        if (id.contains("chest_boat") || id.contains("chest_raft")) return Items.f_220207_;
        if (id.contains("boat") || id.contains("raft")) return Items.f_42453_;
        if (id.contains("sign")) return Items.f_42438_;
        if (id.contains("bucket")) return Items.f_42447_;
        if (id.contains("spawn_egg")) return Items.f_42606_;
        if (id.contains("ingot") || id.contains("brick")) return Items.f_42416_;
        if (id.contains("gem") || id.contains("crystal") || id.contains("shard")) return Items.f_151049_;
        return Items.f_42686_;
    }

    /**
     * Picks a vanilla proxy entity type from id keywords and the mob category.
     */
    public static EntityType<?> selectBestVanillaProxyEntity(EntityType<?> entityType) {
        // Null maps to EntityType.f_20529_, the same type used for seats and for categories not
        // listed below.
        if (entityType == null) return EntityType.f_20529_;
        ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(entityType);
        String id = rl != null ? rl.m_135815_().toLowerCase() : "";

        // Keyword-specific mappings first
        if (id.contains("chest_boat") || id.contains("chest_raft")) return EntityType.f_217016_;
        if (id.contains("boat") || id.contains("raft")) return EntityType.f_20552_;
        if (id.contains("minecart")) return EntityType.f_20469_;
        if (id.contains("seat") || id.contains("chair") || id.contains("stool") || id.contains("dummy")) {
            return EntityType.f_20529_;
        }
        if (id.contains("arrow") || id.contains("projectile") || id.contains("bullet") || id.contains("spell")) {
            return EntityType.f_20477_;
        }

        // Falls back on m_20674_(). Axolotls share the creature proxy, the three water categories
        // share one proxy, and any other category gets f_20529_.
        MobCategory cat = entityType.m_20674_();
        switch (cat) {
            case MONSTER: return EntityType.f_20501_;
            case CREATURE: return EntityType.f_20499_;
            case AMBIENT: return EntityType.f_217014_;
            case WATER_CREATURE:
            case WATER_AMBIENT:
            case UNDERGROUND_WATER_CREATURE: return EntityType.f_20559_;
            case AXOLOTLS: return EntityType.f_20499_;
            default: return EntityType.f_20529_;
        }
    }

    /**
     * Replaces unsafe block states inside a section update packet with vanilla proxies.
     */
    private void virtualizeBlockStatesInSectionPacket(ClientboundSectionBlocksUpdatePacket packet, String guestLanAddress) {
        // Works on the first BlockState[] field only. The array is cloned on the first entry that
        // needs a proxy, so packets with nothing to change keep their own array. The copy is then
        // assigned back into the same packet object. Null entries are skipped, and a missing field
        // or a reflection error leaves the packet unchanged.
        try {
            for (Field field : ClientboundSectionBlocksUpdatePacket.class.getDeclaredFields()) {
                if (field.getType() == BlockState[].class) {
                    field.setAccessible(true);
                    BlockState[] states = (BlockState[]) field.get(packet);
                    if (states == null) return;

                    BlockState[] translated = null;
                    for (int i = 0; i < states.length; i++) {
                        BlockState orig = states[i];
                        if (orig == null) continue;
                        // Same test as single block updates: a block the guest cannot take, or a
                        // non-vanilla state for a guest missing any host namespace.
                        boolean unsafe = !isBlockSafeForGuest(orig.m_60734_(), guestLanAddress)
                                || (!doesGuestHaveAllHostMods(guestLanAddress) && !isVanillaBlockState(orig));
                        if (unsafe) {
                            if (translated == null) {
                                translated = states.clone();
                            }
                            translated[i] = translateBlockStateForGuest(orig, guestLanAddress);
                        }
                    }
                    if (translated != null) {
                        field.set(packet, translated);
                    }
                    return;
                }
            }
        } catch (Throwable e) {}
    }

    /** True when recipe and all Ingredient/ItemStack fields use only items Guest can resolve. */
    private boolean isRecipeSafeForGuest(Recipe<?> recipe, String guestLanAddress) {
        // A recipe is dropped on any doubt: a null recipe, an exception or a failed test. Tests
        // run in order: the recipe id's namespace, the namespace of m_7707_() in f_256769_, the
        // result of m_8043_ with RegistryAccess.f_243945_, every ItemStack and Ingredient field up
        // the class chain, then the m_7527_() list.
        if (recipe == null) {
            return false;
        }
        try {
            ResourceLocation recipeRl = recipe.m_6423_();
            if (recipeRl != null && !doesGuestHaveMod(guestLanAddress, recipeRl.m_135827_())) {
                return false;
            }
            ResourceLocation resultRl =
                BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_());
            if (resultRl != null && !doesGuestHaveMod(guestLanAddress, resultRl.m_135827_())) {
                return false;
            }

            // Errors from computing the result are ignored and do not fail the recipe, unlike
            // errors in every other step.
            try {
                RegistryAccess.Frozen empty = RegistryAccess.f_243945_;
                ItemStack resultStack = recipe.m_8043_(empty);
                if (resultStack != null && !resultStack.m_41619_() && !isItemSafeForGuest(resultStack.m_41720_(), guestLanAddress)) {
                    return false;
                }
            } catch (Throwable ignored) {}

            // Reads the declared fields of the recipe's class and each superclass by reflection,
            // in addition to the m_7527_() list checked afterwards.
            for (Class<?> cls = recipe.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                for (Field f : cls.getDeclaredFields()) {
                    if (ItemStack.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(recipe);
                        if (val instanceof ItemStack stack && !stack.m_41619_() && !isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
                            return false;
                        }
                    } else if (Ingredient.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(recipe);
                        if (val instanceof Ingredient ingredient) {
                            for (ItemStack stack : ingredient.m_43908_()) {
                                if (stack != null && !stack.m_41619_() && !isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            for (Ingredient ingredient : recipe.m_7527_()) {
                if (ingredient == null) {
                    continue;
                }
                for (ItemStack stack : ingredient.m_43908_()) {
                    if (stack != null && !stack.m_41619_() && !isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Automatically disguise / filter unknown packets outbound from Host.
     */
    private Object transformSingleOutboundPacket(Object msg, String guestLanAddress) {
        // Returns the packet to send. That is the same object when nothing changes, a rebuilt or
        // copied packet when content was proxied, or null when the packet must be dropped.
        // Handshake and payload filtering always run; every other rewrite requires virtualization
        // to be on.
        if (msg == null) return null;
        NexusProfileManager profiles = NexusProfileManager.getInstance();

        // Login queries & custom payloads — drop mod channels unknown to this guest.
        if (msg instanceof ClientboundCustomQueryPacket queryPkt
                && profiles.isBypassForgeHandshake()) {
            // Registry-sync queries are dropped for any guest missing a host namespace. Other
            // queries are dropped only when a manifest is stored under the exact lowercased
            // identifier and lacks the query's namespace, so unknown guests still receive them.
            ResourceLocation qid = queryPkt.m_179811_();
            if (qid != null) {
                String qids = qid.toString().toLowerCase();
                if (qids.contains("registry/sync") || qids.contains("registry-sync")
                    || "fabric-registry-sync-v0".equals(qid.m_135827_())) {
                    if (!doesGuestHaveAllHostMods(guestLanAddress)) {
                        bypassedHandshakesCount.incrementAndGet();
                        offloadedPacketsCount.incrementAndGet();
                        hostProcessedBytes.addAndGet(512L);
                        return null;
                    }
                }
                if (guestLanAddress != null && guestInstalledMods.containsKey(guestLanAddress.toLowerCase())) {
                    if (!doesGuestHaveMod(guestLanAddress, qid.m_135827_())) {
                        bypassedHandshakesCount.incrementAndGet();
                        offloadedPacketsCount.incrementAndGet();
                        hostProcessedBytes.addAndGet(512L);
                        return null;
                    }
                }
            }
        }

        // Custom payloads have no manifest guard. For an unknown guest, doesGuestHaveMod is false
        // for every namespace except minecraft, brigadier and zalbebex, so all other channels are
        // dropped.
        if (msg instanceof ClientboundCustomPayloadPacket customPayload) {
            ResourceLocation id = customPayload.m_132042_();
            if (id != null) {
                String idStr = id.toString().toLowerCase();
                if (idStr.contains("registry/sync") || idStr.contains("registry-sync")
                    || "fabric-registry-sync-v0".equals(id.m_135827_())) {
                    if (!doesGuestHaveAllHostMods(guestLanAddress)) {
                        offloadedPacketsCount.incrementAndGet();
                        hostProcessedBytes.addAndGet(1024L);
                        return null;
                    }
                }
                if (!doesGuestHaveMod(guestLanAddress, id.m_135827_())) {
                    offloadedPacketsCount.incrementAndGet();
                    hostProcessedBytes.addAndGet(256L); // Approximate packet saving
                    return null; // Filter out unknown mods payloads!
                }
            }
        }

        if (!profiles.isVirtualizeItemsAndEntities()) {
            return msg;
        }

        // The hotfix engine runs first and receives this method as a callback, so it can send
        // inner packets through the same rules. A null result drops the packet, a different object
        // is returned without the checks below, and only an unchanged result continues.
        Object hotfixResult = NexusHotfixEngine.getInstance()
            .sanitizeUniversalModPacket(msg, guestLanAddress, this, this::transformSingleOutboundPacket);
        if (hotfixResult == null || hotfixResult != msg) {
            return hotfixResult;
        }

        // Chunks are copied only for guests missing a host namespace. The player that write()
        // stored for this thread lets the payload be prepared on demand.
        if (msg instanceof ClientboundLevelChunkWithLightPacket chunkPkt) {
            if (!doesGuestHaveAllHostMods(guestLanAddress)) {
                return disguiseChunkPacketForGuest(chunkPkt, guestLanAddress, currentWritingGuestPlayer.get());
            }
            return chunkPkt;
        }

        // A single block update is rebuilt with the proxy state at the same position. States that
        // pass fall through and the original packet is returned.
        if (msg instanceof ClientboundBlockUpdatePacket blockPkt) {
            BlockState state = blockPkt.m_131746_();
            if (state != null) {
                boolean unsafe = !isBlockSafeForGuest(state.m_60734_(), guestLanAddress)
                    || (!doesGuestHaveAllHostMods(guestLanAddress) && !isVanillaBlockState(state));
                if (unsafe) {
                    BlockState translated = translateBlockStateForGuest(state, guestLanAddress);
                    return new ClientboundBlockUpdatePacket(blockPkt.m_131749_(), translated);
                }
            }
        } else if (msg instanceof ClientboundSectionBlocksUpdatePacket sectionPkt) {
            virtualizeBlockStatesInSectionPacket(sectionPkt, guestLanAddress);
            return sectionPkt;
        } else if (msg instanceof ClientboundBlockEventPacket eventPkt) {
            if (!isBlockSafeForGuest(eventPkt.m_131730_(), guestLanAddress)) {
                offloadedPacketsCount.incrementAndGet();
                return null;
            }
        } else if (msg instanceof ClientboundBlockEntityDataPacket bePkt) {
            if (!isBlockEntityTypeSafeForGuest(bePkt.m_195645_(), guestLanAddress)) {
                offloadedPacketsCount.incrementAndGet();
                hostProcessedBytes.addAndGet(1024L);
                return null;
            }
        } else if (msg instanceof ClientboundContainerSetSlotPacket slotPkt) {
            // Only a packet with a stack that needs a proxy is rebuilt, keeping the container id,
            // m_182716_() and slot.
            ItemStack stack = slotPkt.m_131995_();
            if (stack != null && !stack.m_41619_() && !isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
                ItemStack translated = translateItemStackForGuest(stack, guestLanAddress);
                return new ClientboundContainerSetSlotPacket(slotPkt.m_131991_(), slotPkt.m_182716_(), slotPkt.m_131994_(), translated);
            }
        } else if (msg instanceof ClientboundContainerSetContentPacket contentPkt) {
            // First scans to decide, then translates every slot and the carried stack.
            // translateItemStackForGuest returns acceptable stacks unchanged, so only modded
            // entries differ in the new packet.
            List<ItemStack> items = contentPkt.m_131957_();
            boolean modified = false;
            for (ItemStack s : items) {
                if (s != null && !s.m_41619_() && !isItemSafeForGuest(s.m_41720_(), guestLanAddress)) {
                    modified = true;
                    break;
                }
            }
            ItemStack carried = contentPkt.m_182708_();
            if (carried != null && !carried.m_41619_() && !isItemSafeForGuest(carried.m_41720_(), guestLanAddress)) {
                modified = true;
            }
            if (modified) {
                NonNullList<ItemStack> translatedItems = NonNullList.m_122780_(items.size(), ItemStack.f_41583_);
                for (int i = 0; i < items.size(); i++) {
                    translatedItems.set(i, translateItemStackForGuest(items.get(i), guestLanAddress));
                }
                ItemStack translatedCarried = translateItemStackForGuest(carried, guestLanAddress);
                return new ClientboundContainerSetContentPacket(contentPkt.m_131954_(), contentPkt.m_182709_(), translatedItems, translatedCarried);
            }
        } else if (msg instanceof ClientboundSetEquipmentPacket equipPkt) {
            // Same two-step approach for equipment. Slot keys are kept, and each stack goes
            // through translateItemStackForGuest.
            List<Pair<EquipmentSlot, ItemStack>> slots = equipPkt.m_133213_();
            boolean modified = false;
            for (Pair<EquipmentSlot, ItemStack> pair : slots) {
                ItemStack s = pair.getSecond();
                if (s != null && !s.m_41619_() && !isItemSafeForGuest(s.m_41720_(), guestLanAddress)) {
                    modified = true;
                    break;
                }
            }
            if (modified) {
                List<Pair<EquipmentSlot, ItemStack>> translatedSlots = new ArrayList<>(slots.size());
                for (Pair<EquipmentSlot, ItemStack> pair : slots) {
                    translatedSlots.add(Pair.of(pair.getFirst(), translateItemStackForGuest(pair.getSecond(), guestLanAddress)));
                }
                return new ClientboundSetEquipmentPacket(equipPkt.m_133210_(), translatedSlots);
            }
        } else if (msg instanceof ClientboundAddEntityPacket entityPkt) {
            // The entity id is marked before rebuilding, so later packets about it can be
            // recognised through isEntityIdVirtualized. The proxy type comes from the shared
            // cache, the data argument is forced to 0, and every other field is copied.
            EntityType<?> eType = entityPkt.m_131508_();
            if (!isEntityTypeSafeForGuest(eType, guestLanAddress)) {
                virtualizedEntitiesCount.incrementAndGet();
                hostProcessedBytes.addAndGet(128L);
                markEntityIdVirtualized(entityPkt.m_131496_());
                
                EntityType<?> proxyType = entityProxyCache.computeIfAbsent(eType, ServerModOffloadEngine::selectBestVanillaProxyEntity);
                
                return new ClientboundAddEntityPacket(
                    entityPkt.m_131496_(),
                    entityPkt.m_131499_(),
                    entityPkt.m_131500_(),
                    entityPkt.m_131501_(),
                    entityPkt.m_131502_(),
                    entityPkt.m_237566_(),
                    entityPkt.m_237567_(),
                    proxyType,
                    0, // No spawn data for the proxy
                    new Vec3(entityPkt.m_131503_(), entityPkt.m_131504_(), entityPkt.m_131505_()),
                    entityPkt.m_237568_()
                );
            }
        } else if (msg instanceof ClientboundUpdateRecipesPacket recipesPkt) {
            // The packet is rebuilt only if at least one recipe was removed. For example, 1000
            // recipes with 40 failing gives a 960-recipe packet and adds 40×512 = 20,480 to
            // hostProcessedBytes.
            Collection<Recipe<?>> originalRecipes = recipesPkt.m_133644_();
            List<Recipe<?>> filteredList = new ArrayList<>();
            int filteredCount = 0;
            for (Recipe<?> recipe : originalRecipes) {
                if (isRecipeSafeForGuest(recipe, guestLanAddress)) {
                    filteredList.add(recipe);
                } else {
                    filteredCount++;
                }
            }
            // Only rebuild the packet when some recipe was dropped
            if (filteredCount > 0) {
                filteredRecipesCount.addAndGet(filteredCount);
                hostProcessedBytes.addAndGet(filteredCount * 512L);
                return new ClientboundUpdateRecipesPacket(filteredList);
            }
        } else if (msg instanceof ClientboundLevelParticlesPacket particlePkt) {
            // A particle type from a missing namespace is replaced by ParticleTypes.f_123810_.
            // Otherwise block and item particles get their state or stack proxied.
            ParticleOptions orig = particlePkt.m_132322_();
            ResourceLocation pId = BuiltInRegistries.f_257034_.m_7981_(orig.m_6012_());
            
            boolean modified = false;
            ParticleOptions translatedOptions = orig;
            
            if (pId != null && !doesGuestHaveMod(guestLanAddress, pId.m_135827_())) {
                modified = true;
                translatedOptions = ParticleTypes.f_123810_;
            } else if (orig instanceof BlockParticleOption blockOpt) {
                BlockState state = blockOpt.m_123642_();
                if (state != null) {
                    boolean blockUnsafe = !isBlockSafeForGuest(state.m_60734_(), guestLanAddress)
                        || (!doesGuestHaveAllHostMods(guestLanAddress) && !isVanillaBlockState(state));
                    if (blockUnsafe) {
                        modified = true;
                        translatedOptions = new BlockParticleOption(blockOpt.m_6012_(), translateBlockStateForGuest(state, guestLanAddress));
                    }
                }
            } else if (orig instanceof ItemParticleOption itemOpt) {
                ItemStack stack = itemOpt.m_123718_();
                if (stack != null && !stack.m_41619_() && !isItemSafeForGuest(stack.m_41720_(), guestLanAddress)) {
                    modified = true;
                    translatedOptions = new ItemParticleOption(itemOpt.m_6012_(), translateItemStackForGuest(stack, guestLanAddress));
                }
            }
            
            // Throttle particle counts above 24 down to at most 12
            int count = particlePkt.m_132321_();
            // The packet is rebuilt when the options changed or the count is above 24, and the
            // count is then capped at 12. A count of 100 becomes 12. A modified packet with a
            // count of 5 keeps 5, and one with 20 drops to 12. An unmodified count of 20 passes
            // through untouched.
            if (modified || count > 24) {
                throttledParticlesCount.incrementAndGet();
                
                int throttledCount = Math.min(count, 12);
                return new ClientboundLevelParticlesPacket(
                    translatedOptions,
                    particlePkt.m_132311_(),
                    particlePkt.m_132314_(), particlePkt.m_132315_(), particlePkt.m_132316_(),
                    particlePkt.m_132317_(), particlePkt.m_132318_(), particlePkt.m_132319_(),
                    particlePkt.m_132320_(), throttledCount
                );
            }
        } else if (msg instanceof ClientboundSoundPacket soundPkt) {
            // A positional sound from a missing namespace is rebuilt with SoundEvents.f_144243_
            // and every other field copied. Entity-bound sounds below are dropped instead.
            Holder<SoundEvent> soundHolder = soundPkt.m_263229_();
            if (soundHolder != null && soundHolder.m_203334_() != null) {
                ResourceLocation soundId = soundHolder.m_203334_().m_11660_();
                if (soundId != null && !doesGuestHaveMod(guestLanAddress, soundId.m_135827_())) {
                    offloadedPacketsCount.incrementAndGet();
                    // Substitute a vanilla sound for the unknown one
                    var vanillaSoundHolder = BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_144243_);
                    return new ClientboundSoundPacket(
                        vanillaSoundHolder,
                        soundPkt.m_133458_(),
                        soundPkt.m_133459_(), soundPkt.m_133460_(), soundPkt.m_133461_(),
                        soundPkt.m_133462_(), soundPkt.m_133463_(), soundPkt.m_237848_()
                    );
                }
            }
        } else if (msg instanceof ClientboundSoundEntityPacket soundEntityPkt) {
            Holder<SoundEvent> soundHolder = soundEntityPkt.m_263456_();
            if (soundHolder != null && soundHolder.m_203334_() != null) {
                ResourceLocation soundId = soundHolder.m_203334_().m_11660_();
                if (soundId != null && !doesGuestHaveMod(guestLanAddress, soundId.m_135827_())) {
                    offloadedPacketsCount.incrementAndGet();
                    return null; // Safely filter entity sound for missing mods
                }
            }
        } else if (msg instanceof ClientboundUpdateMobEffectPacket effectPkt) {
            // Both adding and removing a mob effect from a missing namespace are dropped, so the
            // guest receives neither packet for that effect.
            MobEffect effect = effectPkt.m_237878_();
            ResourceLocation effId = BuiltInRegistries.f_256974_.m_7981_(effect);
            if (effId != null && !doesGuestHaveMod(guestLanAddress, effId.m_135827_())) {
                offloadedPacketsCount.incrementAndGet();
                return null; // Drop effects from mods the guest lacks
            }
        } else if (msg instanceof ClientboundRemoveMobEffectPacket removePkt) {
            MobEffect effect = removePkt.m_132909_();
            ResourceLocation effId = BuiltInRegistries.f_256974_.m_7981_(effect);
            if (effId != null && !doesGuestHaveMod(guestLanAddress, effId.m_135827_())) {
                offloadedPacketsCount.incrementAndGet();
                return null;
            }
        }

        return msg;
    }

    /**
     * Set by write() just before transforming and removed in finally, so it holds a value only on
     * the writing thread during that call. disguiseChunkPacketForGuest uses it to locate the
     * chunk.
     */
    private final ThreadLocal<ServerPlayer> currentWritingGuestPlayer = new ThreadLocal<>();

    public ServerPlayer getCurrentWritingGuestPlayer() {
        return currentWritingGuestPlayer.get();
    }

    /**
     * Looks up the cached payload for the packet data. On a miss, when a player in a level is
     * known, it fetches the chunk at the packet's coordinates through m_7726_().m_7131_ and
     * prepares it. Without a payload the original packet goes out.
     */
    private ClientboundLevelChunkWithLightPacket disguiseChunkPacketForGuest(ClientboundLevelChunkWithLightPacket chunkPacket, String guestLanAddress, ServerPlayer player) {
        if (chunkPacket == null || doesGuestHaveAllHostMods(guestLanAddress)) return chunkPacket;

        ClientboundLevelChunkPacketData packetData = chunkPacket.m_195719_();
        if (packetData == null) return chunkPacket;

        DisguisedChunkPayload cached = disguisedChunkCache.get(packetData);
        
        // Prepare the payload on demand for chunks not yet cached
        if (cached == null && player != null && player.m_284548_() != null) {
            try {
                LevelChunk levelChunk = player.m_284548_().m_7726_().m_7131_(chunkPacket.m_195717_(), chunkPacket.m_195718_());
                if (levelChunk != null) {
                    prepareVanillaDisguisedChunkPayload(packetData, levelChunk);
                    cached = disguisedChunkCache.get(packetData);
                }
            } catch (Throwable ignored) {}
        }

        if (cached != null) {
            // Other players may be sent the same packet, so the guest is written a disguised copy
            FriendlyByteBuf copyBuf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                chunkPacket.m_5779_(copyBuf);
                ClientboundLevelChunkWithLightPacket copy = new ClientboundLevelChunkWithLightPacket(copyBuf);
                setChunkPacketPayload(copy.m_195719_(), cached.vanillaBuffer(), cached.vanillaBlockEntities());
                offloadedPacketsCount.incrementAndGet();
                return copy;
            } finally {
                copyBuf.release();
            }
        }
        return chunkPacket;
    }

    /**
     * One instance per guest connection. It reads the connection's listener on every write, so it
     * follows the connection from login into play.
     */
    private final class NexusOffloadChannelHandler extends ChannelDuplexHandler {
        private final Connection connection;

        private NexusOffloadChannelHandler(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Inbound chat is sanitized first, and a null result swallows the packet instead of
            // forwarding it. Creative-slot and container-click packets then have their proxy
            // stacks restored before the server handles them.
            if (msg != null) {
                msg = NexusProfileManager.sanitizeInboundChatPacket(msg);
                if (msg == null) {
                    return;
                }
            }
            if (msg instanceof ServerboundSetCreativeModeSlotPacket creativePkt) {
                ItemStack stack = creativePkt.m_134564_();
                // Only stacks carrying the original-id key are restored. The rebuilt packet keeps
                // the slot from m_134561_().
                if (stack != null && stack.m_41782_() && stack.m_41783_().m_128441_(NBT_ORIGINAL_ID)) {
                    ItemStack restored = restoreOriginalItemStackOnHost(stack);
                    ServerboundSetCreativeModeSlotPacket newPkt = new ServerboundSetCreativeModeSlotPacket(
                        creativePkt.m_134561_(),
                        restored
                    );
                    super.channelRead(ctx, newPkt);
                    return;
                }
            } else if (msg instanceof ServerboundContainerClickPacket clickPkt) {
                ItemStack stack = clickPkt.m_179581_();
                boolean modified = false;
                if (stack != null && stack.m_41782_() && stack.m_41783_().m_128441_(NBT_ORIGINAL_ID)) {
                    stack = restoreOriginalItemStackOnHost(stack);
                    modified = true;
                }
                
                // The carried map is always copied entry by entry, with proxy stacks restored, but
                // the copy is used only when some stack changed. The rebuilt click packet keeps
                // every other field.
                var carriedItems = clickPkt.m_179582_();
                var newCarriedItems = new Int2ObjectOpenHashMap<ItemStack>();
                if (carriedItems != null) {
                    for (var entry : carriedItems.int2ObjectEntrySet()) {
                        ItemStack carriedStack = entry.getValue();
                        if (carriedStack != null && carriedStack.m_41782_() && carriedStack.m_41783_().m_128441_(NBT_ORIGINAL_ID)) {
                            newCarriedItems.put(entry.getIntKey(), restoreOriginalItemStackOnHost(carriedStack));
                            modified = true;
                        } else {
                            newCarriedItems.put(entry.getIntKey(), carriedStack);
                        }
                    }
                }
                
                if (modified) {
                    ServerboundContainerClickPacket newPkt = new ServerboundContainerClickPacket(
                        clickPkt.m_133959_(),
                        clickPkt.m_182741_(),
                        clickPkt.m_133962_(),
                        clickPkt.m_133963_(),
                        clickPkt.m_133966_(),
                        stack,
                        newCarriedItems
                    );
                    super.channelRead(ctx, newPkt);
                    return;
                }
            }
            super.channelRead(ctx, msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // With offload off, everything passes straight through, including packets the hotfix
            // cull would drop.
            if (!NexusProfileManager.getInstance().isServerModOffloadEnabled()) {
                super.write(ctx, msg, promise);
                return;
            }

            ServerPlayer guestPlayer = null;
            if (connection.m_129538_() instanceof ServerGamePacketListenerImpl gamePktListener) {
                guestPlayer = gamePktListener.f_9743_;
            }

            // Let the hotfix engine cull packets for weak guest machines
            if (guestPlayer != null) {
                // A culled packet is never written, but its promise is marked successful, so
                // anything waiting on the write sees it complete.
                if (NexusHotfixEngine.getInstance().shouldCullPacketForWeakPcGuest(msg, guestPlayer)) {
                    promise.setSuccess();
                    return;
                }
            }

            // Chooses the manifest key the same way as onGuestPlayerPostJoin: the registered
            // player name first, else the remote address.
            String guestIdentifier = null;
            if (guestPlayer != null && guestPlayer.m_36316_() != null && guestPlayer.m_36316_().getName() != null) {
                String pName = guestPlayer.m_36316_().getName();
                if (guestInstalledMods.containsKey(pName.toLowerCase())) {
                    guestIdentifier = pName;
                }
            }
            if (guestIdentifier == null && connection.m_129523_() != null) {
                guestIdentifier = connection.m_129523_().toString();
            }

            currentWritingGuestPlayer.set(guestPlayer);
            try {
                Object outbound = transformSingleOutboundPacket(msg, guestIdentifier);
                // A dropped packet completes its promise the same way as a culled one.
                if (outbound == null) {
                    promise.setSuccess(); 
                    return;
                }
                super.write(ctx, outbound, promise);
            } finally {
                currentWritingGuestPlayer.remove();
            }
        }
    }

    public long getGuestSavedRamMegabytes() {
        // Sums the offloadable mods' file sizes once, counting 4 MiB for each mod whose path is
        // null or does not exist. The total is multiplied by 6, converted to MiB with a floor of
        // 48, and the processed-byte total in whole MiB is added. Example: 10 MiB of files gives
        // max(48, 60) = 60, and 3 MiB processed makes 63. With 4 MiB of files the floor gives 48.
        if (cachedOffloadedJarsSizeBytes < 0) {
            long total = 0L;
            for (ModMetadataInfo info : NexusPlatform.getOffloadableMods()) {
                Path src = info.getSourcePath();
                if (src != null && Files.exists(src)) {
                    try {
                        total += Files.size(src);
                    } catch (Throwable ignored) {}
                } else {
                    total += 1024L * 1024L * 4L; // Estimation: 4MB per non-inspectable offload mod
                }
            }
            cachedOffloadedJarsSizeBytes = total;
        }
        return Math.max(48L, (cachedOffloadedJarsSizeBytes * 6L) / (1024L * 1024L)) + (hostProcessedBytes.get() / (1024L * 1024L));
    }

    public int getHostComputeThreadsCount() { return hostComputeThreadsCount; }
    public long getOffloadedPacketsCount() { return offloadedPacketsCount.get(); }
    public long getVirtualizedItemsCount() { return virtualizedItemsCount.get(); }
    public long getVirtualizedBlocksCount() { return virtualizedBlocksCount.get(); }
    public long getDisguisedChunksCount() { return disguisedChunksCount.get(); }
    public long getVirtualizedEntitiesCount() { return virtualizedEntitiesCount.get(); }
    public long getFilteredRecipesCount() { return filteredRecipesCount.get(); }
    public long getThrottledParticlesCount() { return throttledParticlesCount.get(); }
    public long getBypassedHandshakesCount() { return bypassedHandshakesCount.get(); }
    public int getConnectedOffloadGuests() { return connectedOffloadGuests.get(); }
    /**
     * Counts the platform's offloadable mods on every call, rather than caching the number like
     * the size total above.
     */
    public int getTotalOffloadableHostModsCount() { return NexusPlatform.getOffloadableMods().size(); }
}
