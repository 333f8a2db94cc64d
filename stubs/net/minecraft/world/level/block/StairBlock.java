// Stand-in for Minecraft's StairBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(float destroySpeed) {
        // No facing, half, shape or waterlogged properties here, so one state, unlike Minecraft's
        // stairs.
        super(destroySpeed, 0, false, true);
    }
}
