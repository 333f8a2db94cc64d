// Stand-in for Minecraft's ServerChunkCache (not its code): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.LevelChunk;

/** The level's loaded chunks by position. */
public class ServerChunkCache {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public LevelChunk m_7131_(int x, int z) {
        return chunks.get(key(x, z));
    }

    public void load(LevelChunk chunk) {
        chunks.put(key(chunk.x(), chunk.z()), chunk);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
