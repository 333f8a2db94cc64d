// Stand-in for Minecraft's EntityType (not its code): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla entity types this mod names, registered under minecraft: ids. */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> f_20510_ = register("pig", MobCategory.CREATURE);
    public static final EntityType<Entity> f_20532_ = register("player", MobCategory.MISC);
    public static final EntityType<Entity> f_20529_ = register("armor_stand", MobCategory.MISC);
    public static final EntityType<Entity> f_217016_ = register("chest_boat", MobCategory.MISC);
    public static final EntityType<Entity> f_20552_ = register("boat", MobCategory.MISC);
    public static final EntityType<Entity> f_20469_ = register("minecart", MobCategory.MISC);
    public static final EntityType<Entity> f_20477_ = register("arrow", MobCategory.MISC);
    public static final EntityType<Entity> f_20501_ = register("zombie", MobCategory.MONSTER);
    public static final EntityType<Entity> f_20499_ = register("cow", MobCategory.CREATURE);
    public static final EntityType<Entity> f_217014_ = register("bat", MobCategory.AMBIENT);
    public static final EntityType<Entity> f_20559_ = register("squid", MobCategory.WATER_CREATURE);

    private final MobCategory category;

    /**
     * Holds only a mob category, unlike Minecraft's EntityType, whose constructor also takes an
     * entity factory, dimensions and further settings.
     */
    public EntityType(MobCategory category) {
        this.category = category;
    }

    public MobCategory m_20674_() {
        return category;
    }

    private static EntityType<Entity> register(String id, MobCategory category) {
        return Registry.m_122961_(BuiltInRegistries.f_256780_, id, new EntityType<>(category));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this));
    }
}
