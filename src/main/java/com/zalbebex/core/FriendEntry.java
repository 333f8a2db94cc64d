package com.zalbebex.core;

import java.util.Locale;

/**
 * Data holder for one friend row. The string getters and getStatus substitute defaults for null or
 * blank fields, so they never return null.
 */
public class FriendEntry {
    private String username;
    private String nexusTag;
    private String endpoint;
    private String shortPin = "";
    private PresenceState status = PresenceState.OFFLINE;
    private String hostedWorldName = "";
    private int hostedTunnelPort = 0;
    private int hostedModCount = 0;
    private boolean hostOffloadEnabled = true;
    /**
     * -1 means no ping has been measured yet.
     */
    private int pingMs = -1;
    private long lastSeenEpochMs = 0L;
    private boolean invitedMe = false;
    /**
     * Defaults to true, so an entry built without further setters already counts as accepted.
     */
    private boolean mutualAccepted = true;
    private boolean pendingIncomingRequest = false;
    private boolean passwordProtected = false;
    private String worldPassword = "";
    private String skinId = "ARIOS_KING";
    private String logoId = "CREEPER_NEON";

    public FriendEntry() {
    }

    public FriendEntry(String username, String nexusTag, String endpoint) {
        this.username = username;
        this.nexusTag = nexusTag;
        this.endpoint = endpoint;
    }

    public String getUsername() {
        return username != null ? username : "Player";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNexusTag() {
        return (nexusTag == null || nexusTag.isBlank()) ? "#0000" : nexusTag;
    }

    public void setNexusTag(String nexusTag) {
        this.nexusTag = nexusTag;
    }

    /**
     * Adds '#' only when the tag lacks one. For example, "Steve" + "1234" gives "Steve#1234", and
     * "#1234" is not doubled. With nothing set it yields "Player#0000".
     */
    public String getFullNexusId() {
        String tag = getNexusTag();
        return getUsername() + (tag.startsWith("#") ? tag : "#" + tag);
    }

    public String getEndpoint() {
        return endpoint != null ? endpoint.trim() : "";
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint != null ? endpoint.trim() : "";
    }

    /**
     * Fallback pin derived from the username hash. The remainder mod 900 lies in -899..899 and its
     * absolute value in 0..899, so the pin is always NLO-100 to NLO-999. Names differing only in
     * case share a pin.
     */
    public String getShortPin() {
        if (shortPin == null || shortPin.isBlank()) {
            return "NLO-" + (Math.abs(getUsername().toLowerCase().hashCode() % 900) + 100);
        }
        return shortPin;
    }

    public void setShortPin(String shortPin) {
        this.shortPin = shortPin != null ? shortPin.trim() : "";
    }

    /**
     * A non-offline status reads as OFFLINE once last-seen is over 25 seconds old. The stored
     * status is left unchanged. A last-seen of 0 disables this expiry.
     */
    public PresenceState getStatus() {
        if (status != PresenceState.OFFLINE && lastSeenEpochMs > 0L) {
            long ageMs = System.currentTimeMillis() - lastSeenEpochMs;
            if (ageMs > 25000L) {
                return PresenceState.OFFLINE;
            }
        }
        return status != null ? status : PresenceState.OFFLINE;
    }

    public void setStatus(PresenceState status) {
        this.status = status;
    }

    public String getHostedWorldName() {
        return hostedWorldName != null ? hostedWorldName : "";
    }

    public void setHostedWorldName(String hostedWorldName) {
        this.hostedWorldName = hostedWorldName;
    }

    public int getHostedTunnelPort() {
        return hostedTunnelPort;
    }

    public void setHostedTunnelPort(int hostedTunnelPort) {
        this.hostedTunnelPort = hostedTunnelPort;
    }

    public int getHostedModCount() {
        return hostedModCount;
    }

    public void setHostedModCount(int hostedModCount) {
        this.hostedModCount = hostedModCount;
    }

    public boolean isHostOffloadEnabled() {
        return hostOffloadEnabled;
    }

    public void setHostOffloadEnabled(boolean hostOffloadEnabled) {
        this.hostOffloadEnabled = hostOffloadEnabled;
    }

    public int getPingMs() {
        return pingMs;
    }

    public void setPingMs(int pingMs) {
        this.pingMs = pingMs;
    }

    public long getLastSeenEpochMs() {
        return lastSeenEpochMs;
    }

    public void setLastSeenEpochMs(long lastSeenEpochMs) {
        this.lastSeenEpochMs = lastSeenEpochMs;
    }

    public boolean isInvitedMe() {
        return invitedMe;
    }

    public void setInvitedMe(boolean invitedMe) {
        this.invitedMe = invitedMe;
    }

    public boolean isMutualAccepted() {
        return mutualAccepted;
    }

    public void setMutualAccepted(boolean mutualAccepted) {
        this.mutualAccepted = mutualAccepted;
    }

    public boolean isPendingIncomingRequest() {
        return pendingIncomingRequest;
    }

    public void setPendingIncomingRequest(boolean pendingIncomingRequest) {
        this.pendingIncomingRequest = pendingIncomingRequest;
    }

    /**
     * A stored non-blank password alone makes this true, so clearing the flag does not unprotect
     * an entry that still has a password.
     */
    public boolean isPasswordProtected() {
        return passwordProtected || (worldPassword != null && !worldPassword.isBlank());
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public String getWorldPassword() {
        return worldPassword != null ? worldPassword : "";
    }

    /**
     * Keeps the flag in step with the password. A null, empty or whitespace-only password clears
     * it.
     */
    public void setWorldPassword(String worldPassword) {
        this.worldPassword = worldPassword != null ? worldPassword.trim() : "";
        this.passwordProtected = !this.worldPassword.isEmpty();
    }

    public String getSkinId() {
        return skinId != null && !skinId.isBlank() ? skinId : "ARIOS_KING";
    }

    /**
     * Null or blank input is ignored and the previous id stays.
     */
    public void setSkinId(String skinId) {
        if (skinId != null && !skinId.isBlank()) {
            this.skinId = skinId.trim();
        }
    }

    public String getLogoId() {
        return logoId != null && !logoId.isBlank() ? logoId : "CREEPER_NEON";
    }

    public void setLogoId(String logoId) {
        if (logoId != null && !logoId.isBlank()) {
            this.logoId = logoId.trim();
        }
    }

    /**
     * A blank query matches every entry. A leading '#' is dropped, so "#12" searches the tag
     * digits. Name, full id, world name and pin are matched case-insensitively by substring.
     */
    public boolean matchesPartialQuery(String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String searchTerm = query.trim().toLowerCase(Locale.ROOT);
        if (searchTerm.startsWith("#")) {
            searchTerm = searchTerm.substring(1);
        }
        String safeName = getUsername().toLowerCase(Locale.ROOT);
        String safeId = getFullNexusId().toLowerCase(Locale.ROOT);
        String safeWorld = getHostedWorldName().toLowerCase(Locale.ROOT);
        String safePin = getShortPin().toLowerCase(Locale.ROOT);
        return safeName.startsWith(searchTerm)
                || safeName.contains(searchTerm)
                || safeId.contains(searchTerm)
                || safeWorld.contains(searchTerm)
                || safePin.contains(searchTerm);
    }
}
