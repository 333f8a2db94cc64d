// Stand-in for Minecraft's AbstractContainerMenu (not its code): only the members this mod calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /**
     * Empty here; Minecraft's menu sends changed slots to its listeners.
     */
    public void m_38946_() {
    }
}
