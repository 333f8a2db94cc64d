// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final short[] positions;
    private BlockState[] states;

    /**
     * No section position is kept here, while Minecraft's packet also carries the section these
     * offsets are in.
     */
    public ClientboundSectionBlocksUpdatePacket(short[] positions, BlockState[] states) {
        this.positions = positions;
        this.states = states;
    }

    public BlockState[] states() {
        return states;
    }

    @Override
    public String toString() {
        return "ClientboundSectionBlocksUpdatePacket[positions=" + Arrays.toString(positions) + ", states=" + Arrays.toString(states) + "]";
    }
}
