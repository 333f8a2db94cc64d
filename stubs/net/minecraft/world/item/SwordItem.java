// Stand-in for Minecraft's SwordItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(int maxDamage) {
        super(maxDamage);
    }
}
