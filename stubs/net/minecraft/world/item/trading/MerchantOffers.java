// Stand-in for Minecraft's MerchantOffers (not its code): only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
}
