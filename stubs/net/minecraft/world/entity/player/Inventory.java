// Stand-in for Minecraft's Inventory (not its code): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: 36 main, 4 armour and the off hand. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[41];

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    public int m_6643_() {
        return items.length;
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack;
    }

    /**
     * Does nothing in this stub; Minecraft's Inventory counts the change here.
     */
    public void m_6596_() {
    }
}
