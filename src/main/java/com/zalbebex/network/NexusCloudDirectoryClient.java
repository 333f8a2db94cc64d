/*
 * Keeps an in-memory directory of player entries keyed by trimmed, lowercased username and mirrors
 * it to a JSON file in the config directory. A single daemon thread runs the sync loop. Each run
 * builds the user's own entry, merges the file back in, re-applies the own entry, and rewrites the
 * file through a temp file. Every path that adds an entry first checks the name with
 * isValidRealUsername. queryRealPlayers also fills in friends and saved accounts on demand, then
 * ranks results by match kind and presence.
 */
package com.zalbebex.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.PresenceState;
import com.zalbebex.offload.NexusHotfixEngine;
import com.zalbebex.offload.ServerModOffloadEngine;
import com.zalbebex.platform.NexusPlatform;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Directory of known real players.
 * <p>
 * Collects players from the local profile, friends and saved accounts, mirrors
 * them to a local JSON file in a background loop and supports ranked name search.
 */
public final class NexusCloudDirectoryClient
{

    /**
     * Pretty printing keeps the mirror file readable by hand; saveLocalSystemMirror is its only
     * user.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    /**
     * Compared against the trimmed, lowercased name, so "Bob ", "BOB" and "bob" are all rejected.
     */
    private static final Set<String> BANNED_FAKE_NAMES = Set.of(
        "katie", "mira", "bella", "michael", "geentialuser", "essentialuser", "kai", "bob", "announcements",
        "skywars group", "nexusplayer", "player", "friend", "friend1"
    );

    /**
     * Immutable snapshot of one player; updates replace the whole record in the map. The five
     * count fields are cumulative stats, and lastSeenEpochMs drives both presence and ranking.
     */
    public record CloudPlayerEntry(
        String username,
        String nexusTag,
        String uuid,
        String skinId,
        String logoId,
        String capeId,
        String shareCode,
        String status,
        String hostedWorldName,
        int modCount,
        String loader,
        String modVersion,
        long sessionsCount,
        long worldsHostedCount,
        long invitesSentCount,
        long offloadedPacketsCount,
        long preventedCrashesCount,
        long lastSeenEpochMs
    ) {
        /**
         * Online needs a status other than OFFLINE in any case, and a last-seen time under 300000
         * ms old. For example, an ONLINE entry seen 4 minutes ago is online, and one seen 6
         * minutes ago is not. A null status counts as not OFFLINE, and a last-seen time in the
         * future gives a negative age, so it still counts as online.
         */
        public boolean isOnlineNow() {
            long now = System.currentTimeMillis();
            long ageMs = now - lastSeenEpochMs;
            return !"OFFLINE".equalsIgnoreCase(status) && ageMs < 300000L; // under 5 minutes
        }

        /**
         * Also requires status HOSTING_LAN and a non-blank world name, so a stale hosting entry
         * stops counting as hosting once its five-minute online window passes.
         */
        public boolean isHostingNow() {
            return isOnlineNow() && "HOSTING_LAN".equalsIgnoreCase(status) && hostedWorldName != null && !hostedWorldName.isBlank();
        }
    }

    /**
     * Created on class load; the executor's worker thread only starts when the first task is
     * scheduled.
     */
    private static final NexusCloudDirectoryClient INSTANCE = new NexusCloudDirectoryClient();

    /** Directory of players: Username (Lowercase) -> CloudPlayerEntry */
    private final Map<String, CloudPlayerEntry> directoryByLowerName = new ConcurrentHashMap<>();

