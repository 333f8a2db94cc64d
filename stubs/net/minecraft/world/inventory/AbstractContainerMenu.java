// Stand-in for Minecraft's AbstractContainerMenu (not its code): only the members this mod calls.
package net.minecraft.world.inventory;

/** The menu a player has open; counts the times its contents were sent. */
public class AbstractContainerMenu {
    private int broadcasts;

    public void m_38946_() {
        broadcasts++;
    }

    public int broadcasts() {
        return broadcasts;
    }
}
