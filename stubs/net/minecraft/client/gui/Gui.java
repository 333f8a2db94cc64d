// Stand-in for Minecraft's Gui (not its code): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game overlay: the chat. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent m_93076_() {
        return chat;
    }

    /**
     * Drops the message, where the game shows it above the hotbar.
     */
    public void m_93063_(Component message, boolean animateColor) {
    }
}
