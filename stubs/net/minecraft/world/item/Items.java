// Stand-in for Minecraft's Items (not its code): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items this mod names, registered under minecraft: ids, with an item for each vanilla block. */
public class Items {
    public static final Item f_41852_ = register("air", new Item());
    public static final Item f_42393_ = register("iron_sword", new SwordItem(250));
    public static final Item f_42390_ = register("iron_pickaxe", new PickaxeItem(250));
    public static final Item f_42391_ = register("iron_axe", new AxeItem(250));
    public static final Item f_42389_ = register("iron_shovel", new ShovelItem(250));
    public static final Item f_42392_ = register("iron_hoe", new HoeItem(250));
    public static final Item f_42411_ = register("bow", new BowItem());
    public static final Item f_42472_ = register("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, 165));
    public static final Item f_42473_ = register("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, 240));
    public static final Item f_42474_ = register("iron_leggings", new ArmorItem(EquipmentSlot.LEGS, 225));
    public static final Item f_42475_ = register("iron_boots", new ArmorItem(EquipmentSlot.FEET, 195));
    public static final Item f_42469_ = register("turtle_helmet", new ArmorItem(EquipmentSlot.HEAD, 275));
    public static final Item f_42436_ = register("bread", new Item(true, 0));
    public static final Item f_42647_ = register("bricks", new Item());
    public static final Item f_220207_ = register("oak_chest_boat", new Item());
    public static final Item f_42453_ = register("oak_boat", new Item());
    public static final Item f_42438_ = register("oak_sign", new Item());
    public static final Item f_42447_ = register("bucket", new Item());
    public static final Item f_42606_ = register("zombie_spawn_egg", new Item());
    public static final Item f_42416_ = register("iron_ingot", new Item());
    public static final Item f_151049_ = register("amethyst_shard", new Item());
    public static final Item f_42686_ = register("nether_star", new Item());

    static {
        Blocks.f_50016_.m_49966_();
        // Every registered block except air gets a BlockItem under its own id here, so blocks such
        // as water, lava and tripwire get items that Minecraft does not have.
        for (Block block : BuiltInRegistries.f_256975_) {
            String id = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
            if (block != Blocks.f_50016_ && BuiltInRegistries.f_257033_.m_6566_().stream().noneMatch(k -> k.m_135815_().equals(id))) {
                register(id, new BlockItem(block));
            }
        }
    }

    private static Item register(String id, Item item) {
        return Registry.m_122961_(BuiltInRegistries.f_257033_, id, item);
    }
}
