// Stand-in for Minecraft's TitleScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Title Screen"));
    }

    @Override
    protected void m_7856_() {
        int y = f_96544_ / 4 + 48;
        button(f_96543_ / 2 - 100, y, 200, 20, "Singleplayer", b -> f_96541_.m_91152_(new SelectWorldScreen(this)));
        button(f_96543_ / 2 - 100, y + 24, 200, 20, "Multiplayer", b -> f_96541_.m_91152_(new JoinMultiplayerScreen(this)));
        button(f_96543_ / 2 - 100, y + 72, 200, 20, "Quit Game", b -> f_96541_.m_91395_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill and plain text, where Minecraft's draws the turning panorama and the logo
        // image.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF1E3A5F);
        graphics.m_280137_(f_96547_, "MINECRAFT", f_96543_ / 2, 30, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
