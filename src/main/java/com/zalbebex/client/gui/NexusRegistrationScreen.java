/*
 * Builds and draws the account switcher: a character stage on the left, and on the right an
 * add-account form above a list of saved accounts. The setup override lays out the widgets, and
 * the draw override paints the card and row backgrounds under them, using the same geometry fields
 * and list offsets so the buttons line up with the rows. Every action goes through the shared
 * NexusProfileManager singleton, and then m_232761_ runs so the rows reflect the new saved-account
 * list. Errors from the form are kept in a field and drawn at the bottom of the card.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.network.NexusNetworkManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Account switcher screen: character stage on the left, add-account form and saved accounts list on the right.
 */
public final class NexusRegistrationScreen extends Screen {

    /**
     * Screen that Escape returns to.
     */
    private final Screen parentScreen;
    /**
     * Created in the setup override, so the tick and submit paths check it for null before using
     * it.
     */
    private EditBox usernameBox;
    /**
     * Holds a formatted message shown at the bottom of the right card; it is cleared only by a
     * successful registration.
     */
    private String errorMessage = "";

    // Layout Geometry
    private int outerX, outerY, outerW, outerH;
    /**
     * The left column's x and width; the setup override recomputes them on each run from the
     * current screen size.
     */
    private int leftStageX, leftStageW;
    private int rightCardX, rightCardW;
    /**
     * Top and height of the area under the navigation bar, shared by both columns.
     */
    private int bodyY, bodyH;

