// Stand-in for Minecraft's MinecraftServer (not its code): only the members this mod calls.
package net.minecraft.server;

public abstract class MinecraftServer {
    private volatile boolean f_129755_ = true;

    public boolean m_129797_() {
        return f_129755_;
    }

    public void m_129985_(boolean usesAuthentication) {
        this.f_129755_ = usesAuthentication;
    }
}
