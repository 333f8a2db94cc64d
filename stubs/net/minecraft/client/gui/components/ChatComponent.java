// Stand-in for Minecraft's ChatComponent (not its code): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void m_93785_(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }
}
