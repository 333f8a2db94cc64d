package com.zalbebex.offload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.platform.NexusPlatform;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton holding guest item snapshots keyed by lowercased player name, then slot
 * index, with each stack stored as an SNBT string and persisted to guest_vault.json.
 */
public final class GuestInventoryVault {

    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-vault");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final GuestInventoryVault INSTANCE = new GuestInventoryVault();

    // Thread-safe map: Player Name -> (Slot Index -> Serialized SNBT String)
    private final Map<String, Map<Integer, String>> vaultedSlotsByPlayer = new ConcurrentHashMap<>();

    private final AtomicInteger totalVaultedItemsCount = new AtomicInteger(0);
    private volatile boolean loaded = false;

    private GuestInventoryVault() {}

    public static GuestInventoryVault getInstance() {
        // This check is not synchronized, so two first callers may both reach loadFromDisk; that
        // method is synchronized, so the loads run one after the other.
        if (!INSTANCE.loaded) {
            INSTANCE.loadFromDisk();
        }
        return INSTANCE;
    }

    private Path getVaultFile() {
        return NexusPlatform.getConfigDirectory().resolve("guest_vault.json");
    }

    /**
     * Persistent disk deserialization: reads guest_vault.json into the concurrent map.
     */
    public synchronized void loadFromDisk() {
        // Set before reading, so a missing or unreadable file is not retried on every getInstance
        // call.
        loaded = true;
        Path file = getVaultFile();
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, Map<Integer, String>>>() {}.getType();
            Map<String, Map<Integer, String>> stored = GSON.fromJson(reader, type);
            if (stored != null) {
                // A null parse result, such as from an empty file, keeps the current contents
                // instead of clearing them.
                vaultedSlotsByPlayer.clear();
                int recordsCount = 0;
                for (Map.Entry<String, Map<Integer, String>> entry : stored.entrySet()) {
                    String playerName = entry.getKey();
                    Map<Integer, String> slotsMap = entry.getValue();
                    if (playerName != null && slotsMap != null) {
                        // Copied into a ConcurrentHashMap so later per-slot puts from
                        // recordVaultedStack can run concurrently.
                        Map<Integer, String> threadMap = new ConcurrentHashMap<>(slotsMap);
                        // Keys are lowercased with Locale.ROOT to match the lookups. Two stored
                        // names differing only in case collapse to one key, and the later entry
                        // wins.
                        vaultedSlotsByPlayer.put(playerName.toLowerCase(Locale.ROOT), threadMap);
                        recordsCount += threadMap.size();
                    }
                }
                totalVaultedItemsCount.set(recordsCount);
            }
        } catch (Throwable t) {
            // Entries added before a failure stay in the map. Errors are logged only at debug
            // level.
            LOGGER.debug("[NLO-Vault] Could not read guest_vault.json: {}", t.getMessage());
        }
    }

    /**
     * Persistent disk serialization: writes the concurrent map to guest_vault.json.
     */
    public synchronized void saveToDisk() {
        try {
            Path file = getVaultFile();
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Rewrites the whole map on every call, and any I/O error is swallowed. Snapshot and
                // restore call this; recordVaultedStack does not persist.
                GSON.toJson(vaultedSlotsByPlayer, writer);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Vaulted inventory snapshot:
     * When guestModdedInventoryVault is active, scans all inventory items, checks their
     * namespaces via the item registry, serializes those that are non-vanilla or carry an
     * original-id marker, and stores them in the map.
     */
    public void snapshotPlayerModdedInventory(ServerPlayer player) {
        if (player == null) return;
        if (!NexusProfileManager.getInstance().isGuestModdedInventoryVault()) return;

        try {
            String playerName = player.m_6302_().toLowerCase(Locale.ROOT);
            Inventory inv = player.m_150109_();
            Map<Integer, String> stashedForThisPlayer = new LinkedHashMap<>();

            // Scan all player inventory slots
            int totalSlots = inv.m_6643_();
            for (int idx = 0; idx < totalSlots; idx++) {
                ItemStack guestStack = inv.m_8020_(idx);
                if (guestStack == null || guestStack.m_41619_()) continue;

                // Perform pre-serialization restore of native descriptor to check registry namespace
                ItemStack hostStack = ServerModOffloadEngine.getInstance().restoreOriginalItemStackOnHost(guestStack);
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(hostStack.m_41720_());

                boolean shouldStash = false;
                // A null id or the "minecraft" namespace falls through to the marker check on the
                // guest stack.
                if (id != null && !"minecraft".equals(id.m_135827_())) {
                    // Belongs to a non-vanilla namespace
                    shouldStash = true;
                } else if (guestStack.m_41782_() && guestStack.m_41783_() != null && guestStack.m_41783_().m_128441_(ServerModOffloadEngine.NBT_ORIGINAL_ID)) {
                    shouldStash = true;
                }

                if (shouldStash) {
                    CompoundTag serializedCompound = new CompoundTag();
                    // Save the RESTORED Host version of the item (so it can be reconstructed later)
                    hostStack.m_41739_(serializedCompound);
                    stashedForThisPlayer.put(idx, serializedCompound.toString());
                }
            }

            // The scan replaces the whole entry, so slots from an earlier snapshot that are absent
            // now are dropped, and an empty scan removes the player's entry.
            if (stashedForThisPlayer.isEmpty()) {
                if (vaultedSlotsByPlayer.remove(playerName) == null) return;
            } else {
                vaultedSlotsByPlayer.put(playerName, new ConcurrentHashMap<>(stashedForThisPlayer));
            }
            // A full recount, because replacing a player's entry can shrink the total.
            recalcCount();
            saveToDisk();
        } catch (Throwable t) {
            LOGGER.debug("[NLO-Vault] Snapshot error: {}", t.getMessage());
        }
    }

    /**
     * Records a single serialized stack for the given player and slot.
     */
    public void recordVaultedStack(String playerName, int slot, ItemStack hostStack) {
        if (playerName == null || hostStack == null || hostStack.m_41619_()) return;
        try {
            CompoundTag tag = new CompoundTag();
            hostStack.m_41739_(tag);
            // Names are trimmed here, while snapshot and restore lowercase the player name without
            // trimming.
            String safeName = playerName.trim().toLowerCase(Locale.ROOT);
            // A later call for the same slot overwrites the earlier value.
            vaultedSlotsByPlayer.computeIfAbsent(safeName, k -> new ConcurrentHashMap<>()).put(slot, tag.toString());
            recalcCount();
        } catch (Throwable ignored) {}
    }

    /**
     * Vault restore:
     * If guest has a vaulted inventory snapshot, restores the items directly to the correct slots
     * in the guest's inventory.
     */
    public int restoreVaultedModdedInventory(ServerPlayer player) {
        if (player == null) return 0;
        if (!NexusProfileManager.getInstance().isGuestModdedInventoryVault()) return 0;

        try {
            String playerName = player.m_6302_().toLowerCase(Locale.ROOT);
            Map<Integer, String> stashedForThisPlayer = vaultedSlotsByPlayer.get(playerName);
            if (stashedForThisPlayer == null || stashedForThisPlayer.isEmpty()) return 0;

            Inventory inv = player.m_150109_();
            int restoredSlotsCount = 0;

            for (Map.Entry<Integer, String> entry : stashedForThisPlayer.entrySet()) {
                int slotIdx = entry.getKey();
                // Out-of-range slot indices are skipped, and they stay in the vault.
                if (slotIdx < 0 || slotIdx >= inv.m_6643_()) continue;

                // Only restore if guest's inventory slot is EMPTY
                ItemStack currentInSlot = inv.m_8020_(slotIdx);
                // An occupied slot is never overwritten, and its entry stays in the vault. A restored
                // entry leaves the vault, so a later call cannot restore it again.
                if (currentInSlot != null && !currentInSlot.m_41619_()) continue;

                // A parse failure jumps to the catch and returns 0, even if earlier slots were
                // already filled.
                CompoundTag tag = TagParser.m_129359_(entry.getValue());
                ItemStack deserialized = ItemStack.m_41712_(tag);
                if (!deserialized.m_41619_()) {
                    inv.m_6836_(slotIdx, deserialized);
                    stashedForThisPlayer.remove(slotIdx);
                    restoredSlotsCount++;
                }
            }

            if (restoredSlotsCount > 0) {
                recalcCount();
                saveToDisk();
                inv.m_6596_();
                player.f_36096_.m_38946_();
                LOGGER.info("[NLO-Vault] Restored {} modded items from Host Vault for guest '{}'", restoredSlotsCount, player.m_6302_());
            }
            return restoredSlotsCount;
        } catch (Throwable t) {
            LOGGER.debug("[NLO-Vault] Restore error: {}", t.getMessage());
            return 0;
        }
    }

    private void recalcCount() {
        int sum = 0;
        for (Map<Integer, String> slots : vaultedSlotsByPlayer.values()) {
            sum += slots.size();
        }
        totalVaultedItemsCount.set(sum);
    }

    public int getVaultedStacksCount() {
        return totalVaultedItemsCount.get();
    }

    /**
     * Returns the stored live map when present, not a copy; otherwise returns an immutable empty
     * map.
     */
    public Map<Integer, String> getPlayerVaultSnapshot(String playerName) {
        if (playerName == null) return Map.of();
        return vaultedSlotsByPlayer.getOrDefault(playerName.trim().toLowerCase(Locale.ROOT), Map.of());
    }
}
