// Stand-in for Minecraft's LivingEntity (not its code): only the members this mod calls.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type) {
        super(type);
    }
}
