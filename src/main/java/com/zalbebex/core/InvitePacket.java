package com.zalbebex.core;

/**
 * There are no setters, so fields are fixed once constructed. String getters supply defaults when
 * fields are missing. Numeric fields read 0 when unset.
 */
public class InvitePacket {
    private String inviteId;
    private String hostUsername;
    private String hostNexusTag;
    private String worldName;
    private String hostAddress;
    private int tunnelPort;
    private String shareCode;
    private int modCount;
    private boolean serverOffloadActive;
    private long timestampMs;

    public InvitePacket() {
    }

    public InvitePacket(String inviteId, String hostUsername, String hostNexusTag, String worldName,
                        String hostAddress, int tunnelPort, String shareCode, int modCount,
                        boolean serverOffloadActive, long timestampMs) {
        this.inviteId = inviteId;
        this.hostUsername = hostUsername;
        this.hostNexusTag = hostNexusTag;
        this.worldName = worldName;
        this.hostAddress = hostAddress;
        this.tunnelPort = tunnelPort;
        this.shareCode = shareCode;
        this.modCount = modCount;
        this.serverOffloadActive = serverOffloadActive;
        this.timestampMs = timestampMs;
    }

    public String getInviteId() {
        return inviteId != null ? inviteId : "";
    }

    public String getHostUsername() {
        return hostUsername != null ? hostUsername : "Host";
    }

    public String getHostNexusTag() {
        return hostNexusTag != null ? hostNexusTag : "#0000";
    }

    /**
     * A blank world name is replaced too. The host tag, by contrast, falls back only when null.
     */
    public String getWorldName() {
        return worldName != null && !worldName.isBlank() ? worldName : "ZalbeBex World";
    }

    /**
     * A missing address falls back to the loopback address.
     */
    public String getHostAddress() {
        return hostAddress != null ? hostAddress : "127.0.0.1";
    }

    public int getTunnelPort() {
        return tunnelPort;
    }

    public String getShareCode() {
        return shareCode != null ? shareCode : "";
    }

    public int getModCount() {
        return modCount;
    }

    public boolean isServerOffloadActive() {
        return serverOffloadActive;
    }

    public long getTimestampMs() {
        return timestampMs;
    }
}
