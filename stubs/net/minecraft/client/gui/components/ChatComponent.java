// Stand-in for Minecraft's ChatComponent (not its code): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    /**
     * Drops the message, where the game adds it to the chat.
     */
    public void m_93785_(Component message) {
    }
}
