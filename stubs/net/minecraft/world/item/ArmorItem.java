// Stand-in for Minecraft's ArmorItem (not its code): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot, int maxDamage) {
        super(false, maxDamage);
        this.slot = slot;
    }

    public EquipmentSlot m_40402_() {
        return slot;
    }
}