    public NexusRegistrationScreen(Screen parentScreen) {
        super(Component.m_237113_("geential Account Switcher"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager pm = NexusProfileManager.getInstance();
        boolean ar = pm.isArabicUi();

        outerX = 8;
        outerY = 6;
        outerW = this.f_96543_ - 16;
        outerH = this.f_96544_ - 12;

        // Unified Navigation Bar
        NexusStudioWidgets.buildUnifiedTopBar(
                this, parentScreen, NexusStudioWidgets.NavSection.ACCOUNT,
                outerX, outerY, outerW,
                b -> this.m_142416_(b),
                () -> m_232761_()
        );

        // The 34 pixels reserved here leave room for the unified top bar. For a 400x240 screen,
        // outerW is 384, bodyY is 40 and bodyH is 188.
        bodyY = outerY + 34;
        bodyH = outerH - 40;
        // The stage width is a third of the window, clamped to the range 100 to 136. At outerW 384
        // the third is 128, so the stage gets 128, the card starts at x 152 and is 232 wide.
        leftStageW = Math.max(100, Math.min(136, outerW / 3));
        leftStageX = outerX + 8;
        rightCardX = leftStageX + leftStageW + 8;
        rightCardW = outerW - leftStageW - 24;

        int formY = bodyY + 24;
        // The button takes a third of the card, clamped to 72..96, and the box takes the rest with
        // at least 80 pixels. At cardW 232 this gives btnW 77 and boxW 137.
        int btnW = Math.min(96, Math.max(72, rightCardW / 3));
        int boxW = Math.max(80, rightCardW - btnW - 18);

        // Sits at bodyY + 24, so the list that starts 26 pixels lower lands at bodyY + 50, the
        // same listY the draw method uses.
        usernameBox = new EditBox(this.f_96547_, rightCardX + 6, formY, boxW, 18, Component.m_237113_("Username"));
        // Caps typed input at 16 characters; completeRegistration separately requires at least 2.
        usernameBox.m_94199_(16);
        usernameBox.m_257771_(Component.m_237113_(ar ? "➕ اكتب اسم حساب جديد لإضافته والتبديل إليه..." : "➕ Type new username to add & switch..."));
        this.m_142416_(usernameBox);
        this.m_264313_(usernameBox);

        this.m_142416_(NexusStudioWidgets.btn(rightCardX + 10 + boxW, formY, btnW, 18, ar ? "➕ إضافة وتفعيل" : "➕ Add Account", NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> completeRegistration()));

        // Saved accounts list on the right side under the form
        List<String> accounts = pm.getSavedAccounts();
        String active = pm.getUsername();
        int listY = formY + 26;
        int entryH = 25;
        // The row count must match maxVisible in the draw method, or buttons and row backgrounds
        // drift apart. With bodyH 188, (188 - 56) / 25 gives 5 rows, and at least one row is
        // always allowed.
        int maxListed = Math.max(1, (bodyH - 56) / entryH);

        for (int i = 0; i < Math.min(maxListed, accounts.size()); i++) {
            String stored = accounts.get(i);
            int rowY = listY + i * entryH;
            // The match ignores case, so a saved "Alex" counts as active when the profile name is
            // "alex".
            boolean isActive = stored.equalsIgnoreCase(active);

            int switchBtnX = rightCardX + rightCardW - 6;
            int bw = 72;
            int bh = 18;

            // The delete button is offered only for inactive rows and only when more than one
            // account is saved, so the active account and the last remaining account cannot be
            // removed here.
            if (!isActive && accounts.size() > 1) {
                this.m_142416_(NexusStudioWidgets.btn(switchBtnX - 20, rowY + 2, 20, bh, "✖", NexusStudioWidgets.Style.DANGER_RED, b -> {
                    pm.removeSavedAccount(stored);
                    m_232761_();
                }));
            }

            // An inactive row's switch button is shifted 24 pixels left to leave room for the
            // 20-pixel ✖ button at its right edge. The active row's button sits flush against the
            // right edge.
            this.m_142416_(NexusStudioWidgets.btn(
                    switchBtnX - (isActive ? 0 : 24) - bw, rowY + 2, bw, bh,
                    isActive ? (ar ? "✔ نشط الآن" : "✔ Active") : (ar ? "⇄ تبديل" : "⇄ Switch"),
                    isActive ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.PRIMARY_BLUE,
                    b -> {
                        // The active row still gets a button, but clicking it does nothing.
                        if (!isActive) {
                            // Switching re-registers the stored name and then refreshes the share
                            // code before the widgets are rebuilt.
                            pm.registerOrUpdateAccount(stored);
                            NexusNetworkManager.getInstance().refreshShareCode();
                            m_232761_();
                        }
                    }
            ));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The box is null until the setup override has run.
        if (usernameBox != null) usernameBox.m_94120_();
    }

    /**
     * Reads the trimmed box text, rejects names shorter than 2 characters, and hands the rest to
     * registerOrUpdateAccount. Its boolean result decides between activating and clearing the
     * form, and showing a character error.
     */
    private void completeRegistration() {
        String name = usernameBox != null ? usernameBox.m_94155_().trim() : "";
        if (name.length() < 2) {
            errorMessage = "§cPlease enter a username (at least 2 characters)!";
            return;
        }

        NexusProfileManager pm = NexusProfileManager.getInstance();
        // On success the box is emptied, the share code refreshed and a toast pushed showing the
        // new full ID, before the widgets are rebuilt.
        if (pm.registerOrUpdateAccount(name)) {
            errorMessage = "";
            if (usernameBox != null) usernameBox.m_94144_("");
            NexusNetworkManager.getInstance().refreshShareCode();

            NexusToastOverlay.pushToast(
                    "✦ Active Account: " + pm.getFullNexusId(),
                    "Custom Profile Activated! (By: example_dev)");

            m_232761_();
        } else {
            errorMessage = "§cInvalid username characters.";
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad Enter both submit the form and consume the key event.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter submits whichever widget has focus.
            completeRegistration();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is handled before super so the parent screen is reopened directly.
            Minecraft.m_91087_().m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The shell, stage and card are painted first, and super is called last so the widgets
        // added during setup draw on top of them.
        this.m_280273_(g);
        NexusProfileManager pm = NexusProfileManager.getInstance();
        boolean ar = pm.isArabicUi();

        NexusStudioWidgets.drawWindowShell(g, this.f_96547_, this.f_96543_, this.f_96544_, outerX, outerY, outerW, outerH);

        // Left Side: Custom Character Stage
        NexusSkinAndLogoManager.SkinPreset skin = NexusSkinAndLogoManager.SkinPreset.fromId(pm.getSelectedSkinId());
        NexusSkinAndLogoManager.BedrockLogo logo = NexusSkinAndLogoManager.BedrockLogo.fromId(pm.getSelectedLogoId());
        NexusLogosAndSkinsRenderer.renderCharacterStage(g, leftStageX, bodyY, leftStageW, bodyH, skin, logo, true);

        // The ID is cut to fit inside the stage minus padding, then centred. The extra 14 pixels
        // cover the 9-pixel logo and the gap before the text at +13.
        String finalId = this.f_96547_.m_92834_("§a" + pm.getFullNexusId(), leftStageW - 22);
        int idW = this.f_96547_.m_92895_(finalId) + 14;
        int idBgX = leftStageX + (leftStageW - idW) / 2;
        NexusStudioWidgets.drawFourSquareAccountLogo(g, idBgX, bodyY + bodyH - 14, 9);
        g.m_280056_(this.f_96547_, finalId, idBgX + 13, bodyY + bodyH - 14, -1, true);

        // Right Side: Enhanced Accounts System Card
        String accHead = ar ? "✦ الحسابات المخصصة (شعار الحساب + السكن + الاسم — تبديل فوري)" : "✦ CUSTOM ACCOUNTS (ACCOUNT LOGO + SKIN + NAME — 1-CLICK SWITCH)";
        NexusStudioWidgets.drawStudioCard(g, this.f_96547_, rightCardX, bodyY, rightCardW, bodyH, accHead, NexusStudioWidgets.COL_ACCENT_GREEN);

        List<String> accounts = pm.getSavedAccounts();
        String activeUser = pm.getUsername();
        int listY = bodyY + 50;
        int entryH = 25;
        // This uses the same formula and listY as setup, so each painted row sits under the
        // buttons built for it.
        int maxVisible = Math.max(1, (bodyH - 56) / entryH);

        for (int i = 0; i < Math.min(maxVisible, accounts.size()); i++) {
            String user = accounts.get(i);
            int rowY = listY + i * entryH;
            boolean isActive = user.equalsIgnoreCase(activeUser);

            NexusStudioWidgets.drawChamferedRect(g, rightCardX + 6, rowY, rightCardW - 12, 22,
                    isActive ? 0xFF162B22 : 0xFF1F2430, isActive ? NexusStudioWidgets.COL_ACCENT_GREEN : NexusStudioWidgets.COL_BORDER);

            // Account logo
            NexusStudioWidgets.drawFourSquareAccountLogo(g, rightCardX + 10, rowY + 5, 11);

            // Skin Preview per account
            NexusSkinAndLogoManager.SkinPreset userSkin = isActive ? skin : NexusSkinAndLogoManager.SkinPreset.forUsername(user);
            NexusLogosAndSkinsRenderer.renderPlayerSkinFace(g, rightCardX + 25, rowY + 3, 16, userSkin);

            String accUuid = NexusProfileManager.computeNexusUuid(user).toString().substring(0, 8);
            // The tag is abs(hashCode % 9000) + 1000, which always falls in 1000..9999. For a hash
            // of -12345 the remainder is -3345, giving tag 4345. The first 8 characters of the
            // computed UUID follow in grey.
            String accLabel = (isActive ? "§a§l" : "§f") + user + "§7#" + (Math.abs(user.hashCode() % 9000) + 1000) + "  §8(" + accUuid + ")";
            // The label is trimmed to the card width minus 145 pixels for the logo, face and
            // buttons, but never below 60 pixels.
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(accLabel, Math.max(60, rightCardW - 145)), rightCardX + 45, rowY + 7, -1, true);
        }

        if (!errorMessage.isEmpty()) {
            g.m_280137_(this.f_96547_, errorMessage, rightCardX + rightCardW / 2, bodyY + bodyH - 14, 0xFFFF5555);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
