// Stand-in for Minecraft's BuiltInRegistries (not its code): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /**
     * Nothing freezes these here; Minecraft freezes them after bootstrap, so later registration
     * throws.
     */
    public static final MappedRegistry<Registry<?>> f_257047_ = new MappedRegistry<>("root");
    public static final DefaultedRegistry<Block> f_256975_ = add("block", new DefaultedMappedRegistry<>("air", "block"));
    public static final DefaultedRegistry<Item> f_257033_ = add("item", new DefaultedMappedRegistry<>("air", "item"));
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = add("entity_type", new DefaultedMappedRegistry<>("pig", "entity_type"));
    public static final Registry<BlockEntityType<?>> f_257049_ = add("block_entity_type", new MappedRegistry<>("block_entity_type"));
    public static final Registry<MobEffect> f_256974_ = add("mob_effect", new MappedRegistry<>("mob_effect"));
    public static final Registry<MenuType<?>> f_256818_ = add("menu", new MappedRegistry<>("menu"));
    public static final Registry<RecipeSerializer<?>> f_256769_ = add("recipe_serializer", new MappedRegistry<>("recipe_serializer"));
    public static final Registry<ParticleType<?>> f_257034_ = add("particle_type", new MappedRegistry<>("particle_type"));
    public static final Registry<SoundEvent> f_256894_ = add("sound_event", new MappedRegistry<>("sound_event"));
    public static final DefaultedRegistry<VillagerType> f_256934_ = add("villager_type", new DefaultedMappedRegistry<>("plains", "villager_type"));
    public static final DefaultedRegistry<VillagerProfession> f_256735_ = add("villager_profession", new DefaultedMappedRegistry<>("none", "villager_profession"));
    public static final Registry<Attribute> f_256951_ = add("attribute", new MappedRegistry<>("attribute"));
    public static final Registry<StatType<?>> f_256899_ = add("stat_type", new MappedRegistry<>("stat_type"));
    public static final Registry<ArgumentTypeInfo<?, ?>> f_256979_ = add("command_argument_type", new MappedRegistry<>("command_argument_type"));

    private BuiltInRegistries() {}

    private static <R extends MappedRegistry<?>> R add(String name, R registry) {
        return f_257047_.register(new ResourceLocation(name), registry);
    }
}
