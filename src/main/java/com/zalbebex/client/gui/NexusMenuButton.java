/*
 * Draws a multi-role menu button and carries out its click action, with the role choosing both the
 * drawing branch in m_87963_ and the action in handleRoleClick. Each frame, m_87963_ first takes
 * its bounds from NexusClientHooks.computeRoleButtonBounds. Some roles then hide the button or
 * enlarge it. m_5716_ stores the click position before dispatching, so the click handlers can
 * split a button into sub-zones whose offsets match the boxes drawn for it. The static
 * accountDropdownOpen flag is shared by every instance: clicks open and close it, and rendering
 * can force it closed.
 */
package com.zalbebex.client.gui;

import com.zalbebex.client.NexusClientHooks;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.network.NexusNetworkManager;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NexusMenuButton extends Button {
    /**
     * The role picks both the click action and the drawing branch; the five-argument constructor
     * defaults to WORLDS_HUB.
     */
    public enum ButtonRole {
        WORLDS_HUB, BEDROCK_INVITES, DOCK_LOGO_HUB, DOCK_WARDROBE, DOCK_PICTURES, DOCK_SETTINGS,
        ACCOUNT_SWITCHER, ADD_ACCOUNT_PLUS, WARDROBE_LEFT_NEW, SIDE_QUICK_HOST, LIVE_INVITE_TOAST_JOIN
    }

    private final Screen parentScreen;
    private final ButtonRole role;
    /**
     * Written by m_5716_ and read by handleRoleClick to turn the absolute click into an offset
     * inside the button; both stay 0 until the first click.
     */
    private int lastClickMouseX = 0;
    private int lastClickMouseY = 0;

    /**
     * Static, so one dropdown state is shared across all instances and screens. The first
     * ADD_ACCOUNT_PLUS click sets it, a later ADD_ACCOUNT_PLUS or full-width ACCOUNT_SWITCHER
     * click clears it, and rendering in compact dock mode clears it.
     */
    private static boolean accountDropdownOpen = false;

    public NexusMenuButton(int x, int y, int width, int height, Screen parentScreen) {
        this(x, y, width, height, parentScreen, ButtonRole.WORLDS_HUB);
    }

    public NexusMenuButton(int x, int y, int width, int height, Screen parentScreen, ButtonRole role) {
        // The label is just the role name and the press lambda does nothing; all behaviour runs
        // from the m_5716_ override and all visible text comes from m_87963_.
        super(x, y, width, height, Component.m_237113_(role.name()), b -> {}, f_252438_);
        this.parentScreen = parentScreen;
        this.role = role;
    }

    public ButtonRole getRole() { return role; }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The casts truncate toward zero. They must be stored before dispatch because
        // handleRoleClick reads them through the button argument.
        lastClickMouseX = (int) mouseX; lastClickMouseY = (int) mouseY;
        handleRoleClick(parentScreen, role, this);
    }

    /**
     * Static, so the role and button are passed in explicitly. Every click initializes the network
     * manager before any role action, and nothing happens at all when no client instance exists.
     */
    private static void handleRoleClick(Screen parentScreen, ButtonRole role, NexusMenuButton button) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return;
        NexusNetworkManager.getInstance().initialize();
        NexusProfileManager profileManager = NexusProfileManager.getInstance();
        switch (role) {
            case WORLDS_HUB:
                // The same role acts differently on the pause screen, matching the "Invite
                // Friends" and "Host World" labels drawn for it.
                if (parentScreen instanceof PauseScreen) {
                    minecraft.m_91152_(new NexusQuickInviteOverlayScreen(parentScreen));
                } else {
                    openNexusHub(parentScreen);
                }
                break;
            case BEDROCK_INVITES:
                openBedrockInvitesHub(parentScreen);
                break;
            case DOCK_LOGO_HUB:
                // Toggles compact dock mode, then re-shows the parent screen.
                profileManager.setCompactTitleDock(!profileManager.isCompactTitleDock());
                minecraft.m_91152_(parentScreen);
                break;
            case DOCK_WARDROBE:
                // Offset of the click from the left edge. At width 50 or more, the button is split
                // into 22-px zones matching the boxes drawn at x, x+22 and x+44. For example,
                // localX 30 toggles muted toasts, and localX 21 (the gap after the first box)
                // still counts as the first zone. Narrower buttons just open the wardrobe screen.
                int localX = button.lastClickMouseX - button.m_252754_();
                if (button.m_5711_() >= 50) {
                    if (localX < 22) {
                        profileManager.setShowSelfCosmetics(!profileManager.isShowSelfCosmetics());
                    } else if (localX < 44) {
                        profileManager.setMuteToasts(!profileManager.isMuteToasts());
                    } else {
                        profileManager.setCompactTitleDock(!profileManager.isCompactTitleDock());
                        minecraft.m_91152_(parentScreen);
                    }
                } else {
                    minecraft.m_91152_(new NexusSkinsAndLogosScreen(parentScreen));
                }
                break;
            case DOCK_PICTURES:
                NexusSettingsScreen ps = new NexusSettingsScreen(parentScreen);
                ps.selectScreenshotsTab();
                minecraft.m_91152_(ps);
                break;
            case DOCK_SETTINGS:
                minecraft.m_91152_(new NexusSettingsScreen(parentScreen));
                break;
            case ACCOUNT_SWITCHER:
                // The compact strip is laid out as a back arrow at 0–13, a plus at 14–33, then
                // 20-px avatar cells starting at 34, at least one. This matches the drawing in m_87963_.
                if (profileManager.isCompactTitleDock() && button.m_5711_() >= 34 + 20) {
                    int localXCompact = button.lastClickMouseX - button.m_252754_();
                    if (localXCompact < 14) {
                        profileManager.setCompactTitleDock(false);
                        minecraft.m_91152_(parentScreen);
                    } else if (localXCompact < 14 + 20) {
                        minecraft.m_91152_(new NexusRegistrationScreen(parentScreen));
                    } else {
                        // Cells are 20 px wide from offset 34, so localXCompact 58 gives
                        // (58-34)/20 = 1, the second account. A cell index past the displayed list
                        // opens registration instead.
                        int index = (localXCompact - 34) / 20;
                        List<String> rec = getDisplayAccounts(profileManager);
                        if (index >= 0 && index < rec.size()) {
                            String target = rec.get(index);
                            // Switching accounts registers or updates the target and sets its
                            // username-based skin preset. No screen change follows, so the dock
                            // stays in place.
                            profileManager.registerOrUpdateAccount(target);
                            profileManager.setSelectedSkinId(NexusSkinAndLogoManager.SkinPreset.forUsername(target).id);
                        } else {
                            minecraft.m_91152_(new NexusRegistrationScreen(parentScreen));
                        }
                    }
                    break;
                }
                // Outside the compact strip, any click closes the dropdown and opens registration.
                accountDropdownOpen = false;
                minecraft.m_91152_(new NexusRegistrationScreen(parentScreen));
                break;
            case ADD_ACCOUNT_PLUS:
                // The first click only opens the dropdown. The next render enlarges the button
                // over the list, so later clicks land inside it.
                if (!accountDropdownOpen) {
                    accountDropdownOpen = true;
                } else {
                    // Offset from the top. The first 18 px are the arrow header, which closes the
                    // list. Rows start at 19 and are 18 high, so localYAcc 40 gives (40-19)/18 =
                    // 1. localYAcc 18 gives -1/18 = 0 because Java division truncates toward zero.
                    // An index equal to rec.size() is the "Add Account" row.
                    int localYAcc = button.lastClickMouseY - button.m_252907_();
                    if (localYAcc < 18) {
                        accountDropdownOpen = false;
                    } else {
                        List<String> rec = getDisplayAccounts(profileManager);
                        int index = (localYAcc - 19) / 18;
                        // The dropdown is closed before either outcome, whether an account is
                        // picked or registration opens.
                        accountDropdownOpen = false;
                        if (index >= 0 && index < rec.size()) {
                            String target = rec.get(index);
                            profileManager.registerOrUpdateAccount(target);
                            profileManager.setSelectedSkinId(NexusSkinAndLogoManager.SkinPreset.forUsername(target).id);
                        } else {
                            minecraft.m_91152_(new NexusRegistrationScreen(parentScreen));
                        }
                    }
                }
                break;
            case WARDROBE_LEFT_NEW:
                minecraft.m_91152_(new NexusSkinsAndLogosScreen(parentScreen));
                break;
            case SIDE_QUICK_HOST:
                // opens the game directory in the system file browser
                try { Util.m_137581_().m_137644_(minecraft.f_91069_); } catch (Throwable ignored) {}
                break;
            case LIVE_INVITE_TOAST_JOIN:
                NexusToastOverlay.acceptLatestInviteNow(parentScreen);
                break;
            default:
                openNexusHub(parentScreen);
                break;
        }
    }

    /**
     * The drawing and click code both use this list, so cell and row indices line up. It holds at
     * most the first three saved accounts as a subList view. When none are saved, it is a
     * single-entry list holding the current username.
     */
    private static List<String> getDisplayAccounts(NexusProfileManager profileManager) {
        List<String> history = profileManager.getSavedAccounts();
        if (history.size() > 3) return history.subList(0, 3);
        if (history.isEmpty()) return List.of(profileManager.getUsername());
        return history;
    }

    /**
     * Public entry point that also initializes the network manager, and silently does nothing when
     * there is no client instance.
     */
    public static void openNexusHub(Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        NexusNetworkManager.getInstance().initialize();
        mc.m_91152_(new NexusMainScreen(parent));
    }

    /**
     * Same pattern as openNexusHub, but shows the Bedrock invites screen.
     */
    public static void openBedrockInvitesHub(Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        NexusNetworkManager.getInstance().initialize();
        mc.m_91152_(new NexusBedrockInvitesScreen(parent));
    }

    @Override
    public void m_87963_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        NexusProfileManager profileManager = NexusProfileManager.getInstance();
        boolean isCompactDock = profileManager.isCompactTitleDock();

        // Bounds come back as {x, y, width, height} and are reapplied every frame, so the
        // dropdown's widening below never accumulates. Without a parent screen, the constructor
        // bounds are kept.
        if (parentScreen != null) {
            int[] dynamicBounds = NexusClientHooks.computeRoleButtonBounds(parentScreen, role);
            this.m_252865_(dynamicBounds[0]);
            this.m_253211_(dynamicBounds[1]);
            this.f_93618_ = dynamicBounds[2];
            this.f_93619_ = dynamicBounds[3];
        }

        int x = m_252754_(), y = m_252907_(), width = m_5711_(), height = m_93694_();
        boolean isHovered = m_198029_();

        if (role == ButtonRole.LIVE_INVITE_TOAST_JOIN) {
            // Whether an invite toast is active is written into f_93623_ each frame. With no
            // toast, nothing is drawn.
            this.f_93623_ = NexusToastOverlay.hasActiveInviteToast();
            if (!this.f_93623_) return;
            if (isHovered) {
                // When hovered, only two 1-px lines are drawn, along the top and bottom edges.
                context.m_280509_(x, y, x + width, y + 1, 0xFF4ADE80);
                context.m_280509_(x, y + height - 1, x + width, y + height, 0xFF4ADE80);
            }
            return;
        }

        if (role == ButtonRole.ACCOUNT_SWITCHER) {
            if (isCompactDock) {
                NexusStudioWidgets.drawBeveledStoneBox(context, x, y, 14, height, isHovered && mouseX < x + 14);
                context.m_280056_(font, ">", x + 4, y + (height - 8) / 2, 0xFFFFFFFF, true);

                NexusStudioWidgets.drawBeveledBlueBox(context, x + 14, y, 20, height, isHovered && mouseX >= x + 14 && mouseX < x + 34);
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_PLUS_7X7, x + 21, y + (height - 7) / 2, 7, 7, 0xFFFFFFFF);

                List<String> displayAccounts = getDisplayAccounts(profileManager);
                // The count is clamped to 1..3. Cells past the list fall back to the current
                // username. The first cell shows the selected skin and the others show
                // username-based presets.
                int count = Math.max(1, Math.min(3, displayAccounts.size()));
                for (int i = 0; i < count; i++) {
                    int cx = x + 34 + i * 20;
                    NexusStudioWidgets.drawBeveledStoneBox(context, cx, y, 20, height, isHovered && mouseX >= cx && mouseX < cx + 20);
                    String target = i < displayAccounts.size() ? displayAccounts.get(i) : profileManager.getUsername();
                    NexusLogosAndSkinsRenderer.renderPlayerSkinFace(context, cx + 5, y + 5, 10, i == 0 ? NexusSkinAndLogoManager.SkinPreset.fromId(profileManager.getSelectedSkinId()) : NexusSkinAndLogoManager.SkinPreset.forUsername(target));
                }
                return;
            }
            NexusStudioWidgets.drawBeveledStoneBox(context, x, y, width, height, isHovered);
            NexusSkinAndLogoManager.SkinPreset skin = NexusSkinAndLogoManager.SkinPreset.fromId(profileManager.getSelectedSkinId());
            NexusLogosAndSkinsRenderer.renderPlayerSkinFace(context, x + 5, y + (height - 10) / 2, 10, skin);
            // The name is trimmed to width-22 px (at least 20) and drawn after the 19-px face
            // area. For example, a width of 100 leaves 78 px for text.
            context.m_280056_(font, font.m_92834_(profileManager.getUsername(), Math.max(20, width - 22)), x + 19, y + (height - 8) / 2, 0xFFFFFFFF, true);
            return;
        }

        if (role == ButtonRole.ADD_ACCOUNT_PLUS) {
            if (isCompactDock) {
                // Compact mode hides this button through f_93624_ and closes the dropdown, so it
                // cannot stay open across a mode switch.
                this.f_93624_ = false;
                accountDropdownOpen = false;
                return;
            }
            this.f_93624_ = true;
            if (accountDropdownOpen) {
                List<String> rec = getDisplayAccounts(profileManager);
                // The left edge moves 73 px left, so the 13-px arrow header stays at the original
                // x (73+13 = 86). Height is 19 + (n+1)*18; for three accounts that is 19+72 = 91,
                // covering the header, three rows and the Add row. These bounds are what the click
                // offsets in handleRoleClick are measured against.
                int dropWidth = 86, rootLeft = x - 73;
                this.m_252865_(rootLeft);
                this.f_93618_ = dropWidth;
                this.f_93619_ = 19 + (rec.size() + 1) * 18;
                NexusStudioWidgets.drawBeveledStoneBox(context, rootLeft + 73, y, 13, 18, mouseX >= rootLeft + 73 && mouseX < rootLeft + dropWidth && mouseY >= y && mouseY < y + 18);
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_ARROW_DOWN, rootLeft + 73 + 3, y + 7, 7, 4, 0xFFFFFFFF);
                int startY = y + 19;
                for (int i = 0; i < rec.size(); i++) {
                    String target = rec.get(i);
                    int ry = startY + i * 18;
                    NexusStudioWidgets.drawBeveledStoneBox(context, rootLeft, ry, dropWidth, 18, mouseX >= rootLeft && mouseX < rootLeft + dropWidth && mouseY >= ry && mouseY < ry + 18);
                    // The row matching the current username, ignoring case, shows the selected
                    // skin; other rows show their username preset.
                    NexusLogosAndSkinsRenderer.renderPlayerSkinFace(context, rootLeft + 5, ry + 4, 10, target.equalsIgnoreCase(profileManager.getUsername()) ? NexusSkinAndLogoManager.SkinPreset.fromId(profileManager.getSelectedSkinId()) : NexusSkinAndLogoManager.SkinPreset.forUsername(target));
                    context.m_280056_(font, font.m_92834_(target, dropWidth - 22), rootLeft + 19, ry + 5, 0xFFFFFFFF, true);
                }
                int addY = startY + rec.size() * 18;
                NexusStudioWidgets.drawBeveledBlueBox(context, rootLeft, addY, dropWidth, 18, mouseX >= rootLeft && mouseX < rootLeft + dropWidth && mouseY >= addY && mouseY < addY + 18);
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_PLUS_7X7, rootLeft + 6, addY + 5, 7, 7, 0xFFFFFFFF);
                context.m_280056_(font, "Add Account", rootLeft + 17, addY + 5, 0xFFFFFFFF, true);
            } else {
                NexusStudioWidgets.drawBeveledStoneBox(context, x, y, width, height, isHovered);
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_ARROW_DOWN, x + (width - 7) / 2, y + (height - 4) / 2, 7, 4, 0xFFFFFFFF);
            }
            return;
        }

        if (role == ButtonRole.WARDROBE_LEFT_NEW) {
            NexusStudioWidgets.drawBeveledStoneBox(context, x, y, width, height, isHovered);
            // In compact mode, or at 24 px or less, only the centred icon is drawn.
            if (isCompactDock || width <= 24) {
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_COSMETICS, x + (width - 10) / 2, y + (height - 7) / 2, 10, 7, 0xFFFFFFFF);
            } else {
                context.m_280056_(font, "Wardrobe", x + 6, y + (height - 8) / 2, 0xFFFFFFFF, true);
                NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_COSMETICS, x + width - 15, y + (height - 7) / 2, 10, 7, 0xFFFFFFFF);
            }
            return;
        }

        if (role == ButtonRole.DOCK_WARDROBE) {
            if (isCompactDock) {
                // Hidden entirely in compact mode; it shows again once compact mode is off.
                this.f_93624_ = false;
                return;
            }
            this.f_93624_ = true;
            // Three 20-px boxes sit at 22-px steps, matching the click zones; the third box counts
            // as hovered for any mouseX at or past lx.
            NexusStudioWidgets.drawBeveledStoneBox(context, x, y, 20, height, isHovered && mouseX < x + 20);
            // Each icon's tint reflects the setting it toggles. The bell is dimmed when toasts are
            // muted, and a strike line is added across it.
            NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_COSMETICS_ON, x + 5, y + (height - 10) / 2, 10, 10, profileManager.isShowSelfCosmetics() ? 0xFFFFFFFF : 0xFF777777);

            int bx = x + 22;
            NexusStudioWidgets.drawBeveledStoneBox(context, bx, y, 20, height, isHovered && mouseX >= bx && mouseX < bx + 20);
            NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_BELL, bx + 6, y + (height - 7) / 2, 7, 7, profileManager.isMuteToasts() ? 0xFF777777 : 0xFFFFFFFF);
            if (profileManager.isMuteToasts()) context.m_280509_(bx + 5, y + height / 2, bx + 15, y + height / 2 + 1, 0xFFAAAAAA);

            int lx = x + 44;
            NexusStudioWidgets.drawBeveledStoneBox(context, lx, y, 20, height, isHovered && mouseX >= lx);
            // four corner brackets for the compact-dock toggle
            int px = lx + 6, py = y + 6;
            context.m_280509_(px, py, px + 3, py + 1, 0xFFFFFFFF); context.m_280509_(px, py, px + 1, py + 3, 0xFFFFFFFF);
            context.m_280509_(px + 5, py, px + 8, py + 1, 0xFFFFFFFF); context.m_280509_(px + 7, py, px + 8, py + 3, 0xFFFFFFFF);
            context.m_280509_(px, py + 7, px + 3, py + 8, 0xFFFFFFFF); context.m_280509_(px, py + 5, px + 1, py + 8, 0xFFFFFFFF);
            context.m_280509_(px + 5, py + 7, px + 8, py + 8, 0xFFFFFFFF); context.m_280509_(px + 7, py + 5, px + 8, py + 8, 0xFFFFFFFF);
            return;
        }

        // Generic roles: at 60 px or wider, a label with a right-aligned icon; narrower buttons
        // get a centred icon only.
        NexusStudioWidgets.drawBeveledStoneBox(context, x, y, width, height, isHovered);
        if (width >= 60) {
            int textYStart = y + (height - 8) / 2;
            switch (role) {
                case WORLDS_HUB:
                    context.m_280056_(font, parentScreen instanceof PauseScreen ? "Invite Friends" : "Host World", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_WORLD, x + width - 13, textYStart, 8, 8, 0xFFFFFFFF); break;
                case BEDROCK_INVITES:
                    context.m_280056_(font, "Social", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_FRIENDS, x + width - 15, y + (height - 7) / 2, 10, 7, 0xFFFFFFFF);
                    renderNotificationBadgeIfAny(context, font, profileManager, x, y, width); break;
                case DOCK_LOGO_HUB:
                    context.m_280056_(font, "geential", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawGreenDiamondIcon(context, x + width - 9, y + height / 2); break;
                case DOCK_PICTURES:
                    context.m_280056_(font, "Pictures", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_PICTURES_SM, x + width - 14, y + (height - 7) / 2, 9, 7, 0xFFFFFFFF); break;
                case DOCK_SETTINGS:
                    context.m_280056_(font, "Settings", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_SETTINGS, x + width - 14, y + (height - 7) / 2, 9, 7, 0xFFFFFFFF); break;
                default:
                    context.m_280056_(font, "geential", x + 6, textYStart, 0xFFFFFFFF, true);
                    NexusStudioWidgets.drawGreenDiamondIcon(context, x + width - 9, y + height / 2); break;
            }
        } else {
            int centerX = x + width / 2, centerY = y + height / 2;
            switch (role) {
                case WORLDS_HUB: NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_WORLD, centerX - 4, centerY - 4, 8, 8, 0xFFFFFFFF); break;
                case BEDROCK_INVITES:
                    NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_FRIENDS, centerX - 5, centerY - 3, 10, 7, 0xFFFFFFFF);
                    renderNotificationBadgeIfAny(context, font, profileManager, x, y, width); break;
                case DOCK_LOGO_HUB: NexusStudioWidgets.drawGreenDiamondIcon(context, centerX, centerY); break;
                case DOCK_PICTURES: NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_PICTURES_SM, centerX - 4, centerY - 3, 9, 7, 0xFFFFFFFF); break;
                case DOCK_SETTINGS: NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_SETTINGS, centerX - 4, centerY - 3, 9, 7, 0xFFFFFFFF); break;
                // SIDE_QUICK_HOST has a folder icon only in the narrow form; when wide, it takes
                // the default label.
                case SIDE_QUICK_HOST: NexusStudioWidgets.drawNativeIcon(context, NexusStudioWidgets.TEX_MENU_FOLDER, centerX - 4, centerY - 3, 8, 7, 0xFFFFFFFF); break;
                default: NexusStudioWidgets.drawGreenDiamondIcon(context, centerX, centerY); break;
            }
        }
    }

    private void renderNotificationBadgeIfAny(GuiGraphics context, Font font, NexusProfileManager profileManager, int x, int y, int width) {
        // Draws nothing for any role but BEDROCK_INVITES.
        if (role != ButtonRole.BEDROCK_INVITES) return;
        int count = 0;
        // A friend counts once even if both flags are set. Incoming invites and unread chat are
        // then added to the total.
        for (FriendEntry friend : profileManager.getFriends()) { if (friend.isPendingIncomingRequest() || friend.isInvitedMe()) count++; }
        count += profileManager.getIncomingInvites().size();
        count += profileManager.getUnreadChatCount();
        if (count > 0) {
            // The badge is the text width plus 4, at least 8. It is placed 2 px beyond the right
            // edge and 2 px above the top. For example, text measuring 10 px gives a 14-px badge
            // starting at x+width-12.
            String text = String.valueOf(count); int badgeWidth = Math.max(8, font.m_92895_(text) + 4); int bx = x + width - badgeWidth + 2, by = y - 2;
            context.m_280509_(bx, by, bx + badgeWidth, by + 9, 0xFFEF4444); context.m_280056_(font, text, bx + 2, by + 1, 0xFFFFFFFF, false);
        }
    }

    public Screen getParentScreen() { return parentScreen; }
}
