// Stand-in for Minecraft's ServerAddress (not its code): only the members this mod calls.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String m_171863_, int m_171866_) {
    public static ServerAddress m_171864_(String text) {
        String value = text.trim();
        int colon = value.lastIndexOf(':');
        // An unparsable port keeps the whole text on 25565; Minecraft returns an invalid address.
        if (colon > 0 && value.indexOf(':') == colon) {
            try {
                return new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
            } catch (NumberFormatException ignored) {}
        }
        return new ServerAddress(value, 25565);
    }
}
