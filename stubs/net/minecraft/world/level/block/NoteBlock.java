// Stand-in for Minecraft's NoteBlock (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> f_55011_ = new EnumProperty<>("instrument", NoteBlockInstrument.class);
    public static final BooleanProperty f_55012_ = new BooleanProperty("powered");
    public static final IntegerProperty f_55013_ = new IntegerProperty("note", 0, 24);

    /**
     * Takes no Properties argument, unlike Minecraft's NoteBlock, whose constructor receives its
     * block settings from registration.
     */
    public NoteBlock() {
        super(0.8F, 0, true, true, f_55011_, f_55013_, f_55012_);
    }
}
