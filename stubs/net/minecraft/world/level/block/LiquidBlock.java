// Stand-in for Minecraft's LiquidBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(int lightEmission) {
        // No level property here, so a liquid has one state, unlike Minecraft's liquids.
        super(100.0F, lightEmission, false, false);
    }
}
