/*
 * Rewrites or drops outbound game packets so that a guest client missing some of the host's mods
 * is not sent registry entries, items, blocks, sounds, menus or argument types it cannot decode.
 * It also installs a Netty handler that swallows some encode and decode failures on a channel.
 * sanitizeUniversalModPacket checks the packet type and takes the first matching branch. Each
 * branch asks the ServerModOffloadEngine passed in about the guest's mods and for translations,
 * then returns the same packet, a rebuilt one, or null to drop it. A single shared instance holds
 * atomic counters that the rewrite paths raise, a cached detection flag, and a registry-freeze
 * hook that clears pending holders.
 */
package com.zalbebex.offload;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.DataResult;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.platform.NexusPlatform;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRecipePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stat;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZalbeBex Hotfix Engine v1.0.3 – Crash & Disconnect Prevention
 * 
 * Guards against crashes and disconnects related to:
 * 1. Replay Mod packet listeners and local connections.
 * 2. Malformed, null, or type-mismatched packets during offload/synchronization.
 * 3. Registry / translation errors before they kill the network channel.
 */
public final class NexusHotfixEngine {
    /**
     * Named logger shared by the outer class and the inner handler; every message here carries the
     * same bracketed prefix, so the output can be filtered by it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-hotfix");
    
    /**
     * The guard is looked up and added under this one name, which is how attachHotfixCrashGuard
     * keeps a channel to a single guard instance.
     */
    public static final String HOTFIX_HANDLER_NAME = "zalbebex_hotfix_crash_guard";
    /**
     * Exposed to callers only; nothing in this class reads it.
     */
    public static final String HOTFIX_ENGINE_VERSION = "1.0.3-hotfix";
    
    /**
     * Upper bound on the serializer id of an entity data value. A value whose id is negative or
     * above this is discarded, e.g. id 27 is kept and id 28 is dropped.
     */
    private static final int MAX_VANILLA_DATA_SERIALIZER_ID = 27;
    
    /**
     * Created eagerly at class load. The constructor is private, so every caller shares these
     * counters and the detection cache.
     */
    private static final NexusHotfixEngine INSTANCE = new NexusHotfixEngine();
    
    /**
     * Raised once per packet that was rebuilt, filtered, dropped or edited in place, not once per
     * removed element inside it.
     */
    private final AtomicLong hotfixedPacketsCount = new AtomicLong(0L);
    /**
     * Raised per removed or neutralized element, per swallowed channel exception and per cleared
     * registry map, so it can grow faster than hotfixedPacketsCount for the same packet.
     */
    private final AtomicLong preventedCrashesCount = new AtomicLong(0L);
    /**
     * Counts modded sounds, both those proxied to a vanilla sound and those suppressed on
     * entities.
     */
    private final AtomicLong translatedModSoundsCount = new AtomicLong(0L);
    /**
     * Raised only by shouldCullPacketForWeakPcGuest when it decides a chunk packet should not be
     * sent.
     */
    private final AtomicLong culledEntityPacketsCount = new AtomicLong(0L);
    /**
     * Moves from false to true once; later compareAndSet calls leave it true.
     */
    private final AtomicBoolean brokenModsHealed = new AtomicBoolean(false);
    
    /**
     * Holds null until isReplayModLoaded has run once, then the stored answer. It is volatile so
     * other threads see the stored value, but two threads calling at the same moment may both
     * probe before either stores.
     */
    private volatile Boolean replayModDetectedCache = null;

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private NexusHotfixEngine() {}

    /**
     * The only way to reach the shared counters and caches.
     */
    public static NexusHotfixEngine getInstance() {
        return INSTANCE;
    }

    /**
     * The getters read the atomic counters without resetting them, so each value is cumulative for
     * the life of the class.
     */
    public long getHotfixedPacketsCount() {
        return hotfixedPacketsCount.get();
    }

    public long getPreventedCrashesCount() {
        return preventedCrashesCount.get();
    }

    public long getTranslatedModSoundsCount() {
        return translatedModSoundsCount.get();
    }
    
    public long getCulledEntityPacketsCount() {
        return culledEntityPacketsCount.get();
    }

    /**
     * Detects Replay Mod by probing for its classes; the result is cached after the first call.
     */
    public boolean isReplayModLoaded() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        Boolean cache = replayModDetectedCache;
        if (cache != null) {
            return cache;
        }
        
        // Any one of the listed classes being loadable counts as detected, and the loop stops at
        // the first hit.
        boolean detected = false;
        String[] classesToCheck = {
            "com.replaymod.core.ReplayMod",
            "com.replaymod.recording.ServerInfoExt",
            "com.replaymod.recording.packet.PacketListener",
            "com.replaymod.replay.ReplayModReplay"
        };
        
