// Stand-in for Minecraft's PalettedContainer (not its code): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;

/** Values on a cube of positions, written as a palette of global ids and an index per position. */
public class PalettedContainer<T> {
    private final IdMapper<T> registry;
    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private final int[] indices;

    public PalettedContainer(IdMapper<T> registry, T defaultValue, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.palette.add(defaultValue);
        this.indices = new int[strategy.size * strategy.size * strategy.size];
    }

    private int index(int x, int y, int z) {
        return (y * strategy.size + z) * strategy.size + x;
    }

    public T m_63087_(int x, int y, int z) {
        return palette.get(indices[index(x, y, z)]);
    }

    public T m_63127_(int x, int y, int z, T value) {
        T old = m_63087_(x, y, z);
        int paletteIndex = palette.indexOf(value);
        if (paletteIndex < 0) {
            paletteIndex = palette.size();
            palette.add(value);
        }
        indices[index(x, y, z)] = paletteIndex;
        return old;
    }

    public boolean m_63109_(java.util.function.Predicate<T> predicate) {
        return palette.stream().anyMatch(predicate);
    }

    /**
     * The wire format differs from Minecraft's: there is no bits-per-entry byte, the palette size
     * is a short, ids are ints and each index is a short, where Minecraft writes varints and a
     * packed long array.
     */
    public void m_63135_(FriendlyByteBuf buf) {
        buf.writeShort(palette.size());
        for (T value : palette) buf.writeInt(registry.m_7447_(value));
        for (int i : indices) buf.writeShort(i);
    }

    public static class Strategy {
        public static final Strategy f_188137_ = new Strategy(16);
        public static final Strategy f_188138_ = new Strategy(4);

        private final int size;

        private Strategy(int size) {
            this.size = size;
        }
    }
}