    /**
     * One thread runs every sync, whether scheduled or triggered, so performSilentCloudSync never
     * overlaps itself. Being a daemon, it does not keep the JVM alive.
     */
    private final ScheduledExecutorService cloudExecutor =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ZalbeBex-Silent-Cloud-Directory");
            t.setDaemon(true);
            return t;
        });

    /**
     * Starts at 1 and is only read in this class, into the own entry on each sync.
     */
    private final AtomicLong sessionsCounter = new AtomicLong(1);
    /**
     * Incremented by recordWorldHostedStat and copied into the own entry by buildSelfEntry.
     */
    private final AtomicLong worldsHostedCounter = new AtomicLong(0);
    /**
     * Incremented by recordInviteSentStat and copied into the own entry by buildSelfEntry.
     */
    private final AtomicLong invitesSentCounter = new AtomicLong(0);

    /**
     * Invite ids already handed to the network manager. Ids are never removed, so each id is
     * delivered at most once per process.
     */
    private final Set<String> processedCloudInvites = ConcurrentHashMap.newKeySet();

    /**
     * Lets ensureStarted schedule the loop only once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Starts true and is not changed in this class; isCloudServerOnline returns it.
     */
    private volatile boolean cloudServerOnline = true;
    /**
     * With a 35000 ms gap and an 8 s loop, publishing happens on the first run and then every
     * fifth scheduled run (0 s, 40 s, 80 s). Extra triggered runs can shift this.
     */
    private volatile long lastCloudPublishMs = 0L;
    /**
     * Serialises reading and writing of the mirror file between loadLocalSystemMirror and
     * saveLocalSystemMirror.
     */
    private final Object mirrorIoLock = new Object();

    private NexusCloudDirectoryClient() {}

    public static NexusCloudDirectoryClient getInstance() {
        return INSTANCE;
    }

    public boolean isCloudServerOnline() {
        return cloudServerOnline;
    }

    /**
     * compareAndSet lets only the first caller schedule; later calls return at once. The first run
     * starts immediately, then runs follow every 8 s. A task that threw would cancel a fixed-rate
     * schedule, which is why performSilentCloudSync catches everything.
     */
    public void ensureStarted() {
        if (!started.compareAndSet(false, true)) return;

        // Silent sync loop every 8 seconds
        cloudExecutor.scheduleAtFixedRate(
            this::performSilentCloudSync,
            0L, 8L, TimeUnit.SECONDS
        );
    }

    /**
     * Only validates the target name and starts the sync loop; the invite itself is not sent anywhere.
     */
    public void publishGlobalInviteToCloud(String targetUsername, String worldName, String shareCode, int modCount) {
        // An invalid target returns before the loop is even started.
        if (!isValidRealUsername(targetUsername)) return;
        ensureStarted();
    }

    /**
     * Queues an extra sync so the new count reaches the own entry and the mirror file without
     * waiting up to 8 s.
     */
    public void recordWorldHostedStat() {
        worldsHostedCounter.incrementAndGet();
        triggerSilentSyncAsync();
    }

    public void recordInviteSentStat() {
        invitesSentCounter.incrementAndGet();
        triggerSilentSyncAsync();
    }

    /**
     * ensureStarted runs first so the periodic loop exists. The extra run then queues behind any
     * running sync on the same thread.
     */
    public void triggerSilentSyncAsync() {
        ensureStarted();
        cloudExecutor.submit(this::performSilentCloudSync);
    }

    /**
     * The trimmed length must be 2 to 24 inclusive. For example, "  Al " becomes "Al" and passes,
     * "a" fails on length, and "Player" fails as a reserved name. Null is rejected.
     */
    public static boolean isValidRealUsername(String username) {
        if (username == null) return false;
        String name = username.trim();
        if (name.length() < 2 || name.length() > 24) return false;
        return !BANNED_FAKE_NAMES.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Registers or updates a detected real player in the live directory.
     */
    public void registerDiscoveredRealPlayer(String username, String nexusTag, String skinId, String logoId, String capeId, String shareCode, String status, String hostedWorldName, int modCount) {
        if (!isValidRealUsername(username)) return;
        // The map key is trimmed and lowercased, while the stored username keeps its original
        // case.
        String lowerName = username.trim().toLowerCase(Locale.ROOT);
        CloudPlayerEntry existing = directoryByLowerName.get(lowerName);

        // Blank or null arguments fall back to the existing entry, then to defaults. The uuid,
        // loader and all five counters come from the existing entry when one exists, so
        // re-registering never resets stats. Status and world name do not fall back: a blank
        // status becomes ONLINE and a null world becomes empty. lastSeen is set to now, so
        // registering marks the player as just seen.
        CloudPlayerEntry entry = new CloudPlayerEntry(
            username.trim(),
            (nexusTag != null && !nexusTag.isBlank()) ? nexusTag : (existing != null ? existing.nexusTag() : "#1000"),
            existing != null ? existing.uuid() : NexusProfileManager.computeNexusUuid(username.trim()).toString(),
            (skinId != null && !skinId.isBlank()) ? skinId : (existing != null ? existing.skinId() : "ARIOS_KING"),
            (logoId != null && !logoId.isBlank()) ? logoId : (existing != null ? existing.logoId() : "DIAMOND_CROWN"),
            (capeId != null && !capeId.isBlank()) ? capeId : (existing != null ? existing.capeId() : "NONE"),
            (shareCode != null && !shareCode.isBlank()) ? shareCode : (existing != null ? existing.shareCode() : ""),
            (status != null && !status.isBlank()) ? status : "ONLINE",
            hostedWorldName != null ? hostedWorldName : "",
            modCount,
            existing != null ? existing.loader() : NexusPlatform.getLoaderName(),
            "1.0.1-hotfix",
            existing != null ? existing.sessionsCount() : 1,
            existing != null ? existing.worldsHostedCount() : 0,
            existing != null ? existing.invitesSentCount() : 0,
            existing != null ? existing.offloadedPacketsCount() : 0,
            existing != null ? existing.preventedCrashesCount() : 0,
            System.currentTimeMillis()
        );

        // Replaces any entry under the same lowercased name; with concurrent callers the last put
        // wins.
        directoryByLowerName.put(lowerName, entry);
        if (entry.shareCode() != null && !entry.shareCode().isBlank()) {
            // Only non-blank codes reach the decoder, and its return value is not used here.
            ShareCodeCodec.decode(entry.shareCode());
        }
    }

    /**
     * Returns known players other than the current user that match the query.
     * Exact matches come first, then prefix matches, then contains matches.
     */
    public List<CloudPlayerEntry> queryRealPlayers(String query) {
        // Starts the loop so later queries also see entries merged from the mirror file.
        ensureStarted();
        NexusProfileManager profiles = NexusProfileManager.getInstance();
        // A null profile name becomes "", which no valid name equals, so nothing is excluded.
        String currentUsername = profiles.getUsername() != null ? profiles.getUsername().trim() : "";

        // Populate directory with friends and saved accounts initially if real and missing
        for (FriendEntry friend : profiles.getFriends()) {
            if (friend != null && isValidRealUsername(friend.getUsername())) {
                String lower = friend.getUsername().trim().toLowerCase(Locale.ROOT);
                if (!directoryByLowerName.containsKey(lower)) {
                    // Friend fields are copied as given, without defaults. A last-seen of 0 or
                    // less becomes now, so that friend counts as online unless its status is
                    // OFFLINE.
                    directoryByLowerName.putIfAbsent(lower, new CloudPlayerEntry(
                        friend.getUsername().trim(),
                        friend.getNexusTag(),
                        NexusProfileManager.computeNexusUuid(friend.getUsername().trim()).toString(),
                        friend.getSkinId(),
                        friend.getLogoId(),
                        "NONE",
                        friend.getEndpoint(),
                        friend.getStatus().name(),
                        friend.getHostedWorldName(),
                        friend.getHostedModCount(),
                        NexusPlatform.getLoaderName(),
                        "1.0.1-hotfix",
                        1, 0, 0, 0, 0,
                        friend.getLastSeenEpochMs() > 0 ? friend.getLastSeenEpochMs() : System.currentTimeMillis()
                    ));
                }
            }
        }

        for (String saved : profiles.getSavedAccounts()) {
            // The current user's own saved account is skipped, matched case-insensitively.
            if (isValidRealUsername(saved) && !saved.trim().equalsIgnoreCase(currentUsername)) {
                String lower = saved.trim().toLowerCase(Locale.ROOT);
                // OFFLINE with a last-seen 600000 ms in the past, so these entries fail both
                // online tests and rank below any live entry. putIfAbsent keeps any richer entry
                // already present.
                directoryByLowerName.putIfAbsent(lower, new CloudPlayerEntry(
                    saved.trim(),
                    "#1000",
                    NexusProfileManager.computeNexusUuid(saved.trim()).toString(),
                    "ARIOS_KING",
                    "DIAMOND_CROWN",
                    "NONE",
                    "",
                    "OFFLINE",
                    "",
                    0,
                    NexusPlatform.getLoaderName(),
                    "1.0.1-hotfix",
                    1, 0, 0, 0, 0,
                    System.currentTimeMillis() - 600000L
                ));
            }
        }

        List<CloudPlayerEntry> candidates = new ArrayList<>();
        for (CloudPlayerEntry e : directoryByLowerName.values()) {
            // Rechecks validity and drops the current user, matched case-insensitively.
            if (e != null && isValidRealUsername(e.username()) && !e.username().equalsIgnoreCase(currentUsername)) {
                candidates.add(e);
            }
        }

        // A null query is treated the same as an empty one.
        String nq = (query != null) ? query.trim().toLowerCase(Locale.ROOT) : "";
        if (nq.isEmpty()) {
            // With no query, every candidate is returned. Hosting entries come first, then online
            // ones, then the most recently seen. Booleans sort false before true, so the reversal
            // puts true first.
            candidates.sort(
                Comparator.comparing(CloudPlayerEntry::isHostingNow).reversed()
                    .thenComparing(CloudPlayerEntry::isOnlineNow, Comparator.reverseOrder())
                    .thenComparing(CloudPlayerEntry::lastSeenEpochMs, Comparator.reverseOrder())
            );
            return candidates;
        }

        List<CloudPlayerEntry> exactMatches = new ArrayList<>();
        List<CloudPlayerEntry> prefixMatches = new ArrayList<>();
        List<CloudPlayerEntry> containsMatches = new ArrayList<>();

        // Each candidate lands in at most one bucket. The full name joins username and tag, so
        // "Alex" with "#1234" gives "alex#1234". Query "alex#1234" or "alex" is exact, "al" is a
        // prefix, and "ex#12" matches only through contains.
        for (CloudPlayerEntry e : candidates) {
            String nLower = e.username().toLowerCase(Locale.ROOT);
            String nFull = (e.username() + e.nexusTag()).toLowerCase(Locale.ROOT);

            if (nLower.equals(nq) || nFull.equals(nq)) {
                exactMatches.add(e);
            } else if (nLower.startsWith(nq)) {
                prefixMatches.add(e);
            } else if (nLower.contains(nq) || nFull.contains(nq)) {
                containsMatches.add(e);
            }
        }

        // Same order as the empty-query sort, applied within each bucket. A hosting prefix match
        // therefore still ranks below an offline exact match.
        Comparator<CloudPlayerEntry> rankComp = Comparator.comparing(CloudPlayerEntry::isHostingNow).reversed()
            .thenComparing(CloudPlayerEntry::isOnlineNow, Comparator.reverseOrder())
            .thenComparing(CloudPlayerEntry::lastSeenEpochMs, Comparator.reverseOrder());

        exactMatches.sort(rankComp);
        prefixMatches.sort(rankComp);
        containsMatches.sort(rankComp);

        List<CloudPlayerEntry> ranked = new ArrayList<>(exactMatches.size() + prefixMatches.size() + containsMatches.size());
        ranked.addAll(exactMatches);
        ranked.addAll(prefixMatches);
        ranked.addAll(containsMatches);
        return ranked;
    }

    /**
     * True only when no valid player other than the user is known after the merge. Any saved
     * account or friend makes it false.
     */
    public boolean isCurrentUserFirstPlayerEver() {
        return queryRealPlayers("").isEmpty();
    }

    /**
     * Order matters. The own entry is put before loading, so the file's older own record loses the
     * last-seen comparison. It is put again after loading in case the file held a newer timestamp.
     * The file is saved before and after polling, so polled data also persists. Swallowing every
     * Throwable keeps the fixed-rate schedule running.
     */
    private void performSilentCloudSync() {
        try {
            CloudPlayerEntry self = buildSelfEntry();
            if (self != null) {
                directoryByLowerName.put(self.username().toLowerCase(Locale.ROOT), self);
            }

            // Merges entries and invites from the file, then prunes invalid keys.
            loadLocalSystemMirror();

            if (self != null) {
                directoryByLowerName.put(self.username().toLowerCase(Locale.ROOT), self);
            }

            saveLocalSystemMirror();

            long now = System.currentTimeMillis();
            // Runs only with a valid own entry and at least 35000 ms since the last publish.
            if (self != null && (now - lastCloudPublishMs >= 35000L)) {
                lastCloudPublishMs = now;
                publishSelfToInternetCloud(self);
            }

            pollInternetCloudDirectory();

            // Second save so anything the poll stored is written too.
            saveLocalSystemMirror();

        } catch (Throwable t) {}
    }

    /**
     * Returns null when the username is invalid or any lookup throws; the sync then skips every
     * own-entry step.
     */
    private CloudPlayerEntry buildSelfEntry() {
        try {
            NexusProfileManager profiles = NexusProfileManager.getInstance();
            String username = profiles.getUsername();
            if (!isValidRealUsername(username)) return null;

            NexusNetworkManager network = NexusNetworkManager.getInstance();
            // Actively hosting overrides the user's preferred status.
            String statusName = network.isHostingGlobalLan()
                ? PresenceState.HOSTING_LAN.name()
                : profiles.getPreferredStatus().name();

            String shareCode = network.getActiveShareCode();
            // The world name is only reported while hosting; otherwise it is empty.
            String hostedWorld = network.isHostingGlobalLan() ? network.getHostedWorldName() : "";

            int modCount = NexusPlatform.getOffloadableMods().size();

            // Counters are snapshots at build time, and lastSeen is now, so the own entry always
            // looks freshly online.
            return new CloudPlayerEntry(
                username.trim(),
                profiles.getDiscriminator(),
                profiles.getCustomUuid().toString(),
                profiles.getSelectedSkinId(),
                profiles.getSelectedLogoId(),
                profiles.getSelectedCapeId(),
                shareCode != null ? shareCode : "",
                statusName,
                hostedWorld != null ? hostedWorld : "",
                modCount,
                NexusPlatform.getLoaderName(),
                NexusPlatform.MOD_HOTFIX_TAG,
                sessionsCounter.get(),
                worldsHostedCounter.get(),
                invitesSentCounter.get(),
                ServerModOffloadEngine.getInstance().getOffloadedPacketsCount(),
                NexusHotfixEngine.getInstance().getPreventedCrashesCount(),
                System.currentTimeMillis()
            );
        } catch (Throwable t) {
            return null;
        }
    }

    private void publishSelfToInternetCloud(CloudPlayerEntry entry) {
        // Intentionally a no-op.
    }

    private void pollInternetCloudDirectory() {
        // Intentionally a no-op.
    }

    /**
     * Handles two kinds of object: invite records marked by their type field, and player records
     * carrying a username.
     */
    private void parseAndStoreCloudPlayerJson(JsonObject p) {
        if (p == null) return;

        // Handle direct invite entries
        String type = getStr(p, "type", "");
        if ("GEENTIAL_GLOBAL_INVITE_V1".equals(type)) {
            long ts = getLong(p, "lastSeenEpochMs", 0);
            long now = System.currentTimeMillis();
            // A missing timestamp reads as 0, so such invites are always too old. A future
            // timestamp gives a negative age and is accepted.
            if (now - ts > 120000L) return; // Only process fresh push invites (<2 min old)

            String targetUser = getStr(p, "targetUsername", "").trim();
            String senderUser = getStr(p, "senderUsername", "").trim();
            // Without an inviteId, the id is built from sender, target and timestamp, for example
            // "Alex->Sam@5000".
            String invitePushId = getStr(p, "inviteId", senderUser + "->" + targetUser + "@" + ts);

            String localUser = NexusProfileManager.getInstance().getUsername();
            // Delivered only when addressed to the local user and not sent by them, compared
            // case-insensitively. A null local username matches nothing.
            if (!targetUser.isEmpty() && targetUser.equalsIgnoreCase(localUser) && !senderUser.isEmpty() && !senderUser.equalsIgnoreCase(localUser)) {
                // add returns false for an id already seen, which drops repeats.
                if (processedCloudInvites.add(invitePushId)) {
                    String senderTag = getStr(p, "senderTag", "#1000");
                    String worldName = getStr(p, "worldName", "geential World");
                    String shareCode = getStr(p, "shareCode", "");
                    int modCount = (int) getLong(p, "modCount", 0);

                    NexusNetworkManager.getInstance().onCloudInviteReceived(senderUser, senderTag, worldName, shareCode, modCount);
                }
            }
            // Invite records never become directory entries.
            return;
        }

        if (!p.has("username")) return;
        String username = getStr(p, "username", "").trim();
        if (!isValidRealUsername(username)) return;
        String lower = username.toLowerCase(Locale.ROOT);

        // A missing last-seen reads as now, so such a record beats any existing entry.
        long lastSeen = getLong(p, "lastSeenEpochMs", System.currentTimeMillis());
        CloudPlayerEntry existing = directoryByLowerName.get(lower);

        // Newer or equal wins. For example, an existing entry seen at 5000 is kept against a file
        // record at 4000, but replaced by one at 5000.
        if (existing == null || existing.lastSeenEpochMs() <= lastSeen) {
            // Missing fields fall back to fixed defaults, not to the existing entry's values.
            CloudPlayerEntry entry = new CloudPlayerEntry(
                username,
                getStr(p, "nexusTag", "#1000"),
                getStr(p, "uuid", NexusProfileManager.computeNexusUuid(username).toString()),
                getStr(p, "skinId", "ARIOS_KING"),
                getStr(p, "logoId", "DIAMOND_CROWN"),
                getStr(p, "capeId", "NONE"),
                getStr(p, "shareCode", ""),
                getStr(p, "status", "ONLINE"),
                getStr(p, "hostedWorldName", ""),
                (int) getLong(p, "modCount", 0),
                getStr(p, "loader", "Fabric"),
                getStr(p, "modVersion", "1.0.1-hotfix"),
                getLong(p, "sessionsCount", 1),
                getLong(p, "worldsHostedCount", 0),
                getLong(p, "invitesSentCount", 0),
                getLong(p, "offloadedPacketsCount", 0),
                getLong(p, "preventedCrashesCount", 0),
                lastSeen
            );
            directoryByLowerName.put(lower, entry);
            if (!entry.shareCode().isBlank()) {
                ShareCodeCodec.decode(entry.shareCode());
            }

            // Record the remote player's skin, logo and cape
            NexusSkinAndLogoManager.recordRemotePlayerStyle(
                entry.username(),
                entry.skinId(),
                entry.logoId(),
                entry.capeId()
            );
        }

        // Register the entry's saved accounts as offline players
        if (p.has("savedAccounts") && p.get("savedAccounts").isJsonArray()) {
            // Runs whether or not the owner record won, so saved names are still added.
            for (JsonElement el : p.getAsJsonArray("savedAccounts")) {
                if (el != null && el.isJsonPrimitive()) {
                    String savedName = el.getAsString().trim();
                    if (isValidRealUsername(savedName) && !savedName.equalsIgnoreCase(username)) {
                        String savedLower = savedName.toLowerCase(Locale.ROOT);
                        // putIfAbsent never overwrites a known player. The tag comes from the
                        // name's hash: hashCode % 9000 lies in -8999..8999, abs gives 0..8999, and
                        // adding 1000 gives 1000..9999. A remainder of -42 yields "#1042". Style
                        // and mod fields are copied from the owner record, and last-seen is 1000
                        // ms before the owner's.
                        directoryByLowerName.putIfAbsent(savedLower, new CloudPlayerEntry(
                            savedName,
                            String.format(Locale.ROOT, "#%04d", 1000 + Math.abs(savedLower.hashCode() % 9000)),
                            NexusProfileManager.computeNexusUuid(savedName).toString(),
                            getStr(p, "skinId", "ARIOS_KING"),
                            getStr(p, "logoId", "DIAMOND_CROWN"),
                            getStr(p, "capeId", "NONE"),
                            getStr(p, "shareCode", ""),
                            "OFFLINE",
                            "",
                            (int) getLong(p, "modCount", 0),
                            getStr(p, "loader", "Fabric"),
                            getStr(p, "modVersion", "1.0.1-hotfix"),
                            1, 0, 0, 0, 0,
                            lastSeen - 1000L
                        ));
                    }
                }
            }
        }
    }

    private Path getSystemMirrorFile() {
        return NexusPlatform.getConfigDirectory().resolve("cloud_players_directory.json");
    }

    private void loadLocalSystemMirror() {
        try {
            JsonArray players = null;
            // The lock covers only the file read; entries are parsed after it is released.
            synchronized (mirrorIoLock) {
                Path f = getSystemMirrorFile();
                // Returns from the whole method when there is no file, so the prune below is
                // skipped too.
                if (!Files.exists(f)) return;
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    // A root that is not an object throws, and the outer catch swallows it, so
                    // nothing is merged.
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    if (root != null && root.has("players") && root.get("players").isJsonArray()) {
                        players = root.getAsJsonArray("players");
                    }
                }
            }
            if (players != null) {
                for (JsonElement el : players) {
                    if (el != null && el.isJsonObject()) {
                        parseAndStoreCloudPlayerJson(el.getAsJsonObject());
                    }
                }
            }
            // Keys are already lowercased, so this drops keys that fail the length or
            // reserved-name check.
            directoryByLowerName.keySet().removeIf(k -> !isValidRealUsername(k));
        } catch (Throwable t) {}
    }

    private void saveLocalSystemMirror() {
        synchronized (mirrorIoLock) {
            try {
                Path f = getSystemMirrorFile();
                Files.createDirectories(f.getParent());

                JsonObject root = new JsonObject();
                root.addProperty("updatedAtEpochMs", System.currentTimeMillis());
                // Counts every map entry, while the array below holds only entries with valid
                // names.
                root.addProperty("totalRegisteredPlayers", directoryByLowerName.size());

                JsonArray arr = new JsonArray();
                for (CloudPlayerEntry e : directoryByLowerName.values()) {
                    if (e != null && isValidRealUsername(e.username())) {
                        JsonObject p = new JsonObject();
                        p.addProperty("username", e.username());
                        p.addProperty("nexusTag", e.nexusTag());
                        p.addProperty("uuid", e.uuid());
                        p.addProperty("skinId", e.skinId());
                        p.addProperty("logoId", e.logoId());
                        p.addProperty("capeId", e.capeId());
                        p.addProperty("shareCode", e.shareCode());
                        p.addProperty("status", e.status());
                        p.addProperty("hostedWorldName", e.hostedWorldName());
                        p.addProperty("modCount", e.modCount());
                        p.addProperty("loader", e.loader());
                        p.addProperty("modVersion", e.modVersion());
                        p.addProperty("sessionsCount", e.sessionsCount());
                        p.addProperty("worldsHostedCount", e.worldsHostedCount());
                        p.addProperty("invitesSentCount", e.invitesSentCount());
                        p.addProperty("offloadedPacketsCount", e.offloadedPacketsCount());
                        p.addProperty("preventedCrashesCount", e.preventedCrashesCount());
                        p.addProperty("lastSeenEpochMs", e.lastSeenEpochMs());
                        arr.add(p);
                    }
                }
                root.add("players", arr);

                // Writes to a sibling temp file and then moves it over the target, so the previous
                // file stays intact if writing fails.
                Path tmp = f.resolveSibling("cloud_players_directory.json.tmp");
                try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    GSON.toJson(root, w);
                }
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable t) {}
        }
    }

    /**
     * A missing or JSON null key gives the fallback. So does a value whose getAsString throws,
     * such as an object.
     */
    private static String getStr(JsonObject obj, String key, String fallback) {
        try {
            if (!obj.has(key) || obj.get(key).isJsonNull()) return fallback;
            return obj.get(key).getAsString();
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * A numeric string such as "12" parses to 12; an unparsable value like "abc" gives the
     * fallback.
     */
    private static long getLong(JsonObject obj, String key, long fallback) {
        try {
            if (!obj.has(key) || obj.get(key).isJsonNull()) return fallback;
            return obj.get(key).getAsLong();
        } catch (Throwable t) {
            return fallback;
        }
    }
}