        // Prefers the thread context class loader and falls back to the loader that defined this
        // class when the context loader is null.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = NexusHotfixEngine.class.getClassLoader();
        }
        
        for (String className : classesToCheck) {
            try {
                // Passing false for initialize loads the class without running its static
                // initializers. Any Throwable, including ClassNotFoundException or a linkage
                // error, means that name is absent and the next one is tried.
                Class.forName(className, false, loader);
                detected = true;
                break;
            } catch (Throwable ignored) {
            }
        }
        
        // A negative result is stored too, so later calls return the cached false instead of
        // probing again.
        replayModDetectedCache = detected;
        if (detected) {
            // Logged only by the call that did the probe and found a class, not by later calls
            // that read the cache.
            LOGGER.info("[ZalbeBex-Hotfix] Replay Mod detected! Activated Replay Mod zero-crash compatibility mode.");
        }
        return detected;
    }

    /**
     * Checks if a connection is a local virtual connection used by Replay Mod,
     * a fake/dummy connection, or a singleplayer in-memory connection.
     */
    public boolean isReplayModOrLocalSyntheticConnection(Connection conn, Channel ch) {
        // A null connection is reported as synthetic, so callers that skip synthetic connections
        // also skip null ones.
        if (conn == null) {
            return true;
        }
        try {
            // When m_129531_ is true the connection counts as synthetic without any name checks;
            // ensureClientConnectionProtected tests the same call before it gets here.
            if (conn.m_129531_()) {
                return true;
            }
            
            // Name heuristics use lowercased class names, so a connection class named
            // FakeConnection matches on fake regardless of case.
            String connClass = conn.getClass().getName().toLowerCase();
            if (connClass.contains("replay") || connClass.contains("fake") || connClass.contains("dummy")) {
                return true;
            }
            
            // The remote address is judged both by its class name (local, embedded, replay) and by
            // its string form (replay or local:); a null address skips these checks.
            SocketAddress addr = conn.m_129523_();
            if (addr != null) {
                String addrClass = addr.getClass().getName().toLowerCase();
                String addrStr = addr.toString().toLowerCase();
                if (addrClass.contains("local") || addrClass.contains("embedded")
                        || addrClass.contains("replay") || addrStr.contains("replay") || addrStr.contains("local:")) {
                    return true;
                }
            }
            
            // The channel class name is checked as well; Netty's EmbeddedChannel and LocalChannel
            // classes would match on embedded and local.
            if (ch != null) {
                String chClass = ch.getClass().getName().toLowerCase();
                if (chClass.contains("embedded") || chClass.contains("local") || chClass.contains("replay")) {
                    return true;
                }
                
                if (ch.pipeline() != null) {
                    // Any pipeline handler whose name contains replay marks the channel as
                    // synthetic, whatever the handler does.
                    for (String handlerName : ch.pipeline().names()) {
                        if (handlerName.toLowerCase().contains("replay")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // If inspection throws, the connection is treated as real, so the caller still
            // attaches a guard.
            return false;
        }
        return false;
    }

    /**
     * Attaches the crash-catching ChannelDuplexHandler to an active connection channel.
     * Intercepts and suppresses exceptions in the Encoder/Decoder if originating from malformed packets.
     */
    public void attachHotfixCrashGuard(Channel ch) {
        // Returns without error for a null channel or a channel whose pipeline() is null.
        if (ch == null || ch.pipeline() == null) {
            return;
        }
        try {
            // Checking the name first keeps repeated calls from adding a second guard; Netty's
            // addLast would throw on a duplicate name, and the catch below would then swallow it.
            if (ch.pipeline().get(HOTFIX_HANDLER_NAME) == null) {
                // Placed at the tail, so its write runs first for writes started on the channel,
                // and it receives exception events only after earlier handlers pass them along.
                ch.pipeline().addLast(HOTFIX_HANDLER_NAME, new HotfixCrashGuardHandler());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Convenience method to ensure a client connection is protected with crash guards.
     */
    public void ensureClientConnectionProtected(Connection conn) {
        // Null connections and those where m_129531_ is true are skipped before the channel is
        // touched.
        if (conn == null || conn.m_129531_()) {
            return;
        }
        try {
            Channel ch = conn.channel();
            // Channels judged synthetic or replay-related get no guard; all others get one through
            // attachHotfixCrashGuard.
            if (!isReplayModOrLocalSyntheticConnection(conn, ch)) {
                attachHotfixCrashGuard(ch);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The core sanitizer that strips or translates content of an outbound packet
     * that the target guest cannot handle.
     *
     * @param original The original outbound packet.
     * @param guestName The name of the target guest player.
     * @param engine The ServerModOffloadEngine containing verification/translator methods.
     * @param transformer A callback that goes over bundle sub-packets (transform logic).
     * @return The sanitized packet, or null if the packet should be dropped completely.
     */
    public Object sanitizeUniversalModPacket(
            Object original,
            String guestName,
            ServerModOffloadEngine engine,
            PacketTransformer transformer
    ) {
        // A null packet yields null, which under this method's contract means drop. Each branch
        // below returns, so only the first matching packet type is handled.
        if (original == null) {
            return null;
        }
        
        // ──────────────────────────────────────────────────────────────────────
        // 1. Equip vanilla registry handling for ClientboundLoginPacket
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundLoginPacket loginPacket) {
            // Login registries are rewritten only for guests missing at least one host mod; guests
            // with every mod get the same instance back.
            if (!engine.doesGuestHaveAllHostMods(guestName)) {
                return sanitizeLoginPacket(loginPacket, guestName, engine);
            }
            return loginPacket;
        }
        
        // ──────────────────────────────────────────────────────────────────────
        // 1.1 Equip vanilla registry handling for ClientboundUpdateTagsPacket
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundUpdateTagsPacket tagsPacket) {
            // Uses the same gate as the login branch; sanitizeUpdateTagsPacket returns the
            // original packet if its reflection fails.
            if (!engine.doesGuestHaveAllHostMods(guestName)) {
                return sanitizeUpdateTagsPacket(tagsPacket, guestName, engine);
            }
            return tagsPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 2. Bundle packets: filter sub-packets through the transformer
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundBundlePacket bundle) {
            // Sub-packets come from m_264216_; a null iterable leaves the bundle as it is.
            Iterable<Packet<ClientGamePacketListener>> subPackets = bundle.m_264216_();
            if (subPackets == null) {
                return bundle;
            }
            
            List<Packet<ClientGamePacketListener>> filtered = new ArrayList<>();
            // Records whether any sub-packet was dropped or replaced. Replacement is judged by
            // object identity, so a transformer that returns the same object marks nothing.
            boolean anyTransformed = false;
            
            for (Packet<ClientGamePacketListener> sub : subPackets) {
                // Null sub-packets are skipped and do not count as a change on their own.
                if (sub == null) {
                    continue;
                }
                // Each sub-packet goes to the caller-supplied transformer with the same guest
                // name; a null result removes it and counts as a change.
                Object subSanitized = transformer.transform(sub, guestName);
                if (subSanitized == null) {
                    anyTransformed = true;
                    continue;
                }
                // A result that is not a Packet is not added and not flagged, so it is lost only
                // if some other sub-packet causes the bundle to be rebuilt.
                if (subSanitized instanceof Packet<?> sp) {
                    if (sp != sub) {
                        anyTransformed = true;
                    }
                    @SuppressWarnings("unchecked")
                    Packet<ClientGamePacketListener> casted = (Packet<ClientGamePacketListener>) sp;
                    filtered.add(casted);
                }
            }
            
            // Example: three sub-packets that the transformer returns unchanged give back the
            // original bundle; if it returns null for one of them, a new bundle of the other two
            // is built.
            if (!anyTransformed) {
                return bundle;
            }
            hotfixedPacketsCount.incrementAndGet();
            // If every sub-packet was removed, the whole bundle is dropped rather than sent empty.
            if (filtered.isEmpty()) {
                return null;
            }
            // The new bundle holds only the kept sub-packets, in their original order.
            return new ClientboundBundlePacket(filtered);
        }

        // ──────────────────────────────────────────────────────────────────────
        // 3. Commands tree: fix missing custom argument types in-place
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundCommandsPacket cmdPacket) {
            // Edited in place through reflection, so the same packet object is returned even when
            // argument types were swapped.
            sanitizeCommandsPacketInPlace(cmdPacket, guestName, engine);
            return cmdPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 4. Entity data synchronization preventing serializer ID overflow & payload type mismatch
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundSetEntityDataPacket entityDataPacket) {
            // An empty or null value list means there is nothing to check.
            List<SynchedEntityData.DataValue<?>> items = entityDataPacket.f_133144_();
            if (items == null || items.isEmpty()) {
                return entityDataPacket;
            }
            
            // An entity counts as virtualized if the engine already marked its id, or if the
            // entity found below has a type that is unsafe for this guest.
            boolean isVirtualizedId = engine.isEntityIdVirtualized(entityDataPacket.f_133143_());
            boolean isMissingMods = !engine.doesGuestHaveAllHostMods(guestName);
            
            Entity entity = null;
            try {
                // The entity is resolved in the level of the guest the engine is currently writing
                // to, via m_284548_ and m_6815_. If there is no guest, no level, no such entity,
                // or the lookup throws, entity stays null.
                ServerPlayer guest = engine.getCurrentWritingGuestPlayer();
                if (guest != null && guest.m_284548_() != null) {
                    entity = guest.m_284548_().m_6815_(entityDataPacket.f_133143_());
                    if (entity != null) {
                        EntityType<?> type = entity.m_6095_();
                        if (!engine.isEntityTypeSafeForGuest(type, guestName)) {
                            isVirtualizedId = true;
                            // Marking the id lets later packets for the same entity be treated as
                            // virtualized through isEntityIdVirtualized, even when this lookup
                            // fails.
                            engine.markEntityIdVirtualized(entityDataPacket.f_133143_());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            
            // A null or non-living entity gives false, which makes data ids 8 to 14 accept any
            // payload in isVanillaEntityDataFieldTypeValid.
            boolean isLiving = (entity instanceof LivingEntity);
            
            // Collects surviving and rewritten values; it is used only when at least one value
            // changed.
            List<SynchedEntityData.DataValue<?>> safeItems = new ArrayList<>(items.size());
            boolean changed = false;
            for (SynchedEntityData.DataValue<?> val : items) {
                if (val == null) {
                    continue;
                }
                int id = val.f_252469_();
                Object payload = val.f_252525_();
                
                // 1. Virtualized entity guard (silence vanilla flags above ID 6)
                if (isVirtualizedId && id >= 7) {
                    changed = true;
                    preventedCrashesCount.incrementAndGet();
                    continue;
                }
                
                // 2. Strict Guest Type Schema Validation
                if (isMissingMods && !isVanillaEntityDataFieldTypeValid(id, payload, isLiving)) {
                    changed = true;
                    preventedCrashesCount.incrementAndGet();
                    continue;
                }
                
                @SuppressWarnings("unchecked")
                EntityDataSerializer<Object> serializer = (EntityDataSerializer<Object>) val.f_252511_();
                
                // A negative serializer id or one above MAX_VANILLA_DATA_SERIALIZER_ID causes the
                // value to be discarded, since no substitute serializer is chosen.
                int serializerId = EntityDataSerializers.m_135052_(serializer);
                if (serializerId < 0 || serializerId > MAX_VANILLA_DATA_SERIALIZER_ID) {
                    changed = true;
                    preventedCrashesCount.incrementAndGet();
                    continue;
                }
                
                // Prevent vanilla clients from crashing on unknown item types in the payload
                if (payload instanceof ItemStack st && !st.m_41619_()) {
                    if (!engine.isItemSafeForGuest(st.m_41720_(), guestName)) {
                        ItemStack replacementStack = engine.translateItemStackForGuest(st, guestName);
                        safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, replacementStack));
                        changed = true;
                        continue;
                    }
                } else if (payload instanceof BlockState bs) {
                    // A block state is translated when its block is unsafe for the guest, or when
                    // the guest lacks some host mod and ServerModOffloadEngine.isVanillaBlockState
                    // rejects the state.
                    if (!engine.isBlockSafeForGuest(bs.m_60734_(), guestName) || (!engine.doesGuestHaveAllHostMods(guestName) && !ServerModOffloadEngine.isVanillaBlockState(bs))) {
                        BlockState safeBs = engine.translateBlockStateForGuest(bs, guestName);
                        safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, safeBs));
                        changed = true;
                        continue;
                    }
                } else if (payload instanceof Optional<?> op && op.isPresent() && op.get() instanceof BlockState bs2) {
                    if (!engine.isBlockSafeForGuest(bs2.m_60734_(), guestName) || (!engine.doesGuestHaveAllHostMods(guestName) && !ServerModOffloadEngine.isVanillaBlockState(bs2))) {
                        BlockState safeBs2 = engine.translateBlockStateForGuest(bs2, guestName);
                        safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, Optional.of(safeBs2)));
                        changed = true;
                        continue;
                    }
                } else if (payload instanceof ParticleOptions part) {
                    // The particle type's registry id decides first. A namespace the guest lacks
                    // replaces the whole option with ParticleTypes.f_123810_, and the nested block
                    // or item is not examined.
                    ResourceLocation partLoc = BuiltInRegistries.f_257034_.m_7981_(part.m_6012_());
                    if (partLoc != null && !engine.doesGuestHaveMod(guestName, partLoc.m_135827_())) {
                        // Replace particle types the guest does not know with a vanilla particle
                        safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, ParticleTypes.f_123810_));
                        changed = true;
                        continue;
                    }
                    // A known particle type can still carry a modded block state or item. In that
                    // case the particle type is kept and only the inner state or stack is swapped.
                    if (part instanceof BlockParticleOption bp) {
                        BlockState particleState = bp.m_123642_();
                        if (particleState != null) {
                            if (!engine.isBlockSafeForGuest(particleState.m_60734_(), guestName) || (!engine.doesGuestHaveAllHostMods(guestName) && !ServerModOffloadEngine.isVanillaBlockState(particleState))) {
                                BlockState safeParticleState = engine.translateBlockStateForGuest(particleState, guestName);
                                safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, new BlockParticleOption(bp.m_6012_(), safeParticleState)));
                                changed = true;
                                continue;
                            }
                        }
                    } else if (part instanceof ItemParticleOption ip) {
                        ItemStack particleStack = ip.m_123718_();
                        if (particleStack != null && !particleStack.m_41619_()) {
                            if (!engine.isItemSafeForGuest(particleStack.m_41720_(), guestName)) {
                                ItemStack safeParticleStack = engine.translateItemStackForGuest(particleStack, guestName);
                                safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, new ItemParticleOption(ip.m_6012_(), safeParticleStack)));
                                changed = true;
                                continue;
                            }
                        }
                    }
                } else if (payload instanceof VillagerData vd) {
                    // Type and profession are judged separately. Only the one from a namespace the
                    // guest lacks is replaced, by VillagerType.f_35821_ or
                    // VillagerProfession.f_35585_, and the value from m_35576_ is kept.
                    ResourceLocation typeLoc = BuiltInRegistries.f_256934_.m_7981_(vd.m_35560_());
                    ResourceLocation profLoc = BuiltInRegistries.f_256735_.m_7981_(vd.m_35571_());
                    boolean modifyType = typeLoc != null && !engine.doesGuestHaveMod(guestName, typeLoc.m_135827_());
                    boolean modifyProf = profLoc != null && !engine.doesGuestHaveMod(guestName, profLoc.m_135827_());
                    if (modifyType || modifyProf) {
                        VillagerType safeType = modifyType ? VillagerType.f_35821_ : vd.m_35560_();
                        VillagerProfession safeProf = modifyProf ? VillagerProfession.f_35585_ : vd.m_35571_();
                        VillagerData safeVd = new VillagerData(safeType, safeProf, vd.m_35576_());
                        safeItems.add(new SynchedEntityData.DataValue<>(val.f_252469_(), serializer, safeVd));
                        changed = true;
                        continue;
                    }
                } else if (payload instanceof Holder<?> h) {
                    // Holders whose m_203543_ is empty pass through. Keyed holders from a
                    // namespace the guest lacks are removed rather than replaced.
                    Optional<?> optKey = h.m_203543_();
                    if (optKey.isPresent()) {
                        ResourceKey<?> key = (ResourceKey<?>) optKey.get();
                        if (key != null && key.m_135782_() != null) {
                            if (!engine.doesGuestHaveMod(guestName, key.m_135782_().m_135827_())) {
                                changed = true;
                                preventedCrashesCount.incrementAndGet();
                                continue;
                            }
                        }
                    }
                }
                // Values that reach this point passed every check and are kept as the same object.
                safeItems.add(val);
            }
            
            // When nothing changed, the original packet object is returned, so identity checks
            // such as the bundle branch see it as untouched.
            if (!changed) {
                return entityDataPacket;
            }
            hotfixedPacketsCount.incrementAndGet();
            // When every value was removed, the packet is dropped. Example: a virtualized entity
            // whose packet carries only ids 8 and 9 yields null.
            if (safeItems.isEmpty()) {
                return null;
            }
            // The rebuilt packet keeps the same entity id and carries the filtered values in their
            // original order.
            return new ClientboundSetEntityDataPacket(entityDataPacket.f_133143_(), safeItems);
        }

        // ──────────────────────────────────────────────────────────────────────
        // 5. Entity attributes filtering for attributes the guest does not know
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundUpdateAttributesPacket attributePacket) {
            // Snapshots whose attribute id is in a namespace the guest lacks are removed. A null
            // attribute or an id the registry does not resolve keeps the snapshot.
            List<ClientboundUpdateAttributesPacket.AttributeSnapshot> snapshots = attributePacket.m_133591_();
            if (snapshots == null || snapshots.isEmpty()) {
                return attributePacket;
            }
            List<ClientboundUpdateAttributesPacket.AttributeSnapshot> safeSnapshots = new ArrayList<>(snapshots.size());
            boolean changed = false;
            for (ClientboundUpdateAttributesPacket.AttributeSnapshot snap : snapshots) {
                if (snap == null) {
                    continue;
                }
                Attribute attribute = snap.m_133601_();
                ResourceLocation attrId = attribute != null ? BuiltInRegistries.f_256951_.m_7981_(attribute) : null;
                if (attrId != null && !engine.doesGuestHaveMod(guestName, attrId.m_135827_())) {
                    changed = true;
                    preventedCrashesCount.incrementAndGet();
                } else {
                    safeSnapshots.add(snap);
                }
            }
            if (!changed) {
                return attributePacket;
            }
            hotfixedPacketsCount.incrementAndGet();
            if (safeSnapshots.isEmpty()) {
                return null;
            }
            // Built with an empty list and then filled through m_133591_, so this path needs that
            // accessor to return the packet's own modifiable list.
            ClientboundUpdateAttributesPacket sp = new ClientboundUpdateAttributesPacket(attributePacket.m_133588_(), Collections.emptyList());
            sp.m_133591_().addAll(safeSnapshots);
            return sp;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 6. Screen/Menu fallback for un-synced modded GUIs to prevent 'Unknown menu type' crashes
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundOpenScreenPacket openPacket) {
            MenuType<?> type = openPacket.m_132628_();
            ResourceLocation typeId = type != null ? BuiltInRegistries.f_256818_.m_7981_(type) : null;
            // A menu type from a namespace the guest lacks is replaced by MenuType.f_39959_, and
            // the container id from m_132625_ is kept so later container packets still match.
            if (typeId != null && !engine.doesGuestHaveMod(guestName, typeId.m_135827_())) {
                // Neutralize the modded screen with a generic container UI, preserving title and sync ID
                hotfixedPacketsCount.incrementAndGet();
                preventedCrashesCount.incrementAndGet();
                // The new title keeps the original text behind a formatting prefix and appends the
                // menu's namespace in brackets. Example: a menu titled Crusher from namespace foo
                // shows Crusher followed by [foo].
                MutableComponent newTitle = Component.m_237113_("§b⚡ " + openPacket.m_132629_().getString() + " §8[" + typeId.m_135827_() + "]");
                return new ClientboundOpenScreenPacket(openPacket.m_132625_(), MenuType.f_39959_, newTitle);
            }
            return openPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 7. Block-breaking particles translation
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundLevelEventPacket evtPacket) {
            if (evtPacket.m_132277_() == 2001) { // LevelEvent.PARTICLES_DESTROY_BLOCK
                // The event's data value is read as a block-state id only for this event id; other
                // level events pass through.
                int blockStateId = evtPacket.m_132278_();
                // The id is mapped back to a state, and a null result leaves the packet unchanged.
                BlockState state = Block.m_49803_(blockStateId);
                if (state == null) {
                    return evtPacket;
                }
                // Unlike the entity-data branch, this check does not consult the guest's mods: any
                // non-vanilla state is translated, even for guests that have every host mod.
                if (!ServerModOffloadEngine.isVanillaBlockState(state)) {
                    BlockState safeState = engine.translateBlockStateForGuest(state, guestName);
                    hotfixedPacketsCount.incrementAndGet();
                    // Rebuilt with the same position and trailing value; only the block-state id
                    // is replaced via Block.m_49956_ of the translated state.
                    return new ClientboundLevelEventPacket(
                        2001, 
                        evtPacket.m_132279_(), 
                        Block.m_49956_(safeState), 
                        evtPacket.m_132274_()
                    );
                }
            }
            return evtPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 8. Statistics map filter
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundAwardStatsPacket statPacket) {
            // Stats are copied into a new fastutil map, and only keys that pass isStatVanillaSafe
            // are kept.
            Map<Stat<?>, Integer> stats = statPacket.m_131643_();
            if (stats == null || stats.isEmpty()) {
                return statPacket;
            }
            Object2IntMap<Stat<?>> safeStats = new Object2IntOpenHashMap<>();
            boolean changed = false;
            for (Map.Entry<Stat<?>, Integer> entry : stats.entrySet()) {
                Stat<?> key = entry.getKey();
                // isStatVanillaSafe checks both the stat type's namespace and the namespace or
                // engine verdict for the stat's value.
                if (isStatVanillaSafe(key, guestName, engine)) {
                    safeStats.put(key, entry.getValue());
                } else {
                    changed = true;
                    preventedCrashesCount.incrementAndGet();
                }
            }
            if (!changed) {
                return statPacket;
            }
            hotfixedPacketsCount.incrementAndGet();
            // If every stat was unsafe, the packet is dropped.
            if (safeStats.isEmpty()) {
                return null;
            }
            return new ClientboundAwardStatsPacket(safeStats);
        }

        // ──────────────────────────────────────────────────────────────────────
        // 9. Sound effects proxy replacement (Sound/SoundEntity packets)
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundSoundPacket soundPacket) {
            Holder<SoundEvent> soundHolder = soundPacket.m_263229_();
            // Only holders where m_203633_ is true are inspected; all others pass through
            // unchanged.
            if (soundHolder != null && soundHolder.m_203633_()) {
                SoundEvent soundEvent = soundHolder.m_203334_();
                ResourceLocation soundId = soundEvent.m_11660_();
                if (soundId != null && !engine.doesGuestHaveMod(guestName, soundId.m_135827_())) {
                    translatedModSoundsCount.incrementAndGet();
                    hotfixedPacketsCount.incrementAndGet();
                    // Proxy to a vanilla sound chosen by keywords in the sound path
                    Holder<SoundEvent> vanillaProxy = selectVanillaProxySound(soundId);
                    // Pitch is the original pitch times a factor derived from the sound id,
                    // clamped to 0.5 to 2.0. Example: pitch 1.0 with factor 1.2 gives 1.2, while
                    // pitch 1.9 with factor 1.2 gives 2.28, clamped to 2.0.
                    float adjPitch = Math.max(0.5f, Math.min(2.0f, soundPacket.m_133463_() * computeSoundPitchFactor(soundId)));
                    // Every field other than the sound and the pitch, including the value from
                    // m_237848_, is copied unchanged.
                    return new ClientboundSoundPacket(
                        vanillaProxy,
                        soundPacket.m_133458_(),
                        soundPacket.m_133459_(),
                        soundPacket.m_133460_(),
                        soundPacket.m_133461_(),
                        soundPacket.m_133462_(),
                        adjPitch,
                        soundPacket.m_237848_()
                    );
                }
            }
            return soundPacket;
        }
        
        if (original instanceof ClientboundSoundEntityPacket soundEntityPacket) {
            Holder<SoundEvent> soundHolder = soundEntityPacket.m_263456_();
            if (soundHolder != null && soundHolder.m_203633_()) {
                SoundEvent soundEvent = soundHolder.m_203334_();
                ResourceLocation soundId = soundEvent.m_11660_();
                // Entity sounds from a missing namespace are removed outright, not proxied as
                // block-position sounds are.
                if (soundId != null && !engine.doesGuestHaveMod(guestName, soundId.m_135827_())) {
                    translatedModSoundsCount.incrementAndGet();
                    hotfixedPacketsCount.incrementAndGet();
                    // Completely suppress modded sounds emitted from entities
                    return null;
                }
            }
            return soundEntityPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // 10. Villager Trades / Merchant Offers fallback
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundMerchantOffersPacket merchPacket) {
            // A null or empty offer list passes through unchanged.
            MerchantOffers offers = merchPacket.m_132471_();
            if (offers == null || offers.isEmpty()) {
                return merchPacket;
            }
            MerchantOffers safeOffers = new MerchantOffers();
            boolean changed = false;
            for (MerchantOffer offer : offers) {
                if (offer == null) {
                    continue;
                }
                ItemStack costA = offer.m_45352_();
                ItemStack costB = offer.m_45364_();
                ItemStack result = offer.m_45368_();
                
                // All three stacks of every offer go through the engine's translation. A change is
                // detected by identity, so the engine must return the very same stack for safe
                // items, or every offer counts as changed.
                ItemStack safeCostA = engine.translateItemStackForGuest(costA, guestName);
                ItemStack safeCostB = engine.translateItemStackForGuest(costB, guestName);
                ItemStack safeResult = engine.translateItemStackForGuest(result, guestName);
                
                if (safeCostA != costA || safeCostB != costB || safeResult != result) {
                    changed = true;
                    // Recreate the merchant offer with safe/translated items
                    MerchantOffer safeOffer = new MerchantOffer(
                        safeCostA,
                        safeCostB,
                        safeResult,
                        offer.m_45371_(),
                        offer.m_45373_(),
                        offer.m_45379_(),
                        offer.m_45378_(),
                        offer.m_45375_()
                    );
                    safeOffers.add(safeOffer);
                } else {
                    // Unchanged offers are reused as the same objects in the new list, so order
                    // and count stay as in the original.
                    safeOffers.add(offer);
                }
            }
            if (!changed) {
                return merchPacket;
            }
            hotfixedPacketsCount.incrementAndGet();
            // The new packet keeps the container id and the four trailing values of the original.
            return new ClientboundMerchantOffersPacket(
                merchPacket.m_132468_(),
                safeOffers,
                merchPacket.m_132472_(),
                merchPacket.m_132473_(),
                merchPacket.m_132474_(),
                merchPacket.m_132475_()
            );
        }

        // ──────────────────────────────────────────────────────────────────────
        // 11. Crafting Recipes packet filter
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundRecipePacket recPacket) {
            // A recipe id survives only if it is non-null and its namespace is one the guest has.
            // Nulls and missing namespaces are both removed and mark a change, and the added and
            // removed lists are filtered independently.
            List<ResourceLocation> added = recPacket.m_132865_();
            List<ResourceLocation> removed = recPacket.m_132868_();
            boolean changed = false;
            
            List<ResourceLocation> safeAdded = new ArrayList<>();
            if (added != null) {
                for (ResourceLocation rid : added) {
                    if (rid != null && engine.doesGuestHaveMod(guestName, rid.m_135827_())) {
                        safeAdded.add(rid);
                    } else {
                        changed = true;
                    }
                }
            }
            
            List<ResourceLocation> safeRemoved = new ArrayList<>();
            if (removed != null) {
                for (ResourceLocation rid : removed) {
                    if (rid != null && engine.doesGuestHaveMod(guestName, rid.m_135827_())) {
                        safeRemoved.add(rid);
                    } else {
                        changed = true;
                    }
                }
            }
            
            if (!changed) {
                return recPacket;
            }
            hotfixedPacketsCount.incrementAndGet();
            // Rebuilt even when both lists end up empty; unlike most branches, this one never
            // drops the packet.
            return new ClientboundRecipePacket(
                recPacket.m_132870_(),
                safeAdded,
                safeRemoved,
                recPacket.m_132869_()
            );
        }

        // ──────────────────────────────────────────────────────────────────────
        // 12. Advancements packet custom icons translation / fallback
        // ──────────────────────────────────────────────────────────────────────
        if (original instanceof ClientboundUpdateAdvancementsPacket advPacket) {
            // Edited in place through reflection, so the same object is returned whether or not
            // any icon was swapped.
            sanitizeAdvancementsPacketInPlace(advPacket, guestName, engine);
            return advPacket;
        }

        // ──────────────────────────────────────────────────────────────────────
        // Fallback pass-through
        // ──────────────────────────────────────────────────────────────────────
        return original;
    }

    /**
     * Fixed table of entity data ids to payload classes. Ids 0 to 7 apply to every entity, ids 8
     * to 14 only to living ones, and ids 15 and above are not checked. Example: id 9 with an
     * Integer payload fails for a living entity but passes when the entity is unknown. A null
     * payload fails for every id.
     */
    private static boolean isVanillaEntityDataFieldTypeValid(int id, Object payload, boolean isLiving) {
        if (payload == null) return false;
        return switch (id) {
            case 0 -> payload instanceof Byte;
            case 1 -> payload instanceof Integer;
            case 2 -> payload instanceof Optional;
            case 3, 4, 5 -> payload instanceof Boolean;
            case 6 -> payload instanceof Pose;
            case 7 -> payload instanceof Integer;
            case 8 -> !isLiving || payload instanceof Byte;
            case 9 -> !isLiving || payload instanceof Float;
            case 10 -> !isLiving || payload instanceof Integer;
            case 11 -> !isLiving || payload instanceof Boolean;
            case 12, 13 -> !isLiving || payload instanceof Integer;
            case 14 -> !isLiving || payload instanceof Optional;
            default -> true;
        };
    }

    /**
     * Finds the first DisplayInfo-typed field of Advancement.Builder through reflection. If the
     * icon is non-empty and unsafe for the guest, it writes the translated stack into the first
     * ItemStack-typed field of that DisplayInfo.
     */
    private void sanitizeAdvancementsPacketInPlace(ClientboundUpdateAdvancementsPacket packet, String guestName, ServerModOffloadEngine engine) {
        // Any reflection or access failure stops the pass silently, and icons already replaced
        // stay replaced.
        try {
            Map<ResourceLocation, Advancement.Builder> builders = packet.m_133570_();
            if (builders == null || builders.isEmpty()) return;

            // Builders are changed inside the packet's own map, which is why the caller returns
            // the same packet.
            for (Advancement.Builder builder : builders.values()) {
                if (builder == null) continue;

                // Use reflection to find the DisplayInfo field of the builder
                for (Field f : Advancement.Builder.class.getDeclaredFields()) {
                    // Only the first DisplayInfo field is used; the break below runs whether or
                    // not an icon was replaced.
                    if (DisplayInfo.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        DisplayInfo displayInfo = (DisplayInfo) f.get(builder);
                        if (displayInfo != null) {
                            ItemStack iconStack = displayInfo.m_14990_();
                            if (iconStack != null && !iconStack.m_41619_() && !engine.isItemSafeForGuest(iconStack.m_41720_(), guestName)) {
                                ItemStack safeIcon = engine.translateItemStackForGuest(iconStack, guestName);
                                
                                // Set the replacement icon on the display info object directly
                                for (Field df : DisplayInfo.class.getDeclaredFields()) {
                                    if (ItemStack.class.isAssignableFrom(df.getType())) {
                                        df.setAccessible(true);
                                        df.set(displayInfo, safeIcon);
                                        // Counted per replaced icon, so one packet can raise the
                                        // counter several times.
                                        hotfixedPacketsCount.incrementAndGet();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps a sound path to one of six vanilla sounds by keyword groups checked in order, and the
     * first match wins. Example: a path boss_explosion matches the explosion group before the boss
     * group. A null id uses an empty path and gets the default.
     */
    public static Holder<SoundEvent> selectVanillaProxySound(ResourceLocation soundId) {
        String path = soundId != null ? soundId.m_135815_().toLowerCase() : "";
        SoundEvent baseEvent;
        if (path.contains("explod") || path.contains("blast") || path.contains("bomb")) {
            baseEvent = SoundEvents.f_11913_;
        } else if (path.contains("machine") || path.contains("engine") || path.contains("cog") || path.contains("crank")) {
            baseEvent = SoundEvents.f_12312_;
        } else if (path.contains("magic") || path.contains("spell") || path.contains("cast") || path.contains("laser")) {
            baseEvent = SoundEvents.f_144243_;
        } else if (path.contains("sword") || path.contains("attack") || path.contains("slash") || path.contains("hit")) {
            baseEvent = SoundEvents.f_12316_;
        } else if (path.contains("growl") || path.contains("roar") || path.contains("boss") || path.contains("monster")) {
            baseEvent = SoundEvents.f_12363_;
        } else {
            baseEvent = SoundEvents.f_11871_;
        }
        // The chosen event is turned into a holder through m_263177_ on the sound registry.
        return BuiltInRegistries.f_256894_.m_263177_(baseEvent);
    }

    /**
     * Gives a repeatable factor from 0.85 to 1.24 for each path. hash % 40 lies in -39 to 39, abs
     * makes it 0 to 39, and dividing by 100 adds up to 0.39. Example: a hash of 123 gives 3, so
     * the factor is 0.88.
     */
    private static float computeSoundPitchFactor(ResourceLocation soundId) {
        if (soundId == null) return 1.0f;
        int hash = soundId.m_135815_().hashCode();
        return 0.85f + (Math.abs(hash % 40) / 100.0f);
    }

    /**
     * Decides whether to skip a packet for the guest based on the view distance from
     * NexusProfileManager. Only chunk-with-light packets are ever culled, and any other packet
     * returns false.
     */
    public boolean shouldCullPacketForWeakPcGuest(Object packet, ServerPlayer player) {
        if (packet == null || player == null) return false;
        try {
            NexusProfileManager pm = NexusProfileManager.getInstance();
            if (packet instanceof ClientboundLevelChunkWithLightPacket chunkPacket) {
                int guestViewDist = pm.getGuestViewDistanceChunks();
                // A view distance of 16 or more disables culling entirely.
                if (guestViewDist >= 16) {
                    return false;
                }
                int chunkX = chunkPacket.m_195717_();
                int chunkZ = chunkPacket.m_195718_();
                int playerChunkX = player.m_146902_().f_45578_;
                int playerChunkZ = player.m_146902_().f_45579_;
                int diffX = Math.abs(chunkX - playerChunkX);
                int diffZ = Math.abs(chunkZ - playerChunkZ);
                // Uses the larger of the two chunk distances with one chunk of margin. Example:
                // view distance 8 and player chunk (0,0): chunk (10,3) is 10 away, above 9, and is
                // culled, while chunk (9,9) is kept.
                if (Math.max(diffX, diffZ) > guestViewDist + 1) {
                    culledEntityPacketsCount.incrementAndGet();
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            // Any failure means send the packet rather than cull it.
            return false;
        }
    }

    /**
     * Takes the packet's first List-typed field as the node list. For each node, every
     * non-primitive, non-array field value is scanned one level deep for argument templates and
     * ResourceLocation fields, which are replaced in place.
     */
    private void sanitizeCommandsPacketInPlace(ClientboundCommandsPacket packet, String guestName, ServerModOffloadEngine engine) {
        try {
            List<?> nodes = null;
            for (Field f : ClientboundCommandsPacket.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    nodes = (List<?>) f.get(packet);
                    break;
                }
            }
            if (nodes == null || nodes.isEmpty()) {
                return;
            }

            boolean changed = false;
            // Created lazily, once per packet, and shared by every replaced argument in that
            // packet.
            ArgumentTypeInfo.Template<?> safeWord = null;

            for (Object node : nodes) {
                if (node == null) continue;
                
                // Inspect every non-null object field of the node for argument templates and suggestion ids
                for (Field f : node.getClass().getDeclaredFields()) {
                    if (f.getType().isPrimitive() || f.getType().isArray()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object argStruct = f.get(node);
                    if (argStruct == null) {
                        continue;
                    }

                    // The fields of each value's runtime class are scanned, so every object field
                    // a node holds is searched for these two field types, not only argument data.
                    for (Field af : argStruct.getClass().getDeclaredFields()) {
                        if (ArgumentTypeInfo.Template.class.isAssignableFrom(af.getType())) {
                            af.setAccessible(true);
                            ArgumentTypeInfo.Template<?> template = (ArgumentTypeInfo.Template<?>) af.get(argStruct);
                            if (template != null && template.m_213709_() != null) {
                                ArgumentTypeInfo<?, ?> typeInfo = template.m_213709_();
                                ResourceLocation typeId = BuiltInRegistries.f_256979_.m_7981_(typeInfo);
                                // The argument type's registry id decides. A namespace the guest
                                // lacks, or an unregistered type, gets its template replaced by
                                // the word string template.
                                if (typeId != null && !engine.doesGuestHaveMod(guestName, typeId.m_135827_())) {
                                    if (safeWord == null) {
                                        // Brigadier word/string argument type
                                        safeWord = ArgumentTypeInfos.m_235393_(StringArgumentType.word());
                                    }
                                    // Swap the unknown argument template for the word template
                                    af.set(argStruct, safeWord);
                                    changed = true;
                                    preventedCrashesCount.incrementAndGet();
                                }
                            }
                        } else if (ResourceLocation.class.isAssignableFrom(af.getType())) {
                            af.setAccessible(true);
                            ResourceLocation idLoc = (ResourceLocation) af.get(argStruct);
                            // ResourceLocation fields from a missing namespace are reset to
                            // minecraft:ask_server. These swaps are not counted and do not set
                            // changed.
                            if (idLoc != null && !engine.doesGuestHaveMod(guestName, idLoc.m_135827_())) {
                                ResourceLocation safeSuggestion = ResourceLocation.m_214293_("minecraft", "ask_server");
                                af.set(argStruct, safeSuggestion);
                            }
                        }
                    }
                }
            }
            // Counted once per packet, and only when a template was swapped.
            if (changed) {
                hotfixedPacketsCount.incrementAndGet();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Encodes the packet's registry access to NBT, removes registries and repairs entries the
     * guest may not handle, then decodes the result and rebuilds the packet with it. A failed
     * encode or decode, or any exception, returns the original packet.
     */
    private ClientboundLoginPacket sanitizeLoginPacket(ClientboundLoginPacket packet, String guestName, ServerModOffloadEngine engine) {
        try {
            // RegistryOps over NBT bound to an access built from the built-in registries, so the
            // codec can resolve registry references both ways.
            RegistryOps<Tag> ops = RegistryOps.m_255058_(NbtOps.f_128958_, RegistryAccess.m_206165_(BuiltInRegistries.f_257047_));
            DataResult<Tag> encoded = RegistrySynchronization.f_244380_.encodeStart(ops, packet.f_132366_());
            
            var optionalEncoded = encoded.result();
            // A result that is not a compound leaves the packet untouched.
            if (optionalEncoded.isEmpty() || !(optionalEncoded.get() instanceof CompoundTag tag)) {
                return packet;
            }

            // These six registries are always kept. Five of them get field repair below, while
            // chat_type is kept as is.
            Set<String> preservedVanillaSpecs = Set.of(
                "minecraft:worldgen/biome",
                "minecraft:chat_type",
                "minecraft:trim_pattern",
                "minecraft:trim_material",
                "minecraft:dimension_type",
                "minecraft:damage_type"
            );

            // Keys are copied first because entries are removed from the tag while looping.
            List<String> registryKeys = new ArrayList<>(tag.m_128431_());
            for (String key : registryKeys) {
                ResourceLocation loc = ResourceLocation.m_135820_(key);
                // A key that does not parse as a ResourceLocation is treated as a minecraft key.
                String ns = loc != null ? loc.m_135827_() : "minecraft";

                // Preserved keys always survive, and other keys need a namespace the guest has.
                // Non-preserved minecraft keys are still removed when the guest lacks some host
                // mod, and this method runs only for such guests, so in effect only the six
                // preserved keys and other namespaces the guest has remain.
                if (preservedVanillaSpecs.contains(key) || engine.doesGuestHaveMod(guestName, ns)) {
                    if (!preservedVanillaSpecs.contains(key) && "minecraft".equals(ns) && !engine.doesGuestHaveAllHostMods(guestName)) {
                        tag.m_128473_(key);
                        continue;
                    }

                    // Biome elements are reduced to an allowlist of fields, and missing required
                    // ones get defaults. Example: an element holding only temperature 0.8 gains
                    // has_precipitation true and downfall 0.5.
                    if ("minecraft:worldgen/biome".equals(key)) {
                        // Type id 10 is the NBT compound tag and 8 the string tag, as used
                        // throughout the checks below.
                        ListTag valuesList = tag.m_128469_(key).m_128437_("value", 10);
                        Set<String> allowedElementFields = Set.of("has_precipitation", "temperature", "temperature_modifier", "downfall", "effects");
                        Set<String> allowedEffectFields = Set.of("fog_color", "water_color", "water_fog_color", "sky_color", "foliage_color", "grass_color", "grass_color_modifier");

                        for (int i = 0; i < valuesList.size(); i++) {
                            CompoundTag biomeEntry = valuesList.m_128728_(i);
                            CompoundTag element = biomeEntry.m_128469_("element");
                            
                            List<String> elementKeys = new ArrayList<>(element.m_128431_());
                            for (String ek : elementKeys) {
                                if (!allowedElementFields.contains(ek)) {
                                    element.m_128473_(ek);
                                }
                            }
                            if (!element.m_128441_("has_precipitation")) element.m_128379_("has_precipitation", true);
                            if (!element.m_128441_("temperature")) element.m_128350_("temperature", 0.5f);
                            if (!element.m_128441_("downfall")) element.m_128350_("downfall", 0.5f);
                            
                            // temperature_modifier survives only when it is none or frozen; any
                            // other string removes it.
                            if (element.m_128425_("temperature_modifier", 8)) {
                                String tempMod = element.m_128461_("temperature_modifier");
                                if (!"none".equals(tempMod) && !"frozen".equals(tempMod)) {
                                    element.m_128473_("temperature_modifier");
                                }
                            }

                            // A missing or non-compound effects entry starts from an empty
                            // compound, so the defaults below still build one.
                            CompoundTag effects = element.m_128425_("effects", 10) ? element.m_128469_("effects") : new CompoundTag();
                            List<String> effKeys = new ArrayList<>(effects.m_128431_());
                            for (String ek : effKeys) {
                                if (!allowedEffectFields.contains(ek)) {
                                    effects.m_128473_(ek);
                                }
                            }
                            // grass_color_modifier survives only as none, dark_forest or swamp.
                            if (effects.m_128425_("grass_color_modifier", 8)) {
                                String mod = effects.m_128461_("grass_color_modifier");
                                if (!"none".equals(mod) && !"dark_forest".equals(mod) && !"swamp".equals(mod)) {
                                    effects.m_128473_("grass_color_modifier");
                                }
                            }
                            // Four color fields get fixed defaults when absent, while foliage and
                            // grass colors stay optional.
                            if (!effects.m_128441_("fog_color")) effects.m_128405_("fog_color", 12638463);
                            if (!effects.m_128441_("water_color")) effects.m_128405_("water_color", 4159204);
                            if (!effects.m_128441_("water_fog_color")) effects.m_128405_("water_fog_color", 329011);
                            if (!effects.m_128441_("sky_color")) effects.m_128405_("sky_color", 7907327);
                            
                            // Writing effects and element back covers the cases where fresh
                            // compounds were created instead of edited in place.
                            element.m_128365_("effects", effects);
                            biomeEntry.m_128365_("element", element);
                        }
                    } else if ("minecraft:trim_material".equals(key)) {
                        // An ingredient that does not parse, is not a registered item, or is
                        // unsafe for the guest becomes minecraft:amethyst_shard.
                        // override_armor_materials is removed from every entry.
                        ListTag valuesList = tag.m_128469_(key).m_128437_("value", 10);
                        for (int i = 0; i < valuesList.size(); i++) {
                            CompoundTag element = valuesList.m_128728_(i).m_128469_("element");
                            if (element.m_128425_("ingredient", 8)) {
                                ResourceLocation ingLoc = ResourceLocation.m_135820_(element.m_128461_("ingredient"));
                                Item item = (ingLoc != null) ? BuiltInRegistries.f_257033_.m_7745_(ingLoc) : null;
                                if (ingLoc == null || item == null || !engine.isItemSafeForGuest(item, guestName)) {
                                    element.m_128359_("ingredient", "minecraft:amethyst_shard");
                                }
                            }
                            element.m_128473_("override_armor_materials");
                        }
                    } else if ("minecraft:trim_pattern".equals(key)) {
                        ListTag valuesList = tag.m_128469_(key).m_128437_("value", 10);
                        for (int i = 0; i < valuesList.size(); i++) {
                            CompoundTag element = valuesList.m_128728_(i).m_128469_("element");
                            // A template item that does not parse, is not registered, or is unsafe
                            // becomes the ward smithing template.
                            if (element.m_128425_("template_item", 8)) {
                                ResourceLocation tId = ResourceLocation.m_135820_(element.m_128461_("template_item"));
                                Item item = (tId != null) ? BuiltInRegistries.f_257033_.m_7745_(tId) : null;
                                if (tId == null || item == null || !engine.isItemSafeForGuest(item, guestName)) {
                                    element.m_128359_("template_item", "minecraft:ward_armor_trim_smithing_template");
                                }
                            }
                        }
                    } else if ("minecraft:dimension_type".equals(key)) {
                        // An effects id from a missing namespace becomes minecraft:overworld. An
                        // infiniburn value outside the #minecraft: namespace becomes
                        // #minecraft:infiniburn_overworld.
                        ListTag valuesList = tag.m_128469_(key).m_128437_("value", 10);
                        for (int i = 0; i < valuesList.size(); i++) {
                            CompoundTag element = valuesList.m_128728_(i).m_128469_("element");
                            if (element.m_128425_("effects", 8)) {
                                ResourceLocation efLoc = ResourceLocation.m_135820_(element.m_128461_("effects"));
                                if (efLoc == null || !engine.doesGuestHaveMod(guestName, efLoc.m_135827_())) {
                                    element.m_128359_("effects", "minecraft:overworld");
                                }
                            }
                            if (element.m_128425_("infiniburn", 8)) {
                                String ib = element.m_128461_("infiniburn");
                                if (!ib.startsWith("#minecraft:")) {
                                    element.m_128359_("infiniburn", "#minecraft:infiniburn_overworld");
                                }
                            }
                        }
                    } else if ("minecraft:damage_type".equals(key)) {
                        // Each element gets message_id and exhaustion defaults when absent.
                        // scaling must be one of three values or is reset, while effects and
                        // death_message_type are reset only when present and not in their allowed
                        // sets.
                        ListTag valuesList = tag.m_128469_(key).m_128437_("value", 10);
                        Set<String> validScaling = Set.of("never", "when_caused_by_living_non_player", "always");
                        Set<String> validEffects = Set.of("hurt", "thorns", "drowning", "burning", "poking", "freezing");
                        Set<String> validDeathMessageTypes = Set.of("default", "fall_variants", "intentional_game_design");

                        for (int i = 0; i < valuesList.size(); i++) {
                            CompoundTag dmgEntry = valuesList.m_128728_(i);
                            CompoundTag element = dmgEntry.m_128469_("element");

                            if (!element.m_128425_("message_id", 8)) {
                                element.m_128359_("message_id", "generic");
                            }
                            if (!element.m_128441_("exhaustion")) {
                                element.m_128350_("exhaustion", 0.1f);
                            }
                            // Example: a missing scaling, or a scaling of sometimes, becomes
                            // when_caused_by_living_non_player.
                            if (!element.m_128425_("scaling", 8) || !validScaling.contains(element.m_128461_("scaling"))) {
                                element.m_128359_("scaling", "when_caused_by_living_non_player");
                            }
                            if (element.m_128425_("effects", 8) && !validEffects.contains(element.m_128461_("effects"))) {
                                element.m_128359_("effects", "hurt");
                            }
                            if (element.m_128425_("death_message_type", 8) && !validDeathMessageTypes.contains(element.m_128461_("death_message_type"))) {
                                element.m_128359_("death_message_type", "default");
                            }
                        }
                    }
                } else {
                    // Keys that fail the keep rule are removed entirely from the encoded access.
                    tag.m_128473_(key);
                }
            }

            // Decoding with the same ops rebuilds a RegistryAccess. If the pruned NBT no longer
            // decodes, the original packet is sent.
            DataResult<RegistryAccess> decoded = RegistrySynchronization.f_244380_.parse(ops, tag);
            var optionalDecoded = decoded.result();
            if (optionalDecoded.isEmpty()) {
                return packet;
            }

            // The decoded access is turned through m_203557_ into the frozen form the packet
            // constructor takes.
            RegistryAccess.Frozen sanitizedAccess = optionalDecoded.get().m_203557_();
            // Counted once per rebuilt login packet, in both counters.
            hotfixedPacketsCount.incrementAndGet();
            preventedCrashesCount.incrementAndGet();
            LOGGER.info("[ZalbeBex-Hotfix] Sanitized ClientboundLoginPacket RegistryAccess for guest '{}' (all modded biome particles/sounds safely stripped).", guestName);

            // Every other argument is copied from the original in constructor order; only the
            // registry access differs.
            return new ClientboundLoginPacket(
                packet.f_132360_(),
                packet.f_132362_(),
                packet.f_132363_(),
                packet.f_132364_(),
                packet.f_132365_(),
                sanitizedAccess,
                packet.f_132367_(),
                packet.f_132368_(),
                packet.f_132361_(),
                packet.f_132369_(),
                packet.f_132370_(),
                packet.f_195761_(),
                packet.f_132371_(),
                packet.f_132372_(),
                packet.f_132373_(),
                packet.f_132374_(),
                packet.f_238174_(),
                packet.f_286971_()
            );
        } catch (Throwable t) {
            // Any exception is logged by message only and the unmodified packet is sent.
            LOGGER.warn("[ZalbeBex-Hotfix] Note while sanitizing ClientboundLoginPacket: {}", t.getMessage());
            return packet;
        }
    }

    /**
     * Rebuilds the tags packet, keeping only registries and tags whose namespaces the guest has,
     * and within each tag only the raw ids whose values pass the engine's checks. It reads
     * NetworkPayload through reflection and returns the original packet if that reflection fails.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private ClientboundUpdateTagsPacket sanitizeUpdateTagsPacket(ClientboundUpdateTagsPacket packet, String guestName, ServerModOffloadEngine engine) {
        try {
            Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> payloads = packet.m_179482_();
            if (payloads == null || payloads.isEmpty()) {
                return packet;
            }

            // NetworkPayload keeps its tag map in a private field and has a private constructor
            Field tagsField = null;
            // The first Map-typed field found is taken as the tag map.
            for (Field f : TagNetworkSerialization.NetworkPayload.class.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    tagsField = f;
                    break;
                }
            }
            // getDeclaredConstructor throws when no Map constructor exists, and the outer catch
            // then returns the original packet.
            Constructor<TagNetworkSerialization.NetworkPayload> payloadCtor =
                TagNetworkSerialization.NetworkPayload.class.getDeclaredConstructor(Map.class);
            payloadCtor.setAccessible(true);
            if (tagsField == null) {
                return packet;
            }

            Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> safePayloads = new HashMap<>();
            for (Map.Entry<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> entry : payloads.entrySet()) {
                ResourceKey<? extends Registry<?>> registryKey = entry.getKey();
                // Entries with a null key or null id are left out of the rebuilt packet.
                if (registryKey == null || registryKey.m_135782_() == null) {
                    continue;
                }
                ResourceLocation registryId = registryKey.m_135782_();
                // Registries whose own namespace the guest lacks are omitted from the new packet
                // entirely.
                if (!engine.doesGuestHaveMod(guestName, registryId.m_135827_())) {
                    continue;
                }
                Map<ResourceLocation, IntList> tags = (Map<ResourceLocation, IntList>) tagsField.get(entry.getValue());
                if (tags == null) {
                    continue;
                }
                // Looked up by id in the root registry. When it is not found there, tags are kept
                // with their ids unfiltered.
                Registry registry = (Registry) BuiltInRegistries.f_257047_.m_7745_(registryId);

                Map<ResourceLocation, IntList> safeTags = new HashMap<>();
                for (Map.Entry<ResourceLocation, IntList> tagEntry : tags.entrySet()) {
                    ResourceLocation tagId = tagEntry.getKey();
                    IntList ids = tagEntry.getValue();
                    // Tags with a null list or a missing namespace are dropped whole.
                    if (tagId == null || ids == null || !engine.doesGuestHaveMod(guestName, tagId.m_135827_())) {
                        continue;
                    }
                    if (registry == null) {
                        safeTags.put(tagId, ids);
                        continue;
                    }
                    IntList safeIds = new IntArrayList(ids.size());
                    for (int i = 0; i < ids.size(); i++) {
                        int rawId = ids.getInt(i);
                        // Raw ids that map to no value in the registry are removed.
                        Object value = registry.m_7942_(rawId);
                        if (value == null) {
                            continue;
                        }
                        boolean safe;
                        if (value instanceof Block block) {
                            safe = engine.isBlockSafeForGuest(block, guestName);
                        } else if (value instanceof Item item) {
                            safe = engine.isItemSafeForGuest(item, guestName);
                        } else if (value instanceof EntityType<?> type) {
                            safe = engine.isEntityTypeSafeForGuest(type, guestName);
                        } else {
                            // For other registries, minecraft entries are always kept, while
                            // entries from other namespaces need the guest to have all host mods
                            // and that namespace, since && binds tighter than ||.
                            ResourceLocation valueId = registry.m_7981_(value);
                            safe = valueId != null && ("minecraft".equals(valueId.m_135827_())
                                || engine.doesGuestHaveAllHostMods(guestName) && engine.doesGuestHaveMod(guestName, valueId.m_135827_()));
                        }
                        if (safe) {
                            safeIds.add(rawId);
                        }
                    }
                    // A tag is kept even if all its ids were removed. Example: a tag listing only
                    // two unsafe blocks reaches the guest as an empty tag.
                    safeTags.put(tagId, safeIds);
                }
                // Each surviving registry gets a fresh payload built through the private
                // constructor around the filtered map.
                safePayloads.put(registryKey, payloadCtor.newInstance(safeTags));
            }
            // Counted on every successful rebuild, even when nothing was actually removed.
            hotfixedPacketsCount.incrementAndGet();
            return new ClientboundUpdateTagsPacket(safePayloads);
        } catch (Throwable t) {
            LOGGER.debug("[ZalbeBex-Hotfix] Note while sanitizing ClientboundUpdateTagsPacket: {}", t.getMessage());
            return packet;
        }
    }

    /**
     * Callback for bundle sub-packets: returning null drops the sub-packet, returning a different
     * Packet replaces it, and returning a non-Packet leaves it out if the bundle is rebuilt.
     */
    @FunctionalInterface
    public interface PacketTransformer {
        Object transform(Object packet, String guestPlayerName);
    }

    /**
     * Outbound ChannelDuplexHandler guard. Catches exceptions raised during writes
     * and drops the offending packet instead of failing the channel.
     */
    private final class HotfixCrashGuardHandler extends ChannelDuplexHandler {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            try {
                // Only exceptions thrown synchronously while passing the write on are caught here;
                // failures reported later through the promise are not seen.
                super.write(ctx, msg, promise);
            } catch (Throwable e) {
                // Suppress sending a bad packet instead of crashing the server/client channel
                preventedCrashesCount.incrementAndGet();
                LOGGER.debug("[ZalbeBex-Hotfix] Prevented outbound packet crash on {}: {}", 
                    msg != null ? msg.getClass().getSimpleName() : "null", e.getMessage());
                // The promise is completed only if nothing downstream completed it already,
                // because a second completion with setSuccess would throw.
                if (!promise.isDone()) {
                    promise.setSuccess(); // report the write as successful so the pipeline carries on
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // These five exception types are counted, logged and stopped here, so they do not
            // travel further down the pipeline. Example: a DecoderException from a malformed
            // inbound packet ends at this handler.
            if (cause instanceof EncoderException 
                    || cause instanceof DecoderException
                    || cause instanceof IllegalArgumentException
                    || cause instanceof IndexOutOfBoundsException
                    || cause instanceof NullPointerException) {
                preventedCrashesCount.incrementAndGet();
                LOGGER.warn("[ZalbeBex-Hotfix] Caught & neutralized non-fatal protocol exception ({}): {}",
                    cause.getClass().getSimpleName(), cause.getMessage());
                return;
            }
            // Any other throwable is passed on unchanged.
            super.exceptionCaught(ctx, cause);
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Registry Startup Crash Prevention
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Marks the broken-mod healing pass as done.
     */
    public void healBrokenModRegistrations() {
        // Only set once per session
        brokenModsHealed.compareAndSet(false, true);
    }

    /**
     * Clears unregistered intrusive holders of a registry right before it is frozen.
     */
    public void onBeforeRegistryFreeze(Object registryObj) {
        // A null registry is ignored without setting the healed flag.
        if (registryObj == null) return;
        try {
            // The flag is set before any reflection, so it flips even if the field lookups below
            // fail.
            healBrokenModRegistrations();

            // Field name under Mojang, SRG and intermediary mappings; the first one that exists is used
            String[] possibleFieldNames = {"unregisteredIntrusiveHolders", "f_244282_", "field_40584"};
            // Each candidate name is tried on MappedRegistry. A missing name moves on to the next,
            // while the first name that exists ends the loop whether or not its value was a
            // non-empty map.
            for (String fieldName : possibleFieldNames) {
                try {
                    Field f = MappedRegistry.class.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    // f.get throws when registryObj is not a MappedRegistry, and the outer catch
                    // then skips the rest, including the frozen mark below.
                    Object val = f.get(registryObj);
                    if (val instanceof Map<?, ?> map) {
                        if (!map.isEmpty()) {
                            int size = map.size();
                            // Empties the registry's own map object, so the freeze sees no pending
                            // holders; the size is read first only for the log.
                            map.clear();
                            preventedCrashesCount.incrementAndGet();
                            LOGGER.warn("[ZalbeBex-Hotfix] Prevented startup crash: cleared {} unregistered intrusive holders in {} before freeze!", size, registryObj);
                        }
                    }
                } catch (NoSuchFieldException ignored) {
                    continue;
                }
                break;
            }
            // An identity check against BuiltInRegistries.f_256975_, so only freezing that
            // registry signals NexusPlatform.
            if (registryObj == BuiltInRegistries.f_256975_) {
                NexusPlatform.markRegistriesFrozen();
            }
        } catch (Throwable t) {
            // safe bypass
        }
    }

    /**
     * A stat is safe when its type's namespace is one the guest has and its value passes the
     * matching engine check. A null stat or type is unsafe, a null value is safe, and an exception
     * during the value checks falls back to safe.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean isStatVanillaSafe(Stat<?> stat, String guestName, ServerModOffloadEngine engine) {
        if (stat == null || stat.m_12859_() == null) {
            return false;
        }
        
        // The stat type's id is resolved through f_256899_; if that fails, the namespace check is
        // skipped.
        ResourceLocation statId = BuiltInRegistries.f_256899_.m_7981_(stat.m_12859_());
        if (statId != null && !engine.doesGuestHaveMod(guestName, statId.m_135827_())) {
            return false;
        }
        
        try {
            Object value = stat.m_12867_();
            if (value == null) {
                return true;
            }
            if (value instanceof Block b) {
                return engine.isBlockSafeForGuest(b, guestName);
            } else if (value instanceof Item i) {
                return engine.isItemSafeForGuest(i, guestName);
            } else if (value instanceof EntityType<?> et) {
                return engine.isEntityTypeSafeForGuest(et, guestName);
            } else {
                // Other values are looked up in the registry taken from the stat type's m_12893_
                // through a raw cast. An id from a missing namespace is unsafe, and an id the
                // registry cannot resolve is safe.
                ResourceLocation valId = ((Registry) stat.m_12859_().m_12893_()).m_7981_(value);
                if (valId != null && !engine.doesGuestHaveMod(guestName, valId.m_135827_())) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }
        
        return true;
    }
}
