// Stand-in for Minecraft's ClientboundMerchantOffersPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.trading.MerchantOffers;

public record ClientboundMerchantOffersPacket(int m_132468_, MerchantOffers m_132471_, int m_132472_, int m_132473_, boolean m_132474_, boolean m_132475_) implements Packet<ClientGamePacketListener> {
}
