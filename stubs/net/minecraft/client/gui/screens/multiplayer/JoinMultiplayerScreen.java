// Stand-in for Minecraft's JoinMultiplayerScreen (not its code): only the members this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** The server list, reduced to a direct connection: an address and Join Server. */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    private EditBox address;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.m_237113_("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        address = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 100, f_96544_ - 80, 200, 20, Component.m_237113_("Server Address")));
        address.m_94199_(128);
        button(f_96543_ / 2 - 100, f_96544_ - 52, 98, 20, "Join Server", b -> {
            String value = address.m_94155_().trim();
            // Any non-blank text goes to address parsing, while Minecraft's direct-connect screen
            // enables joining only for an address ServerAddress accepts as valid.
            if (!value.isEmpty()) ConnectScreen.m_278792_(this, f_96541_, ServerAddress.m_171864_(value), new ServerData(value, value, false), false);
        });
        button(f_96543_ / 2 + 2, f_96544_ - 52, 98, 20, "Back", b -> m_7379_());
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
