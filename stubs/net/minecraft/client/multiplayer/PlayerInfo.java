// Stand-in for Minecraft's PlayerInfo (not its code): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.resources.ResourceLocation;

/** A player in the tab list, with the textures (skin, cape) the game draws for them. */
public class PlayerInfo {
    private final GameProfile profile;
    private final Map<MinecraftProfileTexture.Type, ResourceLocation> textureLocations = new EnumMap<>(MinecraftProfileTexture.Type.class);

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    public ResourceLocation m_105337_() {
        // Always null here, as nothing fills the map; Minecraft falls back to the default skin.
        return textureLocations.get(MinecraftProfileTexture.Type.SKIN);
    }
}
