// Stand-in for Minecraft's PauseScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showPauseMenu is ignored, so the buttons always appear, while Minecraft's adds them only
     * when it is true.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237113_("Game Menu"));
    }

    @Override
    protected void m_7856_() {
        int y = f_96544_ / 4 + 8;
        button(f_96543_ / 2 - 102, y + 24, 204, 20, "Back to Game", b -> f_96541_.m_91152_(null));
        button(f_96543_ / 2 - 102, y + 120, 204, 20, "Save and Quit to Title", b -> {
            f_96541_.f_91073_.m_7462_();
            f_96541_.m_91399_();
            f_96541_.m_91152_(new TitleScreen());
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, 40, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
