// Stand-in for Minecraft's DisplayInfo (not its code): only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final Component title;
    private ItemStack icon;

    /**
     * Takes only an icon and a title, where the game's constructor also takes a description, a
     * frame and display flags.
     */
    public DisplayInfo(ItemStack icon, Component title) {
        this.icon = icon;
        this.title = title;
    }

    public ItemStack m_14990_() {
        return icon;
    }

    @Override
    public String toString() {
        return "DisplayInfo[" + title.getString() + ", icon=" + icon + "]";
    }
}
