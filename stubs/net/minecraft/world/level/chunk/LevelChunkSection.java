// Stand-in for Minecraft's LevelChunkSection (not its code): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk: its block states and its biomes. */
public class LevelChunkSection {
    private static final IdMapper<ResourceLocation> BIOMES = new IdMapper<>();
    private static final ResourceLocation PLAINS = new ResourceLocation("plains");

    static {
        BIOMES.m_122667_(PLAINS);
    }

    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
    private final PalettedContainer<ResourceLocation> biomes = new PalettedContainer<>(BIOMES, PLAINS, PalettedContainer.Strategy.f_188138_);
    private int nonEmptyBlockCount;

    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    /**
     * Unlike Minecraft's setBlockState, this stub tracks only the non-air count; no ticking block
     * or ticking fluid counts are kept.
     */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        BlockState old = states.m_63127_(x, y, z, state);
        if (!old.m_60795_()) nonEmptyBlockCount--;
        if (!state.m_60795_()) nonEmptyBlockCount++;
        return old;
    }

    public boolean m_188008_() {
        return nonEmptyBlockCount == 0;
    }

    public boolean m_63002_(Predicate<BlockState> predicate) {
        return states.m_63109_(predicate);
    }

    public PalettedContainer<ResourceLocation> m_187996_() {
        return biomes;
    }

    public void m_63011_(FriendlyByteBuf buf) {
        buf.writeShort(nonEmptyBlockCount);
        states.m_63135_(buf);
        biomes.m_63135_(buf);
    }
}
