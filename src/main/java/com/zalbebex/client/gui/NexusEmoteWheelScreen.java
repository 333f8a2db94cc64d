/*
 * Lays out one button per EmotePreset on an ellipse around the centre and highlights the preset
 * that getActiveEmoteForPlayer reports for the profile username. Clicking a preset broadcasts it
 * through NexusNetworkManager and then calls m_232761_. Two corner buttons hand control to the
 * parent screen or to the skins-and-logos screen, which receives the same parent. m_88315_ paints
 * a dimmed backdrop, a chamfered frame holding the selected skin and logo stage, and a title, and
 * only then calls the superclass so the buttons draw over all of it.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.network.NexusNetworkManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full Emote Wheel selection interface.
 */
public class NexusEmoteWheelScreen extends Screen {
    /**
     * Handed to m_91152_ by the Close button and passed on to the wardrobe screen, so both routes
     * lead back to the same screen.
     */
    private final Screen parent;

    public NexusEmoteWheelScreen(Screen parent) {
        super(Component.m_237113_("geential Emote Wheel"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager profile = NexusProfileManager.getInstance();
        NexusNetworkManager net = NexusNetworkManager.getInstance();
        boolean arabic = profile.isArabicUi();

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // Each radius is a third of f_96543_ or f_96544_, clamped to a range: 480 gives 160, cut
        // to 130, while 240 gives 80, raised to 88.
        int panelRadiusX = Math.min(130, Math.max(88, this.f_96543_ / 3));
        int panelRadiusY = Math.min(82, Math.max(60, this.f_96544_ / 3));

        int btnW = 92;
        int btnH = 20;

        NexusSkinAndLogoManager.EmotePreset[] values = NexusSkinAndLogoManager.EmotePreset.values();
        for (int i = 0; i < values.length; i++) {
            NexusSkinAndLogoManager.EmotePreset emote = values[i];
            // Steps are evenly spaced and shifted back a quarter turn, so index 0 sits straight
            // above the centre; with 8 presets, index 2 lands at angle 0, directly right.
            double angle = (i * Math.PI * 2.0 / values.length) - (Math.PI / 2.0);
            // Subtracting half the button size centres each button on its ellipse point instead of
            // putting its corner there.
            int bx = cx + (int) (Math.cos(angle) * panelRadiusX) - btnW / 2;
            int by = cy + (int) (Math.sin(angle) * panelRadiusY) - btnH / 2;

            // Identity comparison against the enum constant; the highlight is decided once while
            // these buttons are built.
            boolean currentActive = NexusSkinAndLogoManager.getActiveEmoteForPlayer(profile.getUsername()) == emote;
            NexusStudioWidgets.Style btnStyle = currentActive ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK;
            this.m_142416_(NexusStudioWidgets.btn(bx, by, btnW, btnH, emote.getDisplayName(arabic), btnStyle, b -> {
                net.broadcastEmote(emote);
                this.m_232761_();
            }));
        }

        this.m_142416_(NexusStudioWidgets.btn(12, 10, 62, 19, arabic ? "✖ إغلاق" : "✖ Close", NexusStudioWidgets.Style.SURFACE_DARK, b -> this.f_96541_.m_91152_(parent)));
        this.m_142416_(NexusStudioWidgets.btn(this.f_96543_ - 96, 10, 84, 19, arabic ? "👕 الخزانة" : "👕 Wardrobe", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
            this.f_96541_.m_91152_(new NexusSkinsAndLogosScreen(parent));
        }));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB8090B10);
        NexusProfileManager profile = NexusProfileManager.getInstance();
        boolean ar = profile.isArabicUi();

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        NexusStudioWidgets.drawChamferedRect(graphics, cx - 44, cy - 52, 88, 104, 0xDD14171F, NexusStudioWidgets.COL_ACCENT_GREEN);
        NexusLogosAndSkinsRenderer.renderCharacterStage(
                graphics,
                cx - 40,
                cy - 48,
                80,
                96,
                NexusSkinAndLogoManager.SkinPreset.fromId(profile.getSelectedSkinId()),
                NexusSkinAndLogoManager.BedrockLogo.fromId(profile.getSelectedLogoId()),
                false
        );

        NexusStudioWidgets.drawGreenStarLogo(graphics, cx - 64, 12, 14);
        graphics.m_280137_(this.f_96547_, ar ? "§a§lعجلة الحركات والرقصات التفاعلية" : "§a§lINTERACTIVE EMOTE WHEEL", cx + 6, 15, 0xFFFFFFFF);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
