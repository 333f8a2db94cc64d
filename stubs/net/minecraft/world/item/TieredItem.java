// Stand-in for Minecraft's TieredItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(int maxDamage) {
        super(false, maxDamage);
    }
}
