// Stand-in for Minecraft's Minecraft (not its code): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    private User f_90998_;
    private final LanguageManager f_91050_ = new LanguageManager("en_us");

    public Minecraft(User user) {
        this.f_90998_ = user;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public User m_91094_() {
        return f_90998_;
    }

    public LanguageManager m_91102_() {
        return f_91050_;
    }
}
