// Stand-in for Minecraft's SystemToast (not its code): only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's SystemToast, this one draws nothing and never times out, so a toast stays
 * listed until removed.
 */
public class SystemToast {
    private final SystemToastIds id;
    private Component title;
    private Component message;

    private SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Updates the shown toast of that id, or adds one. */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        for (SystemToast toast : toasts.toasts()) {
            if (toast.id == id) {
                toast.title = title;
                toast.message = message;
                return;
            }
        }
        toasts.toasts().add(new SystemToast(id, title, message));
    }

    public Component title() {
        return title;
    }

    public Component message() {
        return message;
    }

    public enum SystemToastIds {
        TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE, WORLD_ACCESS_FAILURE, PACK_COPY_FAILURE, PERIODIC_NOTIFICATION, UNSECURE_SERVER_WARNING
    }
}
