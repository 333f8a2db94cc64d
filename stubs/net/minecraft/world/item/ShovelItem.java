// Stand-in for Minecraft's ShovelItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class ShovelItem extends TieredItem {
    public ShovelItem(int maxDamage) {
        super(maxDamage);
    }
}
