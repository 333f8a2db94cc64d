// Stand-in for Minecraft's ServerLevel (not its code): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A server's world: its chunks, entities, time of day and weather. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private volatile long dayTime;
    private volatile boolean raining;
    private volatile boolean thundering;

    public ServerLevel(MinecraftServer server) {
        super(server);
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    public void addEntity(Entity entity) {
        entities.put(entity.m_19879_(), entity);
    }

    public long m_46468_() {
        return dayTime;
    }

    public void m_8615_(long time) {
        this.dayTime = time;
    }

    public boolean m_46471_() {
        return raining;
    }

    /**
     * Only the two flags are kept, and clearTime and rainTime are ignored, while vanilla stores
     * both durations.
     */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
}
