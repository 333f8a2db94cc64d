// Stand-in for Minecraft's BowItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem() {
        super(false, 384);
    }
}
