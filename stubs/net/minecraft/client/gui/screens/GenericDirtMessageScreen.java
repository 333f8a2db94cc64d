// Stand-in for Minecraft's GenericDirtMessageScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) {
        super(message);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill, where Minecraft's draws the dirt texture.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF2B1D12);
        graphics.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, 70, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
