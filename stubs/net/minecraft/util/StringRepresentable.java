// Stand-in for Minecraft's StringRepresentable (not its code): only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
