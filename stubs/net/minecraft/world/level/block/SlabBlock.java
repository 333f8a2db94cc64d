// Stand-in for Minecraft's SlabBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

public class SlabBlock extends Block {
    public SlabBlock(float destroySpeed) {
        // No type or waterlogged properties here, so a slab has one state, unlike Minecraft's
        // slabs.
        super(destroySpeed, 0, false, true);
    }
}
