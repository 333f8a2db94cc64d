// Stand-in for Minecraft's NbtOps (not its code): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/**
 * No DynamicOps conversions are implemented here, unlike Minecraft's NbtOps.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();
}
