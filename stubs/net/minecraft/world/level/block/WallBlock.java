// Stand-in for Minecraft's WallBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(float destroySpeed) {
        // No side, up or waterlogged properties here, so one state, unlike Minecraft's walls.
        super(destroySpeed, 0, false, true);
    }
}
