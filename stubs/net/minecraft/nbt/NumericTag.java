// Stand-in for Minecraft's NumericTag (not its code): only the members this mod calls.
package net.minecraft.nbt;

/** A number tag: its SNBT is the number with its type's suffix. */
public record NumericTag(byte m_7060_, Number value) implements Tag {
    private static final String SUFFIXES = "\0bsilfd";

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        char suffix = SUFFIXES.charAt(m_7060_);
        // Longs get a lowercase l here, while Minecraft writes an uppercase L.
        return value + (m_7060_ == 3 ? "" : String.valueOf(suffix));
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
