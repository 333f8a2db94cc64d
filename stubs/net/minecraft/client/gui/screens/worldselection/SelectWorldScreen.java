// Stand-in for Minecraft's SelectWorldScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The world list, reduced to a world name and Play Selected World, which opens that world. */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;
    private EditBox worldName;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.m_237113_("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        worldName = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 100, 40, 200, 20, Component.m_237113_("World Name")));
        // This is a typed name with a preset value, while Minecraft's screen picks among the saved
        // worlds it lists.
        worldName.m_94144_("New World");
        button(f_96543_ / 2 - 154, f_96544_ - 52, 150, 20, "Play Selected World", b -> {
            String name = worldName.m_94155_().trim();
            if (!name.isEmpty()) f_96541_.startSingleplayer(name);
        });
        button(f_96543_ / 2 + 4, f_96544_ - 52, 150, 20, "Cancel", b -> m_7379_());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, 20, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
