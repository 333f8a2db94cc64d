// Stand-in for Minecraft's LeavesBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty f_54418_ = new IntegerProperty("distance", 1, 7);
    public static final BooleanProperty f_54419_ = new BooleanProperty("persistent");
    public static final BooleanProperty f_221367_ = new BooleanProperty("waterlogged");

    public LeavesBlock() {
        // No default state is set here, unlike Minecraft's leaves, whose default distance is 7.
        super(0.2F, 0, false, true, f_54418_, f_54419_, f_221367_);
    }
}
