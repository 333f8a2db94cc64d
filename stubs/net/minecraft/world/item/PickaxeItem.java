// Stand-in for Minecraft's PickaxeItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(int maxDamage) {
        super(maxDamage);
    }
}
