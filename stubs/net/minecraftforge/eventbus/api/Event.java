// Stand-in for Forge's Event (not its code): only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
    /**
     * Nothing here sets this, so isCanceled is always false, unlike Forge's Event, which has
     * setCanceled for cancelable events.
     */
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }
}
