// Stand-in for Minecraft's Recipe (not its code): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Only four methods here; Minecraft's Recipe also declares matches, assemble and getType.
 */
public interface Recipe<C> {
    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    ItemStack m_8043_(RegistryAccess registries);

    NonNullList<Ingredient> m_7527_();
}
