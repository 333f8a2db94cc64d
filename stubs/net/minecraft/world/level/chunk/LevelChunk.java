// Stand-in for Minecraft's LevelChunk (not its code): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A column of sections at a chunk position, with the types of the block entities in it. */
public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;
    private final LevelChunkSection[] sections;
    private final List<BlockEntityType<?>> blockEntities = new ArrayList<>();

    public LevelChunk(Level level, int x, int z, int sectionCount) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    public Level m_62953_() {
        return level;
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public List<BlockEntityType<?>> blockEntities() {
        return blockEntities;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }
}
