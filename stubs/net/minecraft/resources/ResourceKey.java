// Stand-in for Minecraft's ResourceKey (not its code): only the members this mod calls.
package net.minecraft.resources;

/** An id within a registry: the registry's id and the entry's. */
public record ResourceKey<T>(ResourceLocation registryName, ResourceLocation m_135782_) {
    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + m_135782_ + "]";
    }
}
