// Stand-in for Minecraft's ClientboundLevelChunkPacketData (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.netty.buffer.Unpooled;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** A chunk's sections written to bytes, and its block entities. */
public class ClientboundLevelChunkPacketData {
    private byte[] buffer;
    private List<BlockEntityInfo> blockEntitiesData;

    /**
     * Writes no heightmaps and keeps only each block entity's type, while Minecraft's data also
     * carries heightmaps and each block entity's position and NBT.
     */
    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        for (LevelChunkSection section : chunk.m_7103_()) section.m_63011_(buf);
        this.buffer = new byte[buf.writerIndex()];
        buf.getBytes(0, buffer);
        buf.release();
        this.blockEntitiesData = new ArrayList<>();
        for (BlockEntityType<?> type : chunk.blockEntities()) blockEntitiesData.add(new BlockEntityInfo(type));
    }

    ClientboundLevelChunkPacketData(FriendlyByteBuf buf) {
        this.buffer = new byte[buf.readInt()];
        buf.readBytes(buffer);
        this.blockEntitiesData = new ArrayList<>();
        for (int count = buf.readInt(); count > 0; count--) blockEntitiesData.add(new BlockEntityInfo(BuiltInRegistries.f_257049_.m_7942_(buf.readInt())));
    }

    void write(FriendlyByteBuf buf) {
        // Lengths and ids are fixed four-byte ints here, while Minecraft writes them as VarInts.
        buf.writeInt(buffer.length);
        buf.writeBytes(buffer);
        buf.writeInt(blockEntitiesData.size());
        for (BlockEntityInfo info : blockEntitiesData) buf.writeInt(BuiltInRegistries.f_257049_.m_7447_(info.type));
    }

    public byte[] buffer() {
        return buffer;
    }

    public List<BlockEntityInfo> blockEntitiesData() {
        return blockEntitiesData;
    }

    @Override
    public String toString() {
        return "ClientboundLevelChunkPacketData[bytes=" + buffer.length + ", hash=" + Arrays.hashCode(buffer) + ", blockEntities=" + blockEntitiesData + "]";
    }

    public static class BlockEntityInfo {
        private final BlockEntityType<?> type;

        BlockEntityInfo(BlockEntityType<?> type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return String.valueOf(type);
        }
    }
}
