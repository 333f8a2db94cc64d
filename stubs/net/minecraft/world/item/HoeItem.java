// Stand-in for Minecraft's HoeItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class HoeItem extends TieredItem {
    public HoeItem(int maxDamage) {
        super(maxDamage);
    }
}
