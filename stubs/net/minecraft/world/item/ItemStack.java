// Stand-in for Minecraft's ItemStack (not its code): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An item, a count and the stack's NBT. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Damage is kept in this field and read back from it, so changing the tag's Damage entry
     * directly is not seen; Minecraft reads it from the tag each time.
     */
    private int damage;
    private CompoundTag tag;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        stack.damage = stack.tag != null ? stack.tag.m_128451_("Damage") : 0;
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_())));
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    /**
     * No Unbreakable tag check here, so such a stack still counts as damageable, unlike Minecraft.
     */
    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage() > 0;
    }

    public int m_41776_() {
        return m_41619_() ? 0 : item.maxDamage();
    }

    public int m_41773_() {
        return damage;
    }

    public void m_41721_(int damage) {
        this.damage = Math.max(0, damage);
        m_41784_().m_128405_("Damage", this.damage);
    }

    public boolean m_41782_() {
        return tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    public Component m_41786_() {
        CompoundTag display = tag != null ? tag.m_128469_("display") : null;
        if (display != null && display.m_128425_("Name", 8)) {
            return Component.Serializer.m_130701_(display.m_128461_("Name"));
        }
        return m_41720_().m_41466_();
    }

    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    public boolean m_41793_() {
        return !m_41785_().isEmpty();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_() + (tag != null ? tag.m_7916_() : "");
    }
}
