/*
 * Runs a peer-to-peer layer for presence, invites and world tunnels. It uses one UDP signaling
 * socket and TCP sockets opened for each hosted or joined world. initialize binds the UDP
 * listener, finds the public and LAN addresses in the background, and schedules three repeating
 * jobs: presence polling, advertising friends' worlds to the local LAN list, and client-side
 * server checks. Incoming datagrams are pipe-separated "NXSIG|TYPE|..." strings;
 * handleSignalingDatagram uses them to update FriendEntry records owned by NexusProfileManager. A
 * published world gets a host tunnel that checks an optional hello and password, then pipes bytes
 * to the local LAN port; guests reach it through a loopback proxy for each host, which sends that
 * hello first.
 */
package com.zalbebex.network;

import com.zalbebex.client.gui.NexusToastOverlay;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.PresenceState;
import com.zalbebex.offload.HostResourcePackStreamer;
import com.zalbebex.offload.ServerModOffloadEngine;
import com.zalbebex.platform.NexusPlatform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * =====================================================================
 * ZalbeBex Global Cloud LAN Multiplayer + Presence + Server-Side Mod Offload
 * =====================================================================
 *
 * This manager powers the P2P network stack:
 *
 * 1. STUN Public IP discovery
 * 2. UPnP router port mapping
 * 3. UDP Presence listener (44455) for PING/PONG/ANNOUNCE
 * 4. Opens the integrated server to LAN
 * 5. HostTunnelServer - Proxies guest TCP joins with identity handshake and the world password check
 * 6. Broadcasts friends' remote worlds as Multicast MOTD packets
 * 7. UDP P2P CHAT, EMOTE, INVITE and friend request receiver
 * 8. Guest loopback proxy bridging to the remote host's tunnel
 */
