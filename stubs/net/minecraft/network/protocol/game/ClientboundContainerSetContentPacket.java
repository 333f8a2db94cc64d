// Stand-in for Minecraft's ClientboundContainerSetContentPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int m_131954_, int m_182709_, List<ItemStack> m_131957_, ItemStack m_182708_) implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetContentPacket(int containerId, int stateId, NonNullList<ItemStack> items, ItemStack carried) {
        // Stacks are shared, not copied, while Minecraft's packet copies each stack.
        this(containerId, stateId, List.copyOf(items), carried);
    }
}
