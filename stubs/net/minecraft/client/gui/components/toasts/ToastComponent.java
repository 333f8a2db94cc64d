// Stand-in for Minecraft's ToastComponent (not its code): only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The toasts shown in the corner, newest last. */
public class ToastComponent {
    /**
     * Unlike Minecraft's ToastComponent, there is one list with no queue.
     */
    private final List<SystemToast> toasts = new CopyOnWriteArrayList<>();

    public List<SystemToast> toasts() {
        return toasts;
    }
}
