// Stand-in for Minecraft's User (not its code): only the members this mod calls.
package net.minecraft.client;

import java.util.Optional;

public class User {
    private final String name;
    private final String uuid;
    private final String accessToken;
    private final Type type;

    /**
     * Ignores xuid and clientId, which the game's User stores.
     */
    public User(String name, String uuid, String accessToken, Optional<String> xuid, Optional<String> clientId, Type type) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.type = type;
    }

    public String m_92546_() {
        return name;
    }

    public enum Type {
        LEGACY,
        MOJANG,
        MSA
    }
}
