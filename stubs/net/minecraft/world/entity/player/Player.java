// Stand-in for Minecraft's Player (not its code): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(EntityType<?> type) {
        super(type);
    }
}
