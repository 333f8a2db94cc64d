// Stand-in for Minecraft's ServerData (not its code): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105362_;
    public String f_105363_;
    private volatile ServerPackStatus packStatus = ServerPackStatus.PROMPT;

    /**
     * The lan flag is dropped here; Minecraft keeps it.
     */
    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }

    public ServerPackStatus m_105387_() {
        return packStatus;
    }

    public void m_105379_(ServerPackStatus status) {
        this.packStatus = status;
    }

    public enum ServerPackStatus {
        ENABLED, DISABLED, PROMPT
    }
}
