/*
 * Keeps the local player's profile as one Data object plus live copy-on-write lists. load() reads
 * profile.json, repairs or defaults each field, moves the saved lists into the live lists and
 * nulls them in Data. save() rebuilds the JSON from Data and the live lists and writes it through
 * a temporary file. getInstance() loads lazily on first use. Every setter and every list change
 * saves at once; the one exception is updating a friend who is already known. Chat messages live
 * only in memory and are capped at 200. The identity helpers push the profile's name into the game
 * client and clear signed chat sessions on the server.
 */
package com.zalbebex.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zalbebex.platform.NexusPlatform;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.game.ServerboundChatSessionUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton holding the local player's custom account, friends, invites and every
 * setting of the mod, persisted to profile.json under the config directory, and the social chat,
 * kept in memory only.
 */
public final class NexusProfileManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-profile");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Built eagerly but empty; getInstance() fills it from disk the first time it is asked.
     */
    private static final NexusProfileManager INSTANCE = new NexusProfileManager();
    /**
     * The ordered choices for cycleGuestViewDistanceChunks. Stepping past the last entry wraps
     * back to the first.
     */
    private static final int[] VIEW_DISTANCE_CYCLE = {4, 6, 8, 10, 12, 16};
    /**
     * Once this cap is passed, the oldest social chat messages are dropped first.
     */
    private static final int MAX_CHAT_MESSAGES = 200;

    /**
     * The recipient is "ALL" when the message was sent with no recipient.
     */
    public record SocialChatMessage(String sender, String recipient, String message) {}

    /** Everything that is saved; Gson fills missing keys with these defaults. */
    private static final class Data {
        String username = "NexusPlayer";
        List<String> savedAccounts = new ArrayList<>();
        List<FriendEntry> friends = new ArrayList<>();
        List<InvitePacket> incomingInvites = new ArrayList<>();
        boolean serverModOffloadEnabled = true;
        boolean unlimitedPlayersEnabled = true;
        boolean bypassForgeHandshake = true;
        boolean virtualizeItemsAndEntities = true;
        boolean liveModSoundStreaming = true;
        boolean guestModdedInventoryVault = true;
        boolean entityCullingOnHostCpu = true;
        boolean streamDynamicResourcePack = true;
        /**
         * 16 is the top of VIEW_DISTANCE_CYCLE.
         */
        int guestViewDistanceChunks = 16;
        int quickInviteKeyCode = GLFW.GLFW_KEY_G;
        String uiLanguageCode = "AUTO";
        boolean rawArabicUi = false;
        boolean compactTitleDock = false;
        boolean showSelfCosmetics = true;
        boolean muteToasts = false;
        /**
         * Never null after load(). setHostedWorldPassword stores it with every '|' replaced by
         * '-'.
         */
        String hostedWorldPassword = "";
        PresenceState preferredStatus = PresenceState.ONLINE;
        int signalingPort = 44455;
        String selectedSkinId = "ARIOS_KING";
        String selectedLogoId = "DIAMOND_CROWN";
        String selectedCapeId = "NONE";
        String selectedAccessoryId = "NONE";
    }

    /**
     * load() replaces this object whole. After a load its three list fields are null, because the
     * live lists below hold those values. It is volatile, so other threads see the new object.
     */
    private volatile Data data = new Data();
    /**
     * All writers go through synchronized methods. The lists are copy-on-write, so the
     * unsynchronized getters and lookups can iterate them without the lock.
     */
    private final CopyOnWriteArrayList<FriendEntry> friends = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<InvitePacket> invites = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> savedAccounts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SocialChatMessage> chatMessages = new CopyOnWriteArrayList<>();
    /**
     * Counts messages from other senders since the last clearUnreadChatCount. It is never saved.
     */
    private final AtomicInteger unreadChatCount = new AtomicInteger();
    /**
     * Written last in load() and read without the lock in getInstance().
     */
    private volatile boolean loaded = false;

    private NexusProfileManager() {}

    public static NexusProfileManager getInstance() {
        // Two threads that both see false call load() one after the other, because load is
        // synchronized, and the second simply reads the file again.
        if (!INSTANCE.loaded) {
            INSTANCE.load();
        }
        return INSTANCE;
    }

    private Path getProfileFile() {
        return NexusPlatform.getConfigDirectory().resolve("profile.json");
    }

    public synchronized void load() {
        Data read = null;
        Path file = getProfileFile();
        // A missing file, or one that throws while being parsed, leaves read null, so a fresh Data
        // with its defaults is used.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = GSON.fromJson(reader, Data.class);
            } catch (Exception e) {
                LOGGER.warn("[ZalbeBex] Could not read profile, keeping defaults: {}", e.getMessage());
            }
        }
        Data fresh = read != null ? read : new Data();
        Data defaults = new Data();
        // The session name is only looked up when no profile could be read, and only on the client
        // side.
        if (read == null && NexusPlatform.isClientSide()) {
            // A first run takes the game session's name, where it is a valid account name, as its first saved account
            try {
                String session = ClientIdentityBridge.sessionName();
                if (isValidName(session)) {
                    fresh.username = session;
                    fresh.savedAccounts.add(session);
                }
            } catch (Throwable ignored) {}
        }
        // This runs after the session step, so a stored name such as "a", which is too short, or
        // "my name", which has a space, falls back to "NexusPlayer".
        if (!isValidName(fresh.username)) fresh.username = defaults.username;
        if (fresh.uiLanguageCode == null || fresh.uiLanguageCode.isBlank()) fresh.uiLanguageCode = defaults.uiLanguageCode;
        if (fresh.hostedWorldPassword == null) fresh.hostedWorldPassword = "";
        if (fresh.preferredStatus == null) fresh.preferredStatus = PresenceState.ONLINE;
        // A cosmetic id that is null or blank in the file goes back to its default in Data.
        if (fresh.selectedSkinId == null || fresh.selectedSkinId.isBlank()) fresh.selectedSkinId = defaults.selectedSkinId;
        if (fresh.selectedLogoId == null || fresh.selectedLogoId.isBlank()) fresh.selectedLogoId = defaults.selectedLogoId;
        if (fresh.selectedCapeId == null || fresh.selectedCapeId.isBlank()) fresh.selectedCapeId = defaults.selectedCapeId;
        if (fresh.selectedAccessoryId == null || fresh.selectedAccessoryId.isBlank()) fresh.selectedAccessoryId = defaults.selectedAccessoryId;

        // Accounts are rebuilt with invalid names dropped and only the first spelling of each name
        // kept, ignoring case. For example, [Bob, bob, x] becomes [Bob].
        savedAccounts.clear();
        if (fresh.savedAccounts != null) {
            for (String name : fresh.savedAccounts) {
                if (isValidName(name) && indexOfIgnoreCase(savedAccounts, name) < 0) savedAccounts.add(name);
            }
        }
        friends.clear();
        if (fresh.friends != null) {
            for (FriendEntry friend : fresh.friends) {
                // Null friends, blank names and names already added (ignoring case) are skipped,
                // so the first entry of each name wins.
                if (friend == null || friend.getUsername().isBlank() || findExactFriend(friend.getUsername()) != null) continue;
                // Presence is live state: a friend loaded from disk is offline until it is heard again
                friend.setStatus(PresenceState.OFFLINE);
                friend.setPingMs(-1);
                friend.setHostedTunnelPort(0);
                friends.add(friend);
            }
        }
        invites.clear();
        if (fresh.incomingInvites != null) {
            // Null invites are dropped. Two invites from the same host in the file are both kept
            // here, unlike in addOrUpdateInvite.
            fresh.incomingInvites.stream().filter(i -> i != null).forEach(invites::add);
        }
        // The lists in data are nulled so the live lists are the only copy; save() writes those
        // back under the same keys.
        fresh.savedAccounts = null;
        fresh.friends = null;
        fresh.incomingInvites = null;
        data = fresh;
        // Set after data, so a thread that sees loaded true through the volatile read also sees
        // the new data.
        loaded = true;
    }

    public synchronized void save() {
        // The settings, with the live lists in place of the ones load() read and cleared
        JsonObject json = GSON.toJsonTree(data).getAsJsonObject();
        json.add("savedAccounts", GSON.toJsonTree(savedAccounts));
        json.add("friends", GSON.toJsonTree(friends));
        json.add("incomingInvites", GSON.toJsonTree(invites));
        Path file = getProfileFile();
        // The profile is written to a sibling .tmp file and then moved over profile.json. If the
        // write fails, the old profile stays as it was.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.warn("[ZalbeBex] Could not save profile: {}", e.getMessage());
        }
    }

    // ---- Identity and accounts ----

    private static boolean isValidName(String name) {
        // A valid name has 2 to 16 letters, digits or underscores. Null is invalid.
        return name != null && name.matches("[A-Za-z0-9_]{2,16}");
    }

    /**
     * Returns the first position whose name matches ignoring case, or -1 if none does.
     */
    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    public String getUsername() {
        return data.username;
    }

    public String getDiscriminator() {
        // The remainder of hashCode by 9000 lies in -8999..8999 and its absolute value in 0..8999,
        // so the tag is always #1000 to #9999. For example, a hash of -12345 gives a remainder of
        // -3345, an absolute value of 3345, and the tag #4345.
        return "#" + (Math.abs(getUsername().hashCode() % 9000) + 1000);
    }

    public String getFullNexusId() {
        return getUsername() + getDiscriminator();
    }

    /** The UUID a server without authentication gives a player of this name. */
    public static UUID computeNexusUuid(String username) {
        // The name's case counts, so "Bob" and "bob" get different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getCustomUuid() {
        return computeNexusUuid(getUsername());
    }

    /** Saved account names, the active one first. */
    public List<String> getSavedAccounts() {
        // A snapshot: later changes to the accounts do not show in the returned list.
        return List.copyOf(savedAccounts);
    }

    /**
     * An existing name moves to the front in the spelling given. For example, [Ann, Bob] given
     * "bob" becomes [bob, Ann], and "bob" becomes the active name. An invalid name changes nothing
     * and returns false.
     */
    public synchronized boolean registerOrUpdateAccount(String username) {
        if (!isValidName(username)) return false;
        int existing = indexOfIgnoreCase(savedAccounts, username);
        if (existing >= 0) savedAccounts.remove(existing);
        savedAccounts.add(0, username);
        data.username = username;
        save();
        return true;
    }

    public synchronized void removeSavedAccount(String username) {
        // The active account can't be removed (compared ignoring case). Nothing is saved when the
        // name is not found.
        if (username == null || username.equalsIgnoreCase(getUsername())) return;
        int existing = indexOfIgnoreCase(savedAccounts, username);
        if (existing >= 0) {
            savedAccounts.remove(existing);
            save();
        }
    }

    public PresenceState getPreferredStatus() {
        return data.preferredStatus;
    }

    // ---- Friends ----

    public List<FriendEntry> getFriends() {
        return List.copyOf(friends);
    }

    /**
     * Matches the name ignoring case but does not trim. Callers trim first where needed.
     */
    private FriendEntry findExactFriend(String username) {
        for (FriendEntry friend : friends) {
            if (friend.getUsername().equalsIgnoreCase(username)) return friend;
        }
        return null;
    }

    public synchronized FriendEntry addOrUpdateFriend(String username, String nexusTag, String endpoint) {
        // Null, blank, and the player's own name (trimmed, any case) are refused with null.
        if (username == null || username.isBlank() || username.trim().equalsIgnoreCase(getUsername())) return null;
        FriendEntry friend = findExactFriend(username.trim());
        if (friend == null) {
            // A new friend is saved at once. The update path below changes the entry in place but
            // does not call save().
            friend = new FriendEntry(username.trim(), nexusTag, endpoint);
            friends.add(friend);
            save();
            return friend;
        }
        if (nexusTag != null && !nexusTag.isBlank()) friend.setNexusTag(nexusTag);
        // A raw ip:port (a PING's sender) never replaces a share code that is already known
        if (endpoint != null && !endpoint.isBlank() && !(friend.getEndpoint().startsWith("NX-") && !endpoint.trim().startsWith("NX-"))) {
            friend.setEndpoint(endpoint);
        }
        return friend;
    }

    /** Exact name, exact full id, name prefix, then any partial match. */
    public FriendEntry findBestFriendMatch(String query) {
        // A null or blank query finds nothing. Every step below uses the trimmed query.
        if (query == null || query.isBlank()) return null;
        String q = query.trim();
        FriendEntry exact = findExactFriend(q);
        if (exact != null) return exact;
        for (FriendEntry friend : friends) {
            if (friend.getFullNexusId().equalsIgnoreCase(q)) return friend;
        }
        String lower = q.toLowerCase(Locale.ROOT);
        for (FriendEntry friend : friends) {
            // Returns the first friend in list order. With friends Steve and Stella, "ste" returns
            // whichever of them comes first.
            if (friend.getUsername().toLowerCase(Locale.ROOT).startsWith(lower)) return friend;
        }
        for (FriendEntry friend : friends) {
            if (friend.matchesPartialQuery(q)) return friend;
        }
        return null;
    }

    // ---- Invites ----

    /** One invite per host, the newest first. */
    public synchronized void addOrUpdateInvite(InvitePacket invite) {
        if (invite == null) return;
        // Any older invite from the same host (ignoring case) is removed first, so the new one
        // alone goes to the front.
        invites.removeIf(i -> i.getHostUsername().equalsIgnoreCase(invite.getHostUsername()));
        invites.add(0, invite);
        save();
    }

    public List<InvitePacket> getIncomingInvites() {
        return List.copyOf(invites);
    }

    public synchronized void removeInvite(String hostUsername) {
        // Saves only when something was actually removed.
        if (hostUsername != null && invites.removeIf(i -> i.getHostUsername().equalsIgnoreCase(hostUsername))) {
            save();
        }
    }

    // ---- Social chat ----

    public synchronized void addSocialChatMessage(String sender, String recipient, String message) {
        String from = sender != null ? sender : "";
        // A null or blank recipient becomes "ALL", and a null sender or message becomes empty.
        String to = recipient == null || recipient.isBlank() ? "ALL" : recipient;
        chatMessages.add(new SocialChatMessage(from, to, message != null ? message : ""));
        while (chatMessages.size() > MAX_CHAT_MESSAGES) chatMessages.remove(0);
        // The player's own messages, matched to the active name ignoring case, never raise the
        // unread count.
        if (!from.equalsIgnoreCase(getUsername())) unreadChatCount.incrementAndGet();
    }

    public List<SocialChatMessage> getSocialChatMessages() {
        return List.copyOf(chatMessages);
    }

    public int getUnreadChatCount() {
        return unreadChatCount.get();
    }

    public void clearUnreadChatCount() {
        unreadChatCount.set(0);
    }

    // ---- Settings ----

    public boolean isServerModOffloadEnabled() { return data.serverModOffloadEnabled; }
    /**
     * Each setter writes into the current data object and saves the whole profile at once.
     */
    public void setServerModOffloadEnabled(boolean value) { data.serverModOffloadEnabled = value; save(); }
    public boolean isUnlimitedPlayersEnabled() { return data.unlimitedPlayersEnabled; }
    public void setUnlimitedPlayersEnabled(boolean value) { data.unlimitedPlayersEnabled = value; save(); }
    public boolean isBypassForgeHandshake() { return data.bypassForgeHandshake; }
    public void setBypassForgeHandshake(boolean value) { data.bypassForgeHandshake = value; save(); }
    public boolean isVirtualizeItemsAndEntities() { return data.virtualizeItemsAndEntities; }
    public void setVirtualizeItemsAndEntities(boolean value) { data.virtualizeItemsAndEntities = value; save(); }
    public boolean isLiveModSoundStreaming() { return data.liveModSoundStreaming; }
    public void setLiveModSoundStreaming(boolean value) { data.liveModSoundStreaming = value; save(); }
    public boolean isGuestModdedInventoryVault() { return data.guestModdedInventoryVault; }
    public void setGuestModdedInventoryVault(boolean value) { data.guestModdedInventoryVault = value; save(); }
    public boolean isEntityCullingOnHostCpu() { return data.entityCullingOnHostCpu; }
    public void setEntityCullingOnHostCpu(boolean value) { data.entityCullingOnHostCpu = value; save(); }
    public boolean isStreamDynamicResourcePack() { return data.streamDynamicResourcePack; }

    /** 16 or more means no cap on the guests' view distance. */
    public int getGuestViewDistanceChunks() { return data.guestViewDistanceChunks; }

    /**
     * A value not in the cycle, and the last value 16, both lead to 4. For example, 8 moves to 10,
     * 12 moves to 16, 16 moves to 4 and 7 moves to 4. The loop stops one short of the end, so 16
     * is never matched.
     */
    public void cycleGuestViewDistanceChunks() {
        int next = VIEW_DISTANCE_CYCLE[0];
        for (int i = 0; i < VIEW_DISTANCE_CYCLE.length - 1; i++) {
            if (data.guestViewDistanceChunks == VIEW_DISTANCE_CYCLE[i]) next = VIEW_DISTANCE_CYCLE[i + 1];
        }
        data.guestViewDistanceChunks = next;
        save();
    }

    public int getQuickInviteKeyCode() { return data.quickInviteKeyCode; }
    /**
     * Any code is accepted. A code of 0 or less later reads as "NONE".
     */
    public void setQuickInviteKeyCode(int keyCode) { data.quickInviteKeyCode = keyCode; save(); }

    /** A label for the GLFW key code. */
    public String getQuickInviteKeyName() {
        int code = getQuickInviteKeyCode();
        if (code <= 0) return "NONE";
        // For A to Z and 0 to 9, GLFW's key codes equal the ASCII codes of the characters, so a
        // cast gives the label; for example, GLFW_KEY_G becomes "G".
        if ((code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) || (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9)) return String.valueOf((char) code);
        // The function keys count up from F1, so GLFW_KEY_F12 gives "F12".
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) return "F" + (code - GLFW.GLFW_KEY_F1 + 1);
        // For example, keypad 3 gives "KP 3". Any other key gets "KEY" followed by its number.
        if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) return "KP " + (code - GLFW.GLFW_KEY_KP_0);
        return "KEY " + code;
    }

    public String getUiLanguageCode() { return data.uiLanguageCode; }
    public boolean isRawArabicUi() { return data.rawArabicUi; }

    /**
     * Asks NexusI18n rather than the stored code, so the answer can differ from what
     * getUiLanguageCode returns.
     */
    public boolean isArabicUi() {
        return NexusI18n.isArabicActive();
    }

    public void cycleUiLanguage() {
        List<NexusI18n.SupportedLang> langs = NexusI18n.SUPPORTED_LANGUAGES;
        int next = 0;
        for (int i = 0; i < langs.size(); i++) {
            // The stored code, matched ignoring case, moves to the next supported language,
            // wrapping round at the end. A code found nowhere in the list moves to the first
            // entry.
            if (langs.get(i).code().equalsIgnoreCase(data.uiLanguageCode)) next = (i + 1) % langs.size();
        }
        data.uiLanguageCode = langs.get(next).code();
        save();
    }

    public boolean isCompactTitleDock() { return data.compactTitleDock; }
    public void setCompactTitleDock(boolean value) { data.compactTitleDock = value; save(); }
    public boolean isShowSelfCosmetics() { return data.showSelfCosmetics; }
    public void setShowSelfCosmetics(boolean value) { data.showSelfCosmetics = value; save(); }
    public boolean isMuteToasts() { return data.muteToasts; }
    public void setMuteToasts(boolean value) { data.muteToasts = value; save(); }

    public String getHostedWorldPassword() { return data.hostedWorldPassword; }

    public void setHostedWorldPassword(String password) {
        // For example, "a|b" is stored as "a-b", and null is stored as empty.
        data.hostedWorldPassword = password == null ? "" : password.replace('|', '-');
        save();
    }

    public int getSignalingPort() { return data.signalingPort; }

    public String getSelectedSkinId() { return data.selectedSkinId; }
    public String getSelectedLogoId() { return data.selectedLogoId; }
    public String getSelectedCapeId() { return data.selectedCapeId; }
    public String getSelectedAccessoryId() { return data.selectedAccessoryId; }

    public void setSelectedSkinId(String id) {
        // A null or blank id is ignored without a save. Any other id is stored trimmed. The cape
        // and accessory setters below follow the same rule.
        if (id != null && !id.isBlank()) { data.selectedSkinId = id.trim(); save(); }
    }

    public void setSelectedCapeId(String id) {
        if (id != null && !id.isBlank()) { data.selectedCapeId = id.trim(); save(); }
    }

    public void setSelectedAccessoryId(String id) {
        if (id != null && !id.isBlank()) { data.selectedAccessoryId = id.trim(); save(); }
    }

    // ---- The game ----

    /** The game's user becomes the profile's name and offline UUID, so hosts see the custom account. */
    public void applyCustomIdentityToMinecraftClient() {
        // Does nothing in a process that is not the client.
        if (!NexusPlatform.isClientSide()) return;
        try {
            // Any failure is logged and the game's current user is left in place.
            ClientIdentityBridge.apply(getUsername(), getCustomUuid());
        } catch (Throwable t) {
            LOGGER.warn("[ZalbeBex] Could not apply the custom identity: {}", t.getMessage());
        }
    }

    /** Lets custom, unauthenticated account names join the server. */
    public void configureIntegratedServerForCustomAccounts(MinecraftServer server) {
        // A null server is ignored. The change is made only when m_129797_() is true.
        if (server != null && server.m_129797_()) {
            server.m_129985_(false);
        }
    }

    /** Clears a chat session that can't be checked against the player's offline UUID, so their chat goes unsigned. */
    public static void ensurePlayerUnsignedChatSafe(ServerPlayer player) {
        if (player == null) return;
        try {
            // Only fields declared on ServerPlayer itself are nulled, not inherited ones. If
            // setting one fails, the remaining fields are left as they were.
            for (Field field : ServerPlayer.class.getDeclaredFields()) {
                if (field.getType() == RemoteChatSession.class) {
                    field.setAccessible(true);
                    field.set(player, null);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Drops the guest's chat session update (its real account's key); every other packet passes unchanged. */
    public static Object sanitizeInboundChatPacket(Object msg) {
        // Null is the result for the dropped packet.
        return msg instanceof ServerboundChatSessionUpdatePacket ? null : msg;
    }

    private static final class ClientIdentityBridge {
        static String sessionName() {
            Minecraft mc = Minecraft.m_91087_();
            // Null when the game instance does not exist yet.
            return mc != null ? mc.m_91094_().m_92546_() : null;
        }

        static void apply(String name, UUID uuid) throws Exception {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is replaced when the current user already has this exact name, case
            // included.
            if (mc == null || name.equals(mc.m_91094_().m_92546_())) return;
            // The UUID goes in as 32 hex digits without dashes, and the type is LEGACY.
            User user = new User(name, uuid.toString().replace("-", ""), "0", Optional.empty(), Optional.empty(), User.Type.LEGACY);
            // Every field declared on Minecraft with the type User is replaced by the same new
            // user.
            for (Field field : Minecraft.class.getDeclaredFields()) {
                if (field.getType() == User.class) {
                    field.setAccessible(true);
                    field.set(mc, user);
                }
            }
        }
    }
}
