// Stand-in for Minecraft's Tag (not its code): only the members this mod calls.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();

    Tag m_6426_();

    /** The tag's SNBT text, which TagParser reads back. */
    String m_7916_();
}
