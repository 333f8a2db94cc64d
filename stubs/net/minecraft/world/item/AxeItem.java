// Stand-in for Minecraft's AxeItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class AxeItem extends TieredItem {
    public AxeItem(int maxDamage) {
        super(maxDamage);
    }
}
