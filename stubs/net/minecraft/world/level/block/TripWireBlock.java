// Stand-in for Minecraft's TripWireBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TripWireBlock extends Block {
    public static final BooleanProperty f_57590_ = new BooleanProperty("powered");
    public static final BooleanProperty f_57591_ = new BooleanProperty("attached");
    public static final BooleanProperty f_57592_ = new BooleanProperty("disarmed");
    public static final BooleanProperty f_57593_ = new BooleanProperty("north");
    public static final BooleanProperty f_57594_ = new BooleanProperty("east");
    public static final BooleanProperty f_57595_ = new BooleanProperty("south");
    public static final BooleanProperty f_57596_ = new BooleanProperty("west");

    /**
     * Takes no arguments, unlike Minecraft's TripWireBlock, whose constructor receives the hook
     * block and a Properties value.
     */
    public TripWireBlock() {
        super(0.0F, 0, false, false, f_57590_, f_57591_, f_57592_, f_57593_, f_57594_, f_57595_, f_57596_);
    }
}