public final class NexusNetworkManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-net");
    /**
     * Eager singleton. The constructor is private, so all shared state below is reached only
     * through getInstance.
     */
    private static final NexusNetworkManager INSTANCE = new NexusNetworkManager();

    /**
     * Runs the three fixed-rate jobs scheduled in initialize. The threads are daemons, so they
     * never keep the JVM alive at exit. All three carry the same name.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3, r -> {
        Thread t = new Thread(r, "ZalbeBex-Net-Scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Unbounded cached pool for every blocking task: the UDP receive loop, the accept loops, both
     * copy directions of each tunnel or proxy connection, and every outgoing datagram from
     * sendUdpToHostPort. Each open connection holds at least one thread, so the thread count grows
     * with connections.
     */
    private final ExecutorService workerPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ZalbeBex-Net-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Set under the initialize lock, so a second initialize call does nothing.
     */
    private volatile boolean initialized = false;
    /**
     * Both addresses start as loopback and are replaced by the background discovery result. Share
     * codes built before then carry loopback.
     */
    private volatile String publicIp = "127.0.0.1";
    private volatile String localIp = "127.0.0.1";
    /**
     * Preferred UDP port from the profile. startSignalingListener overwrites it with the port
     * actually bound, which can be up to nine higher or an OS-chosen one.
     */
    private volatile int signalingPort = 44455;
    /**
     * Zero means no host tunnel is listening. Callers then fall back to minecraftLanPort, and
     * refreshShareCode falls back further to signalingPort.
     */
    private volatile int hostTunnelPort = 0;
    private volatile int minecraftLanPort = 0;
    private volatile boolean upnpActive = false;
    /**
     * True while this instance shares its world. It switches PING and ANNOUNCE status to
     * HOSTING_LAN and makes onVanillaLanPublished return early on a second call.
     */
    private volatile boolean hostingGlobalLan = false;
    private volatile String hostedWorldName = "";
    /**
     * Last result of refreshShareCode. It is embedded in PONG, ANNOUNCE, INVITE, FRIEND_REQ and
     * FRIEND_ACCEPT packets.
     */
    private volatile String activeShareCode = "";
    /**
     * Sent in the hello of every later guest tunnel connection. All loopback proxies share it, so
     * the last value set by connectToRemoteWorld applies to all of them.
     */
    private volatile String joinWorldPassword = "";

    // Settings that replace the LAN broadcast and the LAN-world multicast group, e.g. 127.0.0.1 for runs and tests
    private static final String BROADCAST_ADDRESS = System.getProperty("zalbebex.broadcast.address", "255.255.255.255");
    private static final String LAN_MULTICAST_ADDRESS = System.getProperty("zalbebex.lan.multicast.address", "224.0.2.60");

    /**
     * Null until the listener thread binds it. sendUdpRaw drops every packet while it is null, so
     * sends made right after initialize can be lost.
     */
    private DatagramSocket signalingSocket;
    /**
     * Set by startHostTunnelServer. tickClientIntegratedServerImpl closes it and sets it to null
     * once no integrated server remains.
     */
    private ServerSocket hostTunnelServer;
    /**
     * Maps a remote "bestAddress:tunnelPort" to the loopback proxy port serving it, so each remote
     * world gets one proxy. Entries are only ever added, never removed.
     */
    private final Map<String, Integer> localProxyPortsByHost = new ConcurrentHashMap<>();

    private NexusNetworkManager() {}

    public static NexusNetworkManager getInstance() { return INSTANCE; }

    // =====================================================================
    //  Boot & Network Discovery
    // =====================================================================

    public synchronized void initialize() {
        if (initialized) return;
        initialized = true;

        // Takes the port from the profile and a detected LAN address first, so share codes have a
        // usable local address before discovery finishes.
        NexusProfileManager p = NexusProfileManager.getInstance();
        this.signalingPort = p.getSignalingPort();
        this.localIp = StunDiscoveryClient.detectBestLocalIpv4();
        
        // The listener binds on a worker thread, so signalingPort can still change after the
        // discovery task below has read it.
        startSignalingListener();

        // Endpoint discovery, the UDP port mapping and the first share-code refresh run off the
        // caller's thread. Any failure is swallowed and leaves the loopback defaults in place.
        workerPool.submit(() -> {
            try {
                StunDiscoveryClient.DiscoveredEndpoint ep = StunDiscoveryClient.discoverEndpoint(signalingPort);
                this.publicIp = ep.publicIp();
                this.localIp = ep.localIp();
                this.upnpActive = UpnpPortMapper.tryMapPort(signalingPort, "UDP", "ZalbeBex-Presence");
                refreshShareCode();
            } catch (Throwable ignored) {}
        });

        // Presence polling runs every 5 s after a 2 s delay, LAN adverts every 2 s after 3 s, and
        // instrumentation every second after 1 s. All three share the three-thread scheduler.
        scheduler.scheduleAtFixedRate(this::pollFriendsPresence, 2, 5, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::broadcastRemoteWorldsToLocalMinecraftLan, 3, 2, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::tickServerInstrumentation, 1, 1, TimeUnit.SECONDS);
        
        NexusCloudDirectoryClient.getInstance().ensureStarted();
    }

    private void startSignalingListener() {
        workerPool.submit(() -> {
            int port = signalingPort;
            int attempts = 0;
            // Tries the configured port and the nine after it; for example, 44455 leads to
            // attempts on 44455 through 44464. The bound port is written back, so share codes
            // advertise the port that really listens.
            while (attempts < 10) {
                try {
                    signalingSocket = new DatagramSocket(port);
                    signalingPort = port;
                    LOGGER.info("[ZalbeBex] Presence & Invite UDP listener bound on port {}", signalingPort);
                    break;
                } catch (Exception ignored) {
                    port++;
                    attempts++;
                }
            }
            // If all ten attempts fail, port 0 lets the OS choose. If that also fails, the
            // listener gives up and the manager runs with no UDP at all.
            if (signalingSocket == null) {
                try {
                    signalingSocket = new DatagramSocket(0);
                    signalingPort = signalingSocket.getLocalPort();
                } catch (Exception e) {
                    LOGGER.error("[ZalbeBex] Could not bind UDP signaling socket", e);
                    return;
                }
            }

            // One 4096-byte buffer is reused for every receive, so a longer datagram arrives
            // truncated. Receive errors are swallowed, so the loop ends only when the socket
            // closes.
            byte[] buf = new byte[4096];
            while (!signalingSocket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    signalingSocket.receive(packet);
                    // Decoded as UTF-8 and handled on this same thread, so a slow handler delays
                    // reading the next datagram.
                    String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    handleSignalingDatagram(msg, packet.getAddress(), packet.getPort());
                } catch (Exception ignored) {}
            }
        });
    }

    private void handleSignalingDatagram(String msg, InetAddress fromAddress, int fromPort) {
        if (msg == null || !msg.startsWith("NXSIG|")) return;
        // The limit of -1 keeps trailing empty fields, so "NXSIG|PING|a|b|" gives five parts with
        // the last one empty. Every type needs at least four parts, and each branch checks its own
        // minimum.
        String[] parts = msg.split("\\|", -1);
        if (parts.length < 4) return;
        String type = parts[1];
        NexusProfileManager profile = NexusProfileManager.getInstance();

        // Records the pinger as a friend at the packet's source address and port, then replies
        // straight to that address. The echoed timestamp lets the pinger measure round-trip time
        // on its own clock; a four-field PING gets the current time instead.
        if ("PING".equals(type)) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;
            String timestamp = parts.length >= 5 ? parts[4] : String.valueOf(System.currentTimeMillis());
            updateFriendFromPing(senderUsername, senderTag, fromAddress.getHostAddress() + ":" + fromPort);
            
            PresenceState state = hostingGlobalLan ? PresenceState.HOSTING_LAN : profile.getPreferredStatus();
            int modCount = NexusPlatform.getOffloadableMods().size();
            // PONG fields by index: 2 name, 3 tag, 4 status, 5 world, 6 tunnel port, 7 mod count,
            // 8 offload flag, 9 echoed time, 10 share code, 11 password flag ("1" or empty), 12 to
            // 14 skin, logo and cape ids.
            String reply = String.join("|", "NXSIG", "PONG", profile.getUsername(), profile.getDiscriminator(),
                    state.name(), hostedWorldName, String.valueOf(hostTunnelPort), String.valueOf(modCount), 
                    profile.isServerModOffloadEnabled() ? "1" : "0", timestamp, activeShareCode,
                    profile.getHostedWorldPassword().isEmpty() ? "" : "1", profile.getSelectedSkinId(), profile.getSelectedLogoId(), profile.getSelectedCapeId());
            sendUdpRaw(reply, fromAddress, fromPort);
        } else if ("PONG".equals(type) && parts.length >= 10) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;
            PresenceState status;
            try { status = PresenceState.valueOf(parts[4]); } catch (Exception ignoredEx) { status = PresenceState.ONLINE; }
            String remoteWorldName = parts[5];
            int remoteTunnelPort = parseIntSafe(parts[6], 0);
            int remoteModCount = parseIntSafe(parts[7], 0);
            boolean remoteServerOffload = "1".equals(parts[8]);
            long sentAt = parseLongSafe(parts[9], System.currentTimeMillis());
            String remoteShareCode = parts.length >= 11 ? parts[10] : "";
            String remotePasswordFlag = parts.length >= 12 ? parts[11] : "";
            String remoteSkinId = parts.length >= 13 ? parts[12] : "";
            String remoteLogoId = parts.length >= 14 ? parts[13] : "";
            String remoteCapeId = parts.length >= 15 ? parts[14] : "";
            
            // The sender's style and directory record are updated even when the sender is not in
            // the friend list.
            NexusSkinAndLogoManager.recordRemotePlayerStyle(senderUsername, remoteSkinId, remoteLogoId, remoteCapeId);
            NexusCloudDirectoryClient.getInstance().registerDiscoveredRealPlayer(senderUsername, senderTag, remoteSkinId, remoteLogoId, remoteCapeId, remoteShareCode, status.name(), remoteWorldName, remoteModCount);
            
            // Round-trip time is now minus the echoed PING time, floored at 1 ms. For example, a
            // PING sent at 5000 and answered at 5040 gives 40. An unparsable time becomes now,
            // which gives 1.
            int rtt = (int) Math.max(1, System.currentTimeMillis() - sentAt);
            // Only existing friends whose name matches, ignoring case, are updated. The stored
            // endpoint changes only when the PONG carries a non-blank share code.
            for (FriendEntry f : profile.getFriends()) {
                if (f.getUsername().equalsIgnoreCase(senderUsername)) {
                    f.setNexusTag(senderTag);
                    f.setStatus(status);
                    f.setHostedWorldName(remoteWorldName);
                    f.setHostedTunnelPort(remoteTunnelPort);
                    f.setHostedModCount(remoteModCount);
                    f.setHostOffloadEnabled(remoteServerOffload);
                    f.setPasswordProtected(!remotePasswordFlag.isEmpty());
                    f.setSkinId(remoteSkinId);
                    f.setLogoId(remoteLogoId);
                    f.setPingMs(rtt);
                    f.setLastSeenEpochMs(System.currentTimeMillis());
                    if (!remoteShareCode.isBlank()) f.setEndpoint(remoteShareCode);
                }
            }
        } else if ("INVITE".equals(type) && parts.length >= 9) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            String worldName = parts[4];
            // INVITE fields: 4 world, 5 tunnel port (25565 when unparsable), 6 mod count, 7
            // offload flag, 8 share code.
            int tunnelPort = parseIntSafe(parts[5], 25565);
            int modCount = parseIntSafe(parts[6], 0);
            boolean serverOffload = "1".equals(parts[7]);
            String shareCode = parts[8];
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;

            long nowMs = System.currentTimeMillis();
            // The key is the lowercased sender, lowercased world and port, and a repeat within
            // 4500 ms is dropped. put stores the new time even for a dropped repeat, so an invite
            // resent every 4 s stays suppressed. onCloudInviteReceived shares this map using keys
            // without a port.
            String dedupeKey = senderUsername.toLowerCase() + "|" + worldName.toLowerCase() + "|" + tunnelPort;
            Long lastSeen = recentInviteDedupeMap.put(dedupeKey, nowMs);
            if (lastSeen != null && (nowMs - lastSeen) < 4500L) return;

            profile.addOrUpdateInvite(new InvitePacket(UUID.randomUUID().toString(), senderUsername, senderTag, worldName, fromAddress.getHostAddress(), tunnelPort, shareCode, modCount, serverOffload, nowMs));
            // The toast's join target is the share code when present, otherwise the source address
            // plus the advertised tunnel port.
            String endpoint = !shareCode.isBlank() ? shareCode : (fromAddress.getHostAddress() + ":" + tunnelPort);
            pushInviteToastSafe("◆ دعوة للعالم من " + senderUsername + "!", "العالم: " + worldName + " (" + modCount + " مودات متكفل بها من المضيف)", endpoint, senderUsername, worldName);
            LOGGER.info("[ZalbeBex] Received cross-network LAN invite from {}{} for world '{}'", senderUsername, senderTag, worldName);
        } else if ("FRIEND_REQ".equals(type) && parts.length >= 6) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            String senderEndpoint = parts[4];
            String senderWorld = parts[5];
            // The target name in field 6 is optional. A request naming someone else is ignored,
            // and a blank target is accepted by everyone who receives it, including listeners on
            // the LAN broadcast.
            String targetUsername = parts.length >= 7 ? parts[6] : "";
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;
            if (!targetUsername.isBlank() && !targetUsername.equalsIgnoreCase(profile.getUsername())) return;

            // A blank endpoint in the request falls back to the packet's source address and port.
            FriendEntry entry = profile.addOrUpdateFriend(senderUsername, senderTag, senderEndpoint.isBlank() ? fromAddress.getHostAddress() + ":" + fromPort : senderEndpoint);
            if (entry != null) {
                entry.setPendingIncomingRequest(true);
                entry.setInvitedMe(true);
                // Status becomes HOSTING_LAN only when the sender named a world. The save makes
                // the pending request survive a restart.
                entry.setStatus(senderWorld.isBlank() ? PresenceState.ONLINE : PresenceState.HOSTING_LAN);
                entry.setHostedWorldName(senderWorld);
                entry.setLastSeenEpochMs(System.currentTimeMillis());
                profile.save();
                pushToastSafe("📩 دعوة صداقة من " + senderUsername + "!", "اضغط [✔ Accept] في قائمة NLO ليظهر عالمك وعالمه تلقائياً بزر [JOIN] بدون كود!");
            }
        } else if ("FRIEND_ACCEPT".equals(type) && parts.length >= 6) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            String senderEndpoint = parts[4];
            String senderWorld = parts[5];
            // Field 6, the tunnel port, is optional. HOSTING_LAN needs both a positive port and a
            // non-blank world; anything else gives ONLINE.
            int senderTunnelPort = parts.length >= 7 ? parseIntSafe(parts[6], 0) : 0;
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;

            FriendEntry entry = profile.addOrUpdateFriend(senderUsername, senderTag, senderEndpoint.isBlank() ? fromAddress.getHostAddress() + ":" + fromPort : senderEndpoint);
            if (entry != null) {
                entry.setMutualAccepted(true);
                entry.setPendingIncomingRequest(false);
                entry.setStatus(senderTunnelPort > 0 && !senderWorld.isBlank() ? PresenceState.HOSTING_LAN : PresenceState.ONLINE);
                entry.setHostedWorldName(senderWorld);
                entry.setHostedTunnelPort(senderTunnelPort);
                entry.setLastSeenEpochMs(System.currentTimeMillis());
                profile.save();
                pushToastSafe("🤝 قبل " + senderUsername + " دعوتك!", "الآن أي عالم تفتحه أنت أو هو سيظهر تلقائياً مع زر [JOIN] بدون أي كود!");
            }
        } else if ("ANNOUNCE".equals(type) && parts.length >= 9) {
            String senderUsername = parts[2];
            String senderTag = parts[3];
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;
            // ANNOUNCE puts status, world, port, mod count and offload flag at 4 to 8, the same
            // positions INVITE uses for its own fields. Optional fields follow: share code,
            // password flag, skin, logo, cape, and a comma list of mod ids at 14.
            PresenceState state;
            try { state = PresenceState.valueOf(parts[4]); } catch (Exception ignoredEx) { state = PresenceState.ONLINE; }
            String world = parts[5];
            int tunnelPort = parseIntSafe(parts[6], 0);
            int modCount = parseIntSafe(parts[7], 0);
            boolean serverOffload = "1".equals(parts[8]);
            String shareCode = parts.length >= 10 ? parts[9] : "";
            String worldPasswordFlag = parts.length >= 11 ? parts[10] : "";
            String skinId = parts.length >= 12 ? parts[11] : "";
            String logoId = parts.length >= 13 ? parts[12] : "";
            String capeId = parts.length >= 14 ? parts[13] : "";
            if (parts.length >= 15 && !parts[14].isBlank()) {
                String modIdsStr = parts[14];
                Set<String> hostedMods = new HashSet<>();
                // Ids are trimmed and lowercased, and blanks are skipped. The manifest is
                // registered under the sender's name and, unless the packet came from loopback or
                // our own LAN address, also under its source address, so lookups work by either
                // key.
                for (String m : modIdsStr.split(",")) {
                    if (!m.isBlank()) hostedMods.add(m.trim().toLowerCase());
                }
                if (!hostedMods.isEmpty()) {
                    ServerModOffloadEngine.getInstance().registerGuestModManifest(senderUsername, hostedMods);
                    String sourceIp = fromAddress.getHostAddress();
                    if (!"127.0.0.1".equals(sourceIp) && !sourceIp.equals(localIp)) {
                        ServerModOffloadEngine.getInstance().registerGuestModManifest(sourceIp, hostedMods);
                    }
                }
            }

            NexusSkinAndLogoManager.recordRemotePlayerStyle(senderUsername, skinId, logoId, capeId);
            NexusCloudDirectoryClient.getInstance().registerDiscoveredRealPlayer(senderUsername, senderTag, skinId, logoId, capeId, !shareCode.isBlank() ? shareCode : (fromAddress.getHostAddress() + ":" + fromPort), state.name(), world, modCount);

            // With a share code, only decode is called on it. Without one, a peer record is built
            // from the source address, used as both public and local IP, with the tunnel port
            // defaulting to 25565 and the source port as the signaling port.
            if (!shareCode.isBlank()) {
                ShareCodeCodec.decode(shareCode);
            } else {
                ShareCodeCodec.registerDiscoveredPeer(new ShareCodeCodec.DecodedShareCode(
                        senderUsername, senderTag, fromAddress.getHostAddress(), fromAddress.getHostAddress(),
                        tunnelPort > 0 ? tunnelPort : 25565, fromPort, world, modCount, serverOffload));
            }

            // An existing friend is refreshed only when the best match has exactly this name,
            // ignoring case. An unknown sender is added only while announcing HOSTING_LAN, and one
            // fixed name is never added this way.
            FriendEntry existingFriend = profile.findBestFriendMatch(senderUsername);
            boolean shouldAdd = (existingFriend != null && existingFriend.getUsername().equalsIgnoreCase(senderUsername)) || (state == PresenceState.HOSTING_LAN && !"sklauncher".equalsIgnoreCase(senderUsername));
            if (shouldAdd) {
                FriendEntry entry = profile.addOrUpdateFriend(senderUsername, senderTag, !shareCode.isBlank() ? shareCode : (fromAddress.getHostAddress() + ":" + fromPort));
                if (entry != null) {
                    entry.setNexusTag(senderTag);
                    entry.setStatus(state);
                    entry.setHostedWorldName(world);
                    entry.setHostedTunnelPort(tunnelPort);
                    entry.setHostedModCount(modCount);
                    entry.setHostOffloadEnabled(serverOffload);
                    entry.setPasswordProtected(!worldPasswordFlag.isEmpty());
                    entry.setSkinId(skinId);
                    entry.setLogoId(logoId);
                    entry.setLastSeenEpochMs(System.currentTimeMillis());
                    if (!shareCode.isBlank()) entry.setEndpoint(shareCode);
                }
            }
        } else if ("CHAT".equals(type) && parts.length >= 5) {
            String senderUsername = parts[2];
            String targetUsername = parts[3];
            String message = parts[4];
            if (senderUsername.equalsIgnoreCase(profile.getUsername())) return;
            // Accepted when the target is blank, "ALL" or our own name. The message is stored in
            // the social chat before the toast.
            if (!targetUsername.isBlank() && !"ALL".equalsIgnoreCase(targetUsername) && !targetUsername.equalsIgnoreCase(profile.getUsername())) return;
            profile.addSocialChatMessage(senderUsername, targetUsername, message);
            pushToastSafe("💬 رسالة من " + senderUsername, message);
        } else if ("EMOTE".equals(type) && parts.length >= 4) {
            String senderUsername = parts[2];
            String emoteId = parts[3];
            // Emotes under our own name are still triggered here; only the toast is skipped for
            // them.
            NexusSkinAndLogoManager.EmotePreset emote = NexusSkinAndLogoManager.EmotePreset.fromId(emoteId);
            NexusSkinAndLogoManager.triggerEmote(senderUsername, emote);
            if (!senderUsername.equalsIgnoreCase(profile.getUsername())) {
                pushToastSafe("🕺 حركة من " + senderUsername, emote.getDisplayName(profile.isArabicUi()));
            }
        }
    }

    public void sendSocialChatMessage(String targetUsername, String message) {
        if (message == null || message.isBlank()) return;
        NexusProfileManager profile = NexusProfileManager.getInstance();
        // Pipes become spaces so the text stays a single field; for example, "hi|there" is sent as
        // "hi there".
        String safeMessage = message.replace('|', ' ').trim();
        String resolvedTarget = "ALL";
        FriendEntry entry = null;
        // A matched friend supplies the stored spelling of the name; an unmatched name is sent as
        // typed. A blank target or "ALL" keeps "ALL".
        if (targetUsername != null && !targetUsername.isBlank() && !"ALL".equalsIgnoreCase(targetUsername.trim())) {
            entry = profile.findBestFriendMatch(targetUsername.trim());
            resolvedTarget = entry != null ? entry.getUsername() : targetUsername.trim();
        }
        profile.addSocialChatMessage(profile.getUsername(), resolvedTarget, safeMessage);
        String packet = String.join("|", "NXSIG", "CHAT", profile.getUsername(), resolvedTarget, safeMessage);
        // With a matched friend, only that friend gets direct sends. The LAN and loopback copies
        // still reach every listener, and their CHAT filter drops messages meant for someone else.
        broadcastDatagramToFriendsAndLan(packet, entry);
    }

    public void broadcastEmote(NexusSkinAndLogoManager.EmotePreset preset) {
        if (preset == null) return;
        NexusProfileManager profile = NexusProfileManager.getInstance();
        NexusSkinAndLogoManager.triggerEmote(profile.getUsername(), preset);
        String packet = String.join("|", "NXSIG", "EMOTE", profile.getUsername(), preset.getId());
        broadcastDatagramToFriendsAndLan(packet, null);
    }

    private void broadcastDatagramToFriendsAndLan(String packet, FriendEntry targetFriend) {
        NexusProfileManager profile = NexusProfileManager.getInstance();
        // Sends to the broadcast address on ports 44455 to 44457, and to loopback on those ports
        // except our own, so other instances on this machine also hear it.
        for (int p = 44455; p <= 44457; p++) {
            sendUdpToHostPort(packet, BROADCAST_ADDRESS, p);
            if (p != signalingPort) sendUdpToHostPort(packet, "127.0.0.1", p);
        }
        List<FriendEntry> friends = targetFriend != null ? List.of(targetFriend) : profile.getFriends();
        for (FriendEntry friend : friends) {
            // A friend with no endpoint is decoded by username instead. When the decoded local IP
            // differs from the public one, a second copy goes to the local IP.
            String endpoint = friend.getEndpoint().isBlank() ? friend.getUsername() : friend.getEndpoint();
            ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(endpoint);
            if (code != null) {
                sendUdpToHostPort(packet, code.bestAddress(), code.signalingPort());
                if (code.localIp() != null && !code.localIp().equals(code.publicIp())) {
                    sendUdpToHostPort(packet, code.localIp(), code.signalingPort());
                }
            }
        }
    }

    /**
     * Adds or refreshes the pinger. Only OFFLINE is raised to ONLINE; other statuses are kept. The
     * explicit endpoint write fills only a blank endpoint.
     */
    private void updateFriendFromPing(String senderUsername, String senderTag, String endpoint) {
        NexusProfileManager profile = NexusProfileManager.getInstance();
        if (senderUsername == null || senderUsername.isBlank() || senderUsername.equalsIgnoreCase(profile.getUsername())) return;
        FriendEntry entry = profile.addOrUpdateFriend(senderUsername, senderTag, endpoint);
        if (entry != null) {
            entry.setNexusTag(senderTag);
            if (entry.getStatus() == PresenceState.OFFLINE) entry.setStatus(PresenceState.ONLINE);
            entry.setLastSeenEpochMs(System.currentTimeMillis());
            if (entry.getEndpoint().isBlank()) entry.setEndpoint(endpoint);
        }
    }

    /**
     * Does nothing until a username exists. Every error is swallowed, because an exception
     * escaping a scheduleAtFixedRate task would stop all later runs.
     */
    private void pollFriendsPresence() {
        try {
            NexusProfileManager profile = NexusProfileManager.getInstance();
            String username = profile.getUsername();
            if (username == null || username.isBlank()) return;
            refreshShareCode();
            String ping = String.join("|", "NXSIG", "PING", profile.getUsername(), profile.getDiscriminator(), String.valueOf(System.currentTimeMillis()));
            PresenceState status = hostingGlobalLan ? PresenceState.HOSTING_LAN : profile.getPreferredStatus();
            String modIdsCsv = String.join(",", NexusPlatform.getInstalledModAndNamespaceIds());
            // ANNOUNCE advertises the tunnel port, or the LAN port when no tunnel runs. Its last
            // field lists every installed mod and namespace id, which receivers register as this
            // player's manifest.
            String announce = String.join("|", "NXSIG", "ANNOUNCE", profile.getUsername(), profile.getDiscriminator(), status.name(), hostedWorldName, String.valueOf(hostTunnelPort > 0 ? hostTunnelPort : minecraftLanPort), String.valueOf(NexusPlatform.getOffloadableMods().size()), profile.isServerModOffloadEnabled() ? "1" : "0", activeShareCode, profile.getHostedWorldPassword().isEmpty() ? "" : "1", profile.getSelectedSkinId(), profile.getSelectedLogoId(), profile.getSelectedCapeId(), modIdsCsv);
            
            // The LAN broadcast carries only the ANNOUNCE; PINGs go only to friends directly.
            for (int p = 44455; p <= 44457; p++) {
                sendUdpToHostPort(announce, BROADCAST_ADDRESS, p);
                if (p != signalingPort) {
                    sendUdpToHostPort(announce, "127.0.0.1", p);
                }
            }

            for (FriendEntry f : profile.getFriends()) {
                String endpoint = f.getEndpoint();
                // For friends with no endpoint, the username is tried as a share code. A decode
                // whose username is "Friend" is ignored, and only a successful decode fills in the
                // hosted-world fields and sends packets.
                if (endpoint.isBlank()) {
                    ShareCodeCodec.DecodedShareCode codeByUsername = ShareCodeCodec.decode(f.getUsername());
                    if (codeByUsername != null && !"Friend".equals(codeByUsername.username())) {
                        f.setHostedWorldName(codeByUsername.worldName());
                        f.setHostedTunnelPort(codeByUsername.tunnelPort());
                        f.setHostedModCount(codeByUsername.modCount());
                        f.setHostOffloadEnabled(codeByUsername.serverOffload());
                        sendUdpToHostPort(ping, codeByUsername.bestAddress(), codeByUsername.signalingPort());
                        sendUdpToHostPort(announce, codeByUsername.bestAddress(), codeByUsername.signalingPort());
                    }
                    continue;
                }
                ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(endpoint);
                if (code != null) {
                    // World details are copied from the code only for "NX-" endpoints with a
                    // positive tunnel port. Other endpoints only receive the PING and ANNOUNCE.
                    if (endpoint.startsWith("NX-") && code.tunnelPort() > 0) {
                        f.setHostedWorldName(code.worldName());
                        f.setHostedTunnelPort(code.tunnelPort());
                        f.setHostedModCount(code.modCount());
                        f.setHostOffloadEnabled(code.serverOffload());
                    }
                    sendUdpToHostPort(ping, code.bestAddress(), code.signalingPort());
                    sendUdpToHostPort(announce, code.bestAddress(), code.signalingPort());
                    if (code.localIp() != null && !code.localIp().equals(code.publicIp())) {
                        sendUdpToHostPort(ping, code.localIp(), code.signalingPort());
                        sendUdpToHostPort(announce, code.localIp(), code.signalingPort());
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null for blank input or when addOrUpdateFriend returns null. A given endpoint wins
     * over any stored or looked-up one.
     */
    public FriendEntry sendZeroCodeInviteByName(String targetUsernameInput, String optionalEndpoint) {
        if (targetUsernameInput == null || targetUsernameInput.isBlank()) return null;
        String targetName = targetUsernameInput.trim();
        NexusProfileManager profile = NexusProfileManager.getInstance();
        refreshShareCode();

        String targetTag = "#1000";
        String finalEndpoint = optionalEndpoint != null ? optionalEndpoint.trim() : "";
        String cloudSkinId = "";
        String cloudLogoId = "";

        // Resolves the target in order: an existing friend match, then the first cloud directory
        // result, then the typed name decoded as a share code. The tag defaults to "#1000" until a
        // source supplies one.
        FriendEntry existingFriend = profile.findBestFriendMatch(targetName);
        if (existingFriend != null) {
            targetName = existingFriend.getUsername();
            targetTag = existingFriend.getNexusTag();
            if (finalEndpoint.isBlank()) finalEndpoint = existingFriend.getEndpoint();
        } else {
            List<NexusCloudDirectoryClient.CloudPlayerEntry> results = NexusCloudDirectoryClient.getInstance().queryRealPlayers(targetName);
            if (!results.isEmpty()) {
                NexusCloudDirectoryClient.CloudPlayerEntry bestMatch = results.get(0);
                targetName = bestMatch.username();
                if (bestMatch.nexusTag() != null && !bestMatch.nexusTag().isBlank()) targetTag = bestMatch.nexusTag();
                if (finalEndpoint.isBlank() && bestMatch.shareCode() != null && !bestMatch.shareCode().isBlank()) finalEndpoint = bestMatch.shareCode();
                cloudSkinId = bestMatch.skinId() != null ? bestMatch.skinId() : "";
                cloudLogoId = bestMatch.logoId() != null ? bestMatch.logoId() : "";
            } else {
                ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(targetName);
                if (code != null && !"Friend".equals(code.username())) targetName = code.username();
            }
        }

        // The entry is marked mutual and saved before any packet is sent.
        FriendEntry entry = profile.addOrUpdateFriend(targetName, targetTag, finalEndpoint);
        if (entry != null) {
            if (!cloudSkinId.isBlank()) entry.setSkinId(cloudSkinId);
            if (!cloudLogoId.isBlank()) entry.setLogoId(cloudLogoId);
            entry.setMutualAccepted(true);
            profile.save();
        }

        // Carries our share code, world and the resolved target name, so only that player's
        // FRIEND_REQ branch accepts it.
        String reqPkt = String.join("|", "NXSIG", "FRIEND_REQ", profile.getUsername(), profile.getDiscriminator(), activeShareCode, hostedWorldName, targetName);
        // Sent three ways: to the stored endpoint, to the name decoded as a code, and on LAN and
        // loopback. An invite then follows through sendInviteToFriend, which may open the world
        // first.
        if (entry != null && !entry.getEndpoint().isBlank()) {
            ShareCodeCodec.DecodedShareCode codeByEndpoint = ShareCodeCodec.decode(entry.getEndpoint());
            if (codeByEndpoint != null) sendUdpToHostPort(reqPkt, codeByEndpoint.bestAddress(), codeByEndpoint.signalingPort());
        }
        ShareCodeCodec.DecodedShareCode codeByName = ShareCodeCodec.decode(targetName);
        if (codeByName != null) sendUdpToHostPort(reqPkt, codeByName.bestAddress(), codeByName.signalingPort());
        for (int p = 44455; p <= 44457; p++) {
            sendUdpToHostPort(reqPkt, BROADCAST_ADDRESS, p);
            if (p != signalingPort) sendUdpToHostPort(reqPkt, "127.0.0.1", p);
        }
        if (entry != null) sendInviteToFriend(entry);
        return entry;
    }

    public void acceptFriendInvite(FriendEntry entry) {
        if (entry == null) return;
        NexusProfileManager profile = NexusProfileManager.getInstance();
        // Local flags are cleared and saved before sending, and the share code is refreshed so the
        // packet carries the current address.
        entry.setMutualAccepted(true);
        entry.setPendingIncomingRequest(false);
        entry.setInvitedMe(false);
        profile.removeInvite(entry.getUsername());
        profile.save();
        refreshShareCode();
        // Advertises the tunnel port, or the LAN port when there is no tunnel. The sender's
        // FRIEND_ACCEPT handler treats a positive port with a world as hosting.
        String accPkt = String.join("|", "NXSIG", "FRIEND_ACCEPT", profile.getUsername(), profile.getDiscriminator(), activeShareCode, hostedWorldName, String.valueOf(hostTunnelPort > 0 ? hostTunnelPort : minecraftLanPort));
        ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(!entry.getEndpoint().isBlank() ? entry.getEndpoint() : entry.getUsername());
        if (code != null) {
            sendUdpToHostPort(accPkt, code.bestAddress(), code.signalingPort());
            if (code.localIp() != null && !code.localIp().equals(code.publicIp())) sendUdpToHostPort(accPkt, code.localIp(), code.signalingPort());
        }
        for (int p = 44455; p <= 44457; p++) {
            sendUdpToHostPort(accPkt, BROADCAST_ADDRESS, p);
            if (p != signalingPort) sendUdpToHostPort(accPkt, "127.0.0.1", p);
        }
        pushToastSafe("✅ تم قبول دعوة " + entry.getUsername() + "!", "أي عالم تفتحه أنت أو هو سيظهر الآن تلقائياً مع زر [JOIN] بدون أي كود!");
    }

    public int acceptAllPendingInvites() {
        NexusProfileManager p = NexusProfileManager.getInstance();
        int count = 0;
        // Flagged friends are accepted first, then every stored invite is turned into a friend and
        // accepted. The result counts accept calls.
        for (FriendEntry f : p.getFriends()) {
            if (f.isPendingIncomingRequest() || f.isInvitedMe()) {
                acceptFriendInvite(f);
                count++;
            }
        }
        for (InvitePacket inv : p.getIncomingInvites()) {
            FriendEntry f = p.addOrUpdateFriend(inv.getHostUsername(), inv.getHostNexusTag(), inv.getShareCode());
            if (f != null) {
                acceptFriendInvite(f);
                count++;
            }
        }
        return count;
    }

    public void forceReloadDiscovery() {
        // Refreshes now and runs one poll at once, instead of waiting for the next 5-second tick.
        refreshShareCode();
        workerPool.submit(this::pollFriendsPresence);
    }

    public String getActiveShortPin() {
        NexusProfileManager p = NexusProfileManager.getInstance();
        // Port preference is tunnel, then LAN, then signaling, the same order refreshShareCode
        // uses.
        int port = hostTunnelPort > 0 ? hostTunnelPort : (minecraftLanPort > 0 ? minecraftLanPort : signalingPort);
        return ShareCodeCodec.generateShortPin(p.getUsername(), port);
    }

    public String detectClipboardInviteCode() {
        // Returns null off the client side or on any failure reading the clipboard.
        if (!NexusPlatform.isClientSide()) return null;
        try {
            return ShareCodeCodec.extractInviteFromClipboardText(ClientNetBridge.getClipboardImpl());
        } catch (Throwable ignored) {
            return null;
        }
    }

    public synchronized boolean openGlobalCloudLan() {
        // Off the client side this returns false without touching client classes. Failures are
        // logged and reported as false.
        if (!NexusPlatform.isClientSide()) return false;
        try {
            return ClientNetBridge.openGlobalCloudLanImpl(this);
        } catch (Throwable t) {
            LOGGER.warn("[ZalbeBex] Could not open global cloud LAN: {}", t.getMessage());
            return false;
        }
    }

    public void sendModChatFeedback(String text) {
        if (!NexusPlatform.isClientSide()) return;
        try { ClientNetBridge.sendModChatFeedbackImpl(text); } catch (Throwable ignored) {}
    }

    private static void pushToastSafe(String title, String description) {
        // Client classes are reached only through ClientNetBridge, and only after isClientSide is
        // true. Any failure inside is swallowed.
        if (!NexusPlatform.isClientSide()) return;
        try { ClientNetBridge.pushToastImpl(title, description); } catch (Throwable ignored) {}
    }

    private static void pushInviteToastSafe(String title, String description, String code, String leaderName, String worldName) {
        if (!NexusPlatform.isClientSide()) return;
        try { ClientNetBridge.pushInviteToastImpl(title, description, code, leaderName, worldName); } catch (Throwable ignored) {}
    }

    // =====================================================================
    //  Vanilla LAN Hook & Server-Side Tunnel Proxy Gateway
    // =====================================================================

    public synchronized void onVanillaLanPublished(MinecraftServer server, int lanPort) {
        // Returns early when already hosting, so it runs once per hosting session. The tunnel
        // starts before hostingGlobalLan is set and before the share-code refresh, so the code
        // carries the tunnel port. The world falls back to "ZalbeBex World" when m_129910_ returns
        // null.
        if (server == null || lanPort <= 0 || hostingGlobalLan) return;
        this.minecraftLanPort = lanPort;
        this.hostedWorldName = server.m_129910_() != null ? server.m_129910_().m_5462_() : "ZalbeBex World";
        NexusProfileManager p = NexusProfileManager.getInstance();
        p.configureIntegratedServerForCustomAccounts(server);
        startHostTunnelServer();
        if (p.isStreamDynamicResourcePack()) {
            HostResourcePackStreamer.getInstance().ensureStarted();
        }
        ServerModOffloadEngine.getInstance().instrumentMinecraftServer(server);
        hostingGlobalLan = true;
        refreshShareCode();
        NexusCloudDirectoryClient.getInstance().recordWorldHostedStat();
        // Only the tunnel's TCP port is mapped here; openGlobalCloudLanImpl also maps the LAN
        // port.
        workerPool.submit(() -> UpnpPortMapper.tryMapPort(hostTunnelPort, "TCP", "ZalbeBex-Tunnel"));
    }

    synchronized void startHostTunnelServer() {
        // Returns while a tunnel socket is open, so repeated calls keep the same port. A new
        // socket binds an OS-chosen port.
        if (hostTunnelServer != null && !hostTunnelServer.isClosed()) return;
        try {
            hostTunnelServer = new ServerSocket(0);
            hostTunnelPort = hostTunnelServer.getLocalPort();
            workerPool.submit(() -> {
                // The loop re-reads the field each pass, so closing it or setting it to null ends
                // the loop after the next failing accept. Each guest is handled on its own worker.
                while (hostTunnelServer != null && !hostTunnelServer.isClosed()) {
                    try {
                        Socket guestSocket = hostTunnelServer.accept();
                        guestSocket.setTcpNoDelay(true);
                        workerPool.submit(() -> handleIncomingTunnelGuest(guestSocket));
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception e) {
            LOGGER.error("[ZalbeBex] Could not start HostTunnelServer", e);
        }
    }

    private void handleIncomingTunnelGuest(Socket guestSocket) {
        try {
            // The 8-second timeout bounds only the handshake reads; it is cleared before piping
            // starts.
            guestSocket.setSoTimeout(8000);
            BufferedInputStream inBuf = new BufferedInputStream(guestSocket.getInputStream());
            
            DataOutputStream out = new DataOutputStream(guestSocket.getOutputStream());
            String guestIp = guestSocket.getRemoteSocketAddress() != null ? guestSocket.getRemoteSocketAddress().toString() : "VanillaGuest";

            // Peek at the first bytes: writeUTF("NEXUS_TUNNEL_HELLO_V1") starts with length 0x0015 followed by "NEXU"
            inBuf.mark(64);
            // mark(64) lets reset rewind after the six-byte peek. The hello reader, or the LAN
            // server for a plain client, then sees the stream from its first byte.
            byte[] first6 = new byte[6];
            int read = 0;
            while (read < 6) {
                int r = inBuf.read(first6, read, 6 - read);
                if (r <= 0) break;
                read += r;
            }
            // A short read, such as a client that closed at once, counts as no handshake.
            boolean isNexusHandshake = read == 6 && first6[0] == 0x00 && first6[1] == 0x15 
                    && first6[2] == (byte)'N' && first6[3] == (byte)'E' && first6[4] == (byte)'X' && first6[5] == (byte)'U';
            inBuf.reset();

            String guestUsername = null;
            // Clients that skip the hello keep this vanilla-only manifest.
            Set<String> guestMods = Set.of("minecraft");
            String hostedPassword = NexusProfileManager.getInstance().getHostedWorldPassword();

            if (isNexusHandshake) {
                // Hello layout: writeUTF magic, name and tag, then writeInt count, that many
                // writeUTF mod ids, then writeUTF password. bridgeLocalClientToRemoteHost writes
                // it in this order.
                DataInputStream in = new DataInputStream(inBuf);
                String magic = in.readUTF();
                if ("NEXUS_TUNNEL_HELLO_V1".equals(magic)) {
                    guestUsername = in.readUTF();
                    String tag = in.readUTF();
                    int modCount = in.readInt();
                    Set<String> parsedGuestMods = new HashSet<>();
                    // The count is clamped to 0 to 2000, so -5 reads no ids and 5000 reads only
                    // 2000.
                    for (int i = 0; i < Math.min(Math.max(0, modCount), 2000); i++) {
                        parsedGuestMods.add(in.readUTF());
                    }
                    String guestPassword = in.readUTF();
                    // An empty hosted password accepts any value. Otherwise a mismatch gets the
                    // DENIED reply and the connection closes.
                    if (!hostedPassword.isEmpty() && !hostedPassword.equals(guestPassword)) {
                        out.writeUTF("NEXUS_TUNNEL_DENIED_V1");
                        out.flush();
                        guestSocket.close();
                        return;
                    }
                    guestMods = parsedGuestMods;
                    ServerModOffloadEngine.getInstance().registerGuestModManifest(guestUsername, guestMods);
                    // Also registered under the remote socket address string, so the offload
                    // engine can find the manifest by connection address.
                    ServerModOffloadEngine.getInstance().registerGuestModManifest(guestIp, guestMods);

                    // Reply order is magic, offloadable mod count as an int, then the offload flag
                    // as a boolean; the guest side reads them in this order.
                    out.writeUTF("NEXUS_TUNNEL_OK_V1");
                    out.writeInt(NexusPlatform.getOffloadableMods().size());
                    out.writeBoolean(NexusProfileManager.getInstance().isServerModOffloadEnabled());
                    out.flush();
                    pushToastSafe("⚡ انضم الصديق " + guestUsername + tag + " للعالم!", "تم تفعيل تحمّل المودات التلقائي عن جهاز المضيف");
                }
            } else {
                // A guest without the hello has no password to give
                if (!hostedPassword.isEmpty()) {
                    guestSocket.close();
                    return;
                }
                // Registered by remote address only, since no name was sent.
                ServerModOffloadEngine.getInstance().registerGuestModManifest(guestIp, Set.of("minecraft"));
                pushToastSafe("🌐 انضم لاعب بدون المود (Server-Side Direct Join)!", "حاسوبك يتكفل بجميع المودات تلقائياً له");
                LOGGER.info("[ZalbeBex] Direct Server-Side connection from unmodded client {} — full mod offload enabled!", guestIp);
            }

            // No read timeout during play, since game traffic can pause for long periods.
            guestSocket.setSoTimeout(0);
            // Connects to the published LAN port, or 25565 when none is known.
            int target = minecraftLanPort > 0 ? minecraftLanPort : 25565;
            Socket hostSocket = new Socket();
            hostSocket.setTcpNoDelay(true);
            hostSocket.bind(new InetSocketAddress("127.0.0.1", 0));
            if (hostSocket.getLocalSocketAddress() != null) {
                ServerModOffloadEngine.getInstance().registerGuestModManifest(hostSocket.getLocalSocketAddress().toString(), guestMods);
            }
            ServerModOffloadEngine.getInstance().registerGuestModManifest("/127.0.0.1:" + hostSocket.getLocalPort(), guestMods);
            if (guestUsername != null) ServerModOffloadEngine.getInstance().registerGuestModManifest(guestUsername, guestMods);
            try {
                // 5-second connect limit. On failure hostSocket is closed and the error reaches
                // the outer catch, which closes the guest.
                hostSocket.connect(new InetSocketAddress("127.0.0.1", target), 5000);
            } catch (Exception e) {
                hostSocket.close();
                throw e;
            }

            OutputStream hostOut = hostSocket.getOutputStream();
            InputStream hostIn = hostSocket.getInputStream();

            // Guest-to-host copying runs on a worker and reads from inBuf, so bytes already
            // buffered during the peek go first. When it ends it closes hostSocket, which also
            // ends the copy below.
            workerPool.submit(() -> {
                try {
                    byte[] b = new byte[16384];
                    int c;
                    while ((c = inBuf.read(b)) != -1) { hostOut.write(b, 0, c); hostOut.flush(); }
                } catch (Exception ignored) {} finally { try { hostSocket.close(); } catch (Exception ignored) {} }
            });

            // Host-to-guest copying runs on this thread, and both sockets close when it ends. Each
            // chunk is flushed at once to keep latency low.
            try {
                byte[] b = new byte[16384];
                int c;
                OutputStream guestOut = guestSocket.getOutputStream();
                while ((c = hostIn.read(b)) != -1) { guestOut.write(b, 0, c); guestOut.flush(); }
            } catch (Exception ignored) {} finally { try { guestSocket.close(); } catch (Exception ignored) {} try { hostSocket.close(); } catch (Exception ignored) {} }
        } catch (Exception e) {
            LOGGER.warn("[ZalbeBex] Guest tunnel handshake error: {}", e.getMessage());
            try { guestSocket.close(); } catch (Exception ignored) {}
        }
    }

    // =====================================================================
    //  Friend Invite Operations
    // =====================================================================

    public boolean sendInviteToFriend(FriendEntry friend) {
        // Opens the world first when not hosting; the result is not checked. The share code is
        // then refreshed, so the packet carries current ports. Always returns true for a non-null
        // friend.
        if (friend == null) return false;
        if (!hostingGlobalLan) openGlobalCloudLan();
        refreshShareCode();
        NexusProfileManager profile = NexusProfileManager.getInstance();
        String safeWorld = hostedWorldName.isBlank() ? "ZalbeBex World" : hostedWorldName;
        // INVITE fields: name, tag, world, tunnel port or LAN port, offloadable mod count, offload
        // flag, share code. The receiver's INVITE branch reads them at indexes 2 to 8.
        String packet = String.join("|", "NXSIG", "INVITE", profile.getUsername(), profile.getDiscriminator(), safeWorld, String.valueOf(hostTunnelPort > 0 ? hostTunnelPort : minecraftLanPort), String.valueOf(NexusPlatform.getOffloadableMods().size()), profile.isServerModOffloadEnabled() ? "1" : "0", activeShareCode);
        ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(!friend.getEndpoint().isBlank() ? friend.getEndpoint() : friend.getUsername());
        if (code != null) {
            sendUdpToHostPort(packet, code.bestAddress(), code.signalingPort());
            if (code.localIp() != null && !code.localIp().equals(code.publicIp())) sendUdpToHostPort(packet, code.localIp(), code.signalingPort());
        }
        // Repeats the direct send and adds LAN and loopback copies. Receivers drop the duplicates
        // through the 4500 ms invite dedupe.
        broadcastDatagramToFriendsAndLan(packet, friend);
        if (NexusPlatform.isClientSide()) {
            // The share code goes to the clipboard before the toast and the cloud publish.
            try { ClientNetBridge.copyClipboardImpl(activeShareCode); } catch (Throwable ignored) {}
        }
        pushToastSafe("📨 تم إرسال الدعوة إلى " + friend.getUsername(), "تم أيضاً نسخ كود الدعوة العالمي في الحافظة (Clipboard)");
        NexusCloudDirectoryClient.getInstance().recordInviteSentStat();
        NexusCloudDirectoryClient.getInstance().publishGlobalInviteToCloud(friend.getUsername(), safeWorld, activeShareCode, NexusPlatform.getOffloadableMods().size());
        return true;
    }

    public void onCloudInviteReceived(String hostUsername, String hostTag, String worldName, String shareCode, int modCount) {
        NexusProfileManager profile = NexusProfileManager.getInstance();
        // Ignores blank senders and our own name. The dedupe key has no port, so a cloud invite
        // and a UDP invite for the same world are tracked separately.
        if (hostUsername == null || hostUsername.isBlank() || hostUsername.equalsIgnoreCase(profile.getUsername())) return;
        long nowMs = System.currentTimeMillis();
        String dedupeKey = hostUsername.toLowerCase() + "|" + worldName.toLowerCase();
        Long lastSeen = recentInviteDedupeMap.put(dedupeKey, nowMs);
        if (lastSeen != null && (nowMs - lastSeen) < 4500L) return;
        if (shareCode != null && !shareCode.isBlank()) ShareCodeCodec.decode(shareCode);
        // The cloud message carries no address, port or offload flag, so fixed loopback, 25565 and
        // true are stored. The share code is what a join actually uses.
        profile.addOrUpdateInvite(new InvitePacket(UUID.randomUUID().toString(), hostUsername, hostTag != null ? hostTag : "#1000", worldName, "127.0.0.1", 25565, shareCode != null ? shareCode : "", modCount, true, nowMs));
        FriendEntry entry = profile.addOrUpdateFriend(hostUsername, hostTag != null ? hostTag : "#1000", shareCode != null ? shareCode : "");
        if (entry != null) {
            entry.setInvitedMe(true);
            entry.setStatus(PresenceState.HOSTING_LAN);
            entry.setHostedWorldName(worldName);
            entry.setHostedModCount(modCount);
            profile.save();
        }
        pushInviteToastSafe("◆ دعوة للعالم من " + hostUsername + "!", "العالم: " + worldName + " (عبر سيرفر 24/7 المجاني — انقر للدخول فوراً!)", shareCode != null && !shareCode.isBlank() ? shareCode : hostUsername, hostUsername, worldName);
    }

    public void connectToRemoteWorld(String shareCode, Object returnScreen) {
        // Joins with an empty password, which the host accepts only when its world has none.
        connectToRemoteWorld(shareCode, "", returnScreen);
    }

    /** The password goes to the host in the tunnel hello, and the host checks it. */
    public void connectToRemoteWorld(String shareCode, String worldPassword, Object returnScreen) {
        // Does nothing off the client or when the code cannot be decoded. The password is stored
        // before the proxy starts and is read when Minecraft connects through it.
        if (!NexusPlatform.isClientSide()) return;
        ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(shareCode);
        if (code == null) return;
        joinWorldPassword = worldPassword;
        NexusProfileManager.getInstance().applyCustomIdentityToMinecraftClient();
        // If the proxy cannot start, the remote tunnel port is returned, and the client then dials
        // that port on loopback.
        int localProxyPort = ensureClientTunnelProxy(code);
        String address = "127.0.0.1:" + localProxyPort;
        try { ClientNetBridge.connectToLocalProxyImpl(code.worldName(), address, returnScreen); } 
        catch (Throwable t) { LOGGER.warn("[ZalbeBex] Could not initiate remote world connection: {}", t.getMessage()); }
    }

    /** True for the address of a local proxy that tunnels to a friend's world. */
    public boolean isLocalTunnelProxyAddress(String address) {
        return localProxyPortsByHost.values().stream().anyMatch(port -> ("127.0.0.1:" + port).equals(address));
    }

    public synchronized int ensureClientTunnelProxy(ShareCodeCodec.DecodedShareCode code) {
        // The key is built only from address and tunnel port. A cached proxy keeps the code from
        // its first call, and every later connection through it uses that code.
        String cacheKey = code.bestAddress() + ":" + code.tunnelPort();
        Integer cached = localProxyPortsByHost.get(cacheKey);
        if (cached != null && cached > 0) return cached;
        try {
            // Backlog 50 on an OS-chosen port. The accept loop runs until this socket closes, and
            // each client is bridged on its own worker.
            ServerSocket proxy = new ServerSocket(0, 50);
            int localPort = proxy.getLocalPort();
            localProxyPortsByHost.put(cacheKey, localPort);
            workerPool.submit(() -> {
                while (!proxy.isClosed()) {
                    try {
                        Socket guest = proxy.accept();
                        guest.setTcpNoDelay(true);
                        workerPool.submit(() -> bridgeLocalClientToRemoteHost(guest, code));
                    } catch (Exception ignored) {}
                }
            });
            LOGGER.info("[ZalbeBex] Started Guest Local Loopback Proxy 127.0.0.1:{} -> {}:{}", localPort, code.bestAddress(), code.tunnelPort());
            return localPort;
        } catch (Exception e) {
            LOGGER.error("[ZalbeBex] Failed to start local tunnel proxy", e);
            return code.tunnelPort();
        }
    }

    private void bridgeLocalClientToRemoteHost(Socket minecraftClientSocket, ShareCodeCodec.DecodedShareCode code) {
        Socket hostSocket = null;
        try {
            List<String> addressCandidates = new ArrayList<>();
            // Loopback goes first when the code looks like this machine: same LAN IP, same
            // non-loopback public IP, or a loopback bestAddress. Then come bestAddress and
            // localIp, and loopback last if it is not already listed.
            boolean sameHost = (code.localIp() != null && code.localIp().equals(localIp))
                    || (code.publicIp() != null && code.publicIp().equals(publicIp) && !"127.0.0.1".equals(publicIp))
                    || "127.0.0.1".equals(code.bestAddress());
            if (sameHost) addressCandidates.add("127.0.0.1");
            if (code.bestAddress() != null && !code.bestAddress().isBlank() && !addressCandidates.contains(code.bestAddress())) addressCandidates.add(code.bestAddress());
            if (code.localIp() != null && !code.localIp().isBlank() && !addressCandidates.contains(code.localIp())) addressCandidates.add(code.localIp());
            if (!addressCandidates.contains("127.0.0.1")) addressCandidates.add("127.0.0.1");

            Exception lastError = null;
            for (String host : addressCandidates) {
                try {
                    Socket s = new Socket();
                    // Loopback gets 800 ms and other hosts 1800 ms, and the first success wins;
                    // three unreachable remote candidates take about 4.4 s in all.
                    int timeout = "127.0.0.1".equals(host) ? 800 : 1800;
                    s.connect(new InetSocketAddress(host, code.tunnelPort()), timeout);
                    hostSocket = s;
                    break;
                } catch (Exception e) { lastError = e; }
            }
            // When every candidate fails, the last connect error is rethrown, and the catch closes
            // the Minecraft client socket.
            if (hostSocket == null) throw lastError != null ? lastError : new ConnectException("Tunnel unreachable");
            hostSocket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(hostSocket.getOutputStream());
            DataInputStream in = new DataInputStream(hostSocket.getInputStream());
            NexusProfileManager profile = NexusProfileManager.getInstance();
            Set<String> guestMods = NexusPlatform.getInstalledModAndNamespaceIds();
            // Writes the layout handleIncomingTunnelGuest reads. The password is whatever
            // joinWorldPassword holds at this moment.
            out.writeUTF("NEXUS_TUNNEL_HELLO_V1");
            out.writeUTF(profile.getUsername());
            out.writeUTF(profile.getDiscriminator());
            out.writeInt(guestMods.size());
            for (String modId : guestMods) out.writeUTF(modId);
            out.writeUTF(joinWorldPassword);
            out.flush();
            // Any reply other than OK still goes on to piping. After DENIED the host closes its
            // side, so the pipes end soon.
            String handshakeMagic = in.readUTF();
            if ("NEXUS_TUNNEL_OK_V1".equals(handshakeMagic)) {
                int hostMods = in.readInt();
                boolean hostOffload = in.readBoolean();
                LOGGER.info("[ZalbeBex] Tunnel established with Host (hostMods={}, offload={})", hostMods, hostOffload);
            }
            Socket finalHost = hostSocket;
            // One pipeStream call for each direction: client-to-host on a worker, host-to-client
            // on this thread.
            workerPool.submit(() -> NexusRelayHub.pipeStream(minecraftClientSocket, finalHost));
            NexusRelayHub.pipeStream(finalHost, minecraftClientSocket);
        } catch (Exception e) {
            LOGGER.warn("[ZalbeBex] Could not bridge tunnel to {}:{} ({})", code.bestAddress(), code.tunnelPort(), e.getMessage());
            try { minecraftClientSocket.close(); } catch (Exception ignored) {}
            if (hostSocket != null) try { hostSocket.close(); } catch (Exception ignored) {}
        }
    }

    private void broadcastRemoteWorldsToLocalMinecraftLan() {
        try {
            NexusProfileManager profile = NexusProfileManager.getInstance();
            for (FriendEntry friend : profile.getFriends()) {
                // Skips our own name, friends not hosting, and friends without a positive tunnel
                // port.
                if (friend.getUsername().equalsIgnoreCase(profile.getUsername())) continue;
                if (friend.getStatus() != PresenceState.HOSTING_LAN || friend.getHostedTunnelPort() <= 0) continue;
                ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(friend.getEndpoint());
                if (code == null) continue;
                String remoteHost = code.bestAddress();
                // Skips our own world, recognised by a matching tunnel port on loopback or our LAN
                // address.
                if (hostTunnelPort > 0 && code.tunnelPort() == hostTunnelPort && ("127.0.0.1".equals(remoteHost) || remoteHost.equals(localIp))) continue;
                // Starts a proxy when one is missing, so an advertised world is already reachable
                // on loopback.
                int localProxyPort = ensureClientTunnelProxy(code);
                String motd = "§b🌐 [ZalbeBex] §f" + friend.getUsername() + " - §e" + (friend.getHostedWorldName().isBlank() ? "Cloud LAN" : friend.getHostedWorldName()) + " §a[⚡Offload]";
                // The payload has the form "[MOTD]text[/MOTD][AD]port[/AD]", where the port is the
                // loopback proxy. It is sent to the LAN multicast group on port 4445 every 2 s
                // from a fresh socket.
                byte[] payload = ("[MOTD]" + motd + "[/MOTD][AD]" + localProxyPort + "[/AD]").getBytes(StandardCharsets.UTF_8);
                try (DatagramSocket ds = new DatagramSocket()) {
                    ds.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(LAN_MULTICAST_ADDRESS), 4445));
                }
            }
        } catch (Exception ignored) {}
    }

    private void tickServerInstrumentation() {
        // Client side only; the bridge both clears stale hosting state and opens sharing for
        // worlds already published.
        if (!NexusPlatform.isClientSide()) return;
        try { ClientNetBridge.tickClientIntegratedServerImpl(this); } catch (Throwable ignored) {}
    }

    public synchronized String refreshShareCode() {
        NexusProfileManager p = NexusProfileManager.getInstance();
        // Port falls back from tunnel to LAN to signaling; with no tunnel and LAN port 25566 the
        // code carries 25566. A blank world name becomes "ZalbeBex World".
        int port = hostTunnelPort > 0 ? hostTunnelPort : (minecraftLanPort > 0 ? minecraftLanPort : signalingPort);
        String finalWorld = hostedWorldName.isBlank() ? "ZalbeBex World" : hostedWorldName;
        // Both addresses and the signaling port go into the code, so a receiver can try the public
        // or LAN address for both UDP and TCP.
        activeShareCode = ShareCodeCodec.encode(p.getUsername(), p.getDiscriminator(), publicIp, localIp, port, signalingPort, finalWorld, NexusPlatform.getOffloadableMods().size(), p.isServerModOffloadEnabled());
        return activeShareCode;
    }

    private void sendUdpToHostPort(String payload, String host, int port) {
        // A blank host or a non-positive port is dropped silently. Name lookup and sending run on
        // the worker pool, so callers never block on DNS.
        if (host == null || host.isBlank() || port <= 0) return;
        workerPool.submit(() -> {
            try { sendUdpRaw(payload, InetAddress.getByName(host), port); } catch (Exception ignored) {}
        });
    }

    private void sendUdpRaw(String payload, InetAddress address, int port) {
        try {
            // Sends from the listening socket, so replies come back to it; before it binds, or
            // after it closes, packets are dropped.
            if (signalingSocket == null || signalingSocket.isClosed()) return;
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
            signalingSocket.send(packet);
        } catch (Exception ignored) {}
    }

    static int findAvailableTcpPort(int preferred) {
        // Probes by binding and closing at once: the preferred port when free, otherwise an
        // OS-chosen one, and 25565 when both fail.
        try (ServerSocket socket = new ServerSocket(preferred)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            } catch (Exception ex) {
                return 25565;
            }
        }
    }

    private static int parseIntSafe(String raw, int fallback) {
        // Trims first; null or malformed input gives the fallback. For example, " 42 " gives 42
        // and "x" gives the fallback.
        try { return Integer.parseInt(raw.trim()); } catch (Exception e) { return fallback; }
    }

    private static long parseLongSafe(String raw, long fallback) {
        try { return Long.parseLong(raw.trim()); } catch (Exception e) { return fallback; }
    }

    public String getPublicIp() { return publicIp; }
    public String getLocalIp() { return localIp; }
    public int getSignalingPort() { return signalingPort; }
    public int getHostTunnelPort() { return hostTunnelPort; }
    public boolean isUpnpActive() { return upnpActive; }
    public boolean isHostingGlobalLan() { return hostingGlobalLan; }
    public String getHostedWorldName() { return hostedWorldName; }
    public String getActiveShareCode() {
        // Builds the code on first request when no refresh has run yet.
        if (activeShareCode == null || activeShareCode.isBlank()) refreshShareCode();
        return activeShareCode;
    }

    /**
     * Keys are lowercased names joined with "|". Entries are only ever added or overwritten, never
     * removed.
     */
    private final Map<String, Long> recentInviteDedupeMap = new ConcurrentHashMap<>();

    /**
     * Holds the code that touches Minecraft client classes. Callers enter it only after
     * isClientSide is true.
     */
    private static final class ClientNetBridge {

        static void pushToastImpl(String title, String description) {
            NexusToastOverlay.pushToast(title, description);
        }

        static void pushInviteToastImpl(String title, String description, String code, String leaderName, String worldName) {
            NexusToastOverlay.pushInviteToast(title, description, code, leaderName, worldName);
        }

        static void copyClipboardImpl(String code) {
            Minecraft mc = Minecraft.m_91087_();
            // Copies only when the client and its f_91068_ field exist; otherwise nothing happens.
            if (mc != null && mc.f_91068_ != null) {
                mc.f_91068_.m_90911_(code);
            }
        }

        static void sendModChatFeedbackImpl(String text) {
            Minecraft mc = Minecraft.m_91087_();
            // Posted through mc.execute so the chat change runs on the client thread.
            if (mc != null) mc.execute(() -> mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(text)));
        }

        static boolean openGlobalCloudLanImpl(NexusNetworkManager manager) {
            Minecraft mc = Minecraft.m_91087_();
            // Needs a running integrated server. hostingGlobalLan is set before publishing, so a
            // waiting onVanillaLanPublished call returns early, and every failure path resets it
            // to false.
            if (mc == null || mc.m_91092_() == null) return false;
            IntegratedServer integratedServer = mc.m_91092_();
            NexusProfileManager profile = NexusProfileManager.getInstance();
            profile.configureIntegratedServerForCustomAccounts(integratedServer);
            manager.hostingGlobalLan = true;
            // When m_6992_ is false, m_7386_ publishes with the server's game type, cheat flag and
            // a port probed from 25565. This needs f_91074_ and f_91073_ to be set; a false result
            // or a throw ends hosting.
            if (!integratedServer.m_6992_()) {
                if (mc.f_91074_ == null || mc.f_91073_ == null) {
                    manager.hostingGlobalLan = false;
                    return false;
                }
                int desiredPort = findAvailableTcpPort(25565);
                GameType gameType = integratedServer.m_130008_();
                boolean cheats = integratedServer.m_129910_() != null && integratedServer.m_129910_().m_5468_();
                boolean published;
                try {
                    published = integratedServer.m_7386_(gameType, cheats, desiredPort);
                } catch (Throwable publishFailed) {
                    published = false;
                }
                if (!published) {
                    manager.hostingGlobalLan = false;
                    return false;
                }
                // Prefers the port m_7010_ reports and falls back to the probed one.
                manager.minecraftLanPort = integratedServer.m_7010_() > 0 ? integratedServer.m_7010_() : desiredPort;
            } else {
                manager.minecraftLanPort = integratedServer.m_7010_();
            }
            manager.hostedWorldName = integratedServer.m_129910_().m_5462_();
            // From here the steps match onVanillaLanPublished: tunnel, resource pack streamer,
            // instrumentation, share code and stats. UPnP also maps the LAN port here.
            manager.startHostTunnelServer();
            if (profile.isStreamDynamicResourcePack()) HostResourcePackStreamer.getInstance().ensureStarted();
            ServerModOffloadEngine.getInstance().instrumentIntegratedServer(integratedServer);
            manager.refreshShareCode();
            NexusCloudDirectoryClient.getInstance().recordWorldHostedStat();
            manager.workerPool.submit(() -> {
                UpnpPortMapper.tryMapPort(manager.hostTunnelPort, "TCP", "ZalbeBex-Tunnel");
                if (manager.minecraftLanPort > 0) UpnpPortMapper.tryMapPort(manager.minecraftLanPort, "TCP", "ZalbeBex-MC-LAN");
            });
            LOGGER.info("[ZalbeBex] Global Cloud LAN active: world='{}', mcPort={}, tunnelPort={}, code={}", manager.hostedWorldName, manager.minecraftLanPort, manager.hostTunnelPort, manager.activeShareCode);
            return true;
        }

        static void connectToLocalProxyImpl(String worldName, String localAddress, Object returnScreen) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            // Runs on the client thread. When a level is loaded it is left first, with a message
            // screen shown or m_91399_ called depending on m_91090_.
            mc.execute(() -> {
                if (mc.f_91073_ != null) {
                    boolean wasHosting = mc.m_91090_();
                    mc.f_91073_.m_7462_();
                    if (wasHosting) mc.m_91320_(new GenericDirtMessageScreen(Component.m_237113_("Joining " + worldName + "...")));
                    else mc.m_91399_();
                }
                // The server entry targets the loopback proxy with server packs ENABLED. The
                // parent screen is returnScreen when it is a Screen, otherwise a new TitleScreen.
                ServerData data = new ServerData("🌐 ZalbeBex: " + worldName, localAddress, true);
                data.m_105379_(ServerData.ServerPackStatus.ENABLED);
                Screen parent = returnScreen instanceof Screen screen ? screen : new TitleScreen();
                ConnectScreen.m_278792_(parent, mc, ServerAddress.m_171864_(localAddress), data, false);
            });
        }

        static String getClipboardImpl() {
            Minecraft mc = Minecraft.m_91087_();
            // Gives an empty string when the client or clipboard object is missing.
            return mc != null && mc.f_91068_ != null ? mc.f_91068_.m_90876_() : "";
        }

        static void tickClientIntegratedServerImpl(NexusNetworkManager manager) {
            Minecraft mc = Minecraft.m_91087_();
            // With no integrated server, hosting fields are reset, the tunnel is closed and the
            // pack streamer stopped, but only when something is still set. Loopback proxies are
            // left running.
            if (mc == null || mc.m_91092_() == null) {
                if (manager.hostingGlobalLan || manager.hostTunnelServer != null) {
                    manager.hostingGlobalLan = false;
                    manager.hostedWorldName = "";
                    manager.minecraftLanPort = 0;
                    manager.hostTunnelPort = 0;
                    if (manager.hostTunnelServer != null) { try { manager.hostTunnelServer.close(); } catch (Throwable ignored) {} manager.hostTunnelServer = null; }
                    HostResourcePackStreamer.getInstance().stop();
                }
                return;
            }
            IntegratedServer integratedServer = mc.m_91092_();
            // Re-instruments every tick while an integrated server exists.
            ServerModOffloadEngine.getInstance().instrumentIntegratedServer(integratedServer);
            // A world published by other means while this manager is not hosting triggers
            // openGlobalCloudLan on the client thread. That call takes the already-published
            // branch and reads the port from m_7010_.
            if (!manager.hostingGlobalLan && mc.f_91074_ != null && mc.f_91073_ != null && integratedServer.m_6992_()) {
                mc.execute(manager::openGlobalCloudLan);
            }
        }
    }
}
