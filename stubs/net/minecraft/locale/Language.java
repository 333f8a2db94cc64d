// Stand-in for Minecraft's Language (not its code): only the members this mod calls.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded translations; empty unless the game put some in. */
public class Language {
    /**
     * Starts empty here; Minecraft's default instance loads the bundled en_us translations.
     */
    private static volatile Language instance = new Language();

    private final Map<String, String> translations = new ConcurrentHashMap<>();

    public static Language m_128107_() {
        return instance;
    }

    public boolean m_6722_(String key) {
        return translations.containsKey(key);
    }

    public String m_6834_(String key) {
        return translations.getOrDefault(key, key);
    }
}
