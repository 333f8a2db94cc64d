// Stand-in for Minecraft's BlockState (not its code): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

/** One combination of a block's property values; the block keeps one instance per combination. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return block;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // A value the property does not allow gives null here, where Minecraft throws
        // IllegalArgumentException.
        return block.stateFor(changed);
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public int m_60791_() {
        return block.lightEmission();
    }

    public boolean m_60815_() {
        return block.canOcclude();
    }

    public boolean m_280555_() {
        return block.blocksMotion();
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.destroySpeed();
    }

    @Override
    public String toString() {
        return block + values.toString();
    }
}
