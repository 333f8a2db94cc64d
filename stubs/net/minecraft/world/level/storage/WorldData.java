// Stand-in for Minecraft's WorldData (not its code): only the members this mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();

    boolean m_5468_();
}
