// Stand-in for Minecraft's AbstractButton (not its code): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Plays no click sound, unlike the game, which plays one before pressing.
        if (f_93623_ && f_93624_ && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            m_5691_();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws flat grey fills and a black bottom line, where the game draws its button texture.
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? (m_198029_() ? 0xFF8A8A8A : 0xFF6F6F6F) : 0xFF3A3A3A);
        graphics.m_280509_(x, y + f_93619_ - 1, x + f_93618_, y + f_93619_, 0xFF000000);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null) graphics.m_280137_(mc.f_91062_, m_6035_().getString(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
