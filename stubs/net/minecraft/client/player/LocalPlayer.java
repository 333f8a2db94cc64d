// Stand-in for Minecraft's LocalPlayer (not its code): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }
}
