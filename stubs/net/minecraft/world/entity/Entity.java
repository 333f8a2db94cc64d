// Stand-in for Minecraft's Entity (not its code): only the members this mod calls.
package net.minecraft.world.entity;

public class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private final int id;

    public Entity(EntityType<?> type) {
        this.type = type;
        synchronized (Entity.class) {
            this.id = nextId++;
        }
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }
}
