// Stand-in for Minecraft's Blocks (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla blocks this mod names, registered under minecraft: ids. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(0.0F, 0, false, false));
    public static final Block f_49990_ = register("water", new LiquidBlock(0));
    public static final Block f_49991_ = register("lava", new LiquidBlock(15));
    public static final Block f_49992_ = register("sand", new Block(0.5F, 0, true, true));
    public static final Block f_49993_ = register("red_sand", new Block(0.5F, 0, true, true));
    public static final Block f_49996_ = register("iron_ore", new Block(3.0F, 0, true, true));
    /**
     * Logs get no axis property here, so each has a single state, while Minecraft's logs have one
     * state per axis.
     */
    public static final Block f_49999_ = register("oak_log", new Block(2.0F, 0, true, true));
    public static final Block f_50000_ = register("spruce_log", new Block(2.0F, 0, true, true));
    public static final Block f_50001_ = register("birch_log", new Block(2.0F, 0, true, true));
    public static final Block f_50004_ = register("dark_oak_log", new Block(2.0F, 0, true, true));
    public static final Block f_50035_ = register("grass", new Block(0.0F, 0, false, false));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock());
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock());
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock());
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock());
    public static final Block f_50054_ = register("acacia_leaves", new LeavesBlock());
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock());
    public static final Block f_220838_ = register("mangrove_leaves", new LeavesBlock());
    public static final Block f_271115_ = register("cherry_leaves", new LeavesBlock());
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock());
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock());
    public static final Block f_50065_ = register("note_block", new NoteBlock());
    public static final Block f_50073_ = register("brown_mushroom", new Block(0.0F, 1, false, false));
    public static final Block f_50081_ = register("torch", new Block(0.0F, 14, false, false));
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(2.0F));
    public static final Block f_50112_ = register("poppy", new Block(0.0F, 0, false, false));
    /**
     * No connection or waterlogged properties here, so the fence has one state, unlike Minecraft's
     * fences.
     */
    public static final Block f_50132_ = register("oak_fence", new Block(2.0F, 0, false, true));
    public static final Block f_50194_ = register("stone_brick_stairs", new StairBlock(1.5F));
    public static final Block f_50222_ = register("stone_bricks", new Block(1.5F, 0, true, true));
    public static final Block f_50267_ = register("tripwire", new TripWireBlock());
    public static final Block f_50274_ = register("cobblestone_wall", new WallBlock(2.0F));
    public static final Block f_50386_ = register("sea_lantern", new Block(0.3F, 15, true, true));
    public static final Block f_50387_ = register("smooth_stone", new Block(2.0F, 0, true, true));
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(2.0F));
    public static final Block f_50411_ = register("smooth_stone_slab", new SlabBlock(2.0F));
    /**
     * No snowy property here, so grass_block has one state, where Minecraft gives it two.
     */
    public static final Block f_50440_ = register("grass_block", new Block(0.6F, 0, true, true));
    public static final Block f_50493_ = register("dirt", new Block(0.5F, 0, true, true));
    public static final Block f_50705_ = register("oak_planks", new Block(2.0F, 0, true, true));
    public static final Block f_50742_ = register("birch_planks", new Block(2.0F, 0, true, true));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(2.0F, 0, true, true));
    public static final Block f_220865_ = register("mangrove_planks", new Block(2.0F, 0, true, true));
    public static final Block f_152498_ = register("tinted_glass", new Block(0.3F, 0, false, true));
    public static final Block f_152543_ = register("moss_carpet", new Block(0.1F, 0, false, false));
    /**
     * Destroy speed is 4.5 and there is no axis property here, while Minecraft's deepslate has 3.0
     * and an axis.
     */
    public static final Block f_152589_ = register("deepslate", new Block(4.5F, 0, true, true));

    private static Block register(String id, Block block) {
        return Registry.m_122961_(BuiltInRegistries.f_256975_, id, block);
    }
}
