/*
 * Starts the client side of the mod once, then a daemon thread fires every 75 ms and posts a tick
 * to the game's own thread through minecraft.execute. Each tick polls a configurable quick-invite
 * key and re-checks the open screen for menu buttons. Every fourth tick it also refreshes player
 * skins, the tunnel resource-pack status and the hotfix engine's connection hook. Button placement
 * comes from computeRoleButtonBounds, which both the injection path and callers of
 * computeButtonBounds share, and buttons are pushed into the screen's private widget lists by
 * reflection. A separate render entry point draws the character stage beside the title and pause
 * menus.
 */
package com.zalbebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zalbebex.client.gui.NexusLogosAndSkinsRenderer;
import com.zalbebex.client.gui.NexusMenuButton;
import com.zalbebex.client.gui.NexusQuickInviteOverlayScreen;
import com.zalbebex.client.gui.NexusToastOverlay;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;
import com.zalbebex.offload.NexusHotfixEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NexusClientHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-client");
    /**
     * Set under the class lock in initializeClient, so a second call returns before scheduling a
     * second watcher.
     */
    private static volatile boolean started = false;
    private static volatile boolean welcomeShown = false;
    /**
     * Previous-tick key state for edge detection; written only by pollQuickInviteShortcut, which
     * runs only inside the ticks posted to the game thread.
     */
    private static volatile boolean wasShortcutKeyDown = false;
    /**
     * A tick does the periodic work when the value before the increment is a multiple of 4, so
     * with the 75 ms period that work runs about every 300 ms.
     */
    private static volatile int skinSyncCounter = 0;

    /**
     * A daemon thread, so the scheduler never keeps the JVM alive after the game exits; it only
     * schedules, and the screen and connection work is posted to the game thread.
     */
    private static final ScheduledExecutorService CLIENT_WATCHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZalbeBex-Screen-Watcher");
        thread.setDaemon(true);
        return thread;
    });

    private NexusClientHooks() {
    }

    public static synchronized void initializeClient() {
        if (started) {
            return;
        }
        started = true;
        // The profile is loaded before the watcher starts, since every tick reads profile settings
        // such as the quick-invite key code and the dock layout.
        NexusProfileManager.getInstance().load();
        NexusNetworkManager.getInstance().initialize();
        NexusCloudDirectoryClient.getInstance().ensureStarted();
        NexusHotfixEngine.getInstance().isReplayModLoaded();

        // First tick after 300 ms, then every 75 ms at a fixed rate; each run only posts a task,
        // so the watcher thread itself never blocks on game work.
        CLIENT_WATCHER.scheduleAtFixedRate(() -> {
            // This outer catch keeps the periodic task alive, because a ScheduledExecutorService
            // suppresses further runs of a fixed-rate task once it throws.
            try {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft == null) {
                    return;
                }

                // Everything touching screens, widgets and the connection is posted to the game
                // thread rather than run on the watcher thread.
                minecraft.execute(() -> {
                    // Any Throwable in this body is swallowed, so a failing step only ends the
                    // current tick and the next tick runs again 75 ms later.
                    try {
                        pollQuickInviteShortcut(minecraft);
                        if (skinSyncCounter++ % 4 == 0) {
                            NexusLogosAndSkinsRenderer.applyLiveSkinsToOnlinePlayers();

                            // Auto-accept the resource pack of a friend's world reached through this mod's
                            // tunnel, as a join from the worlds hub does; other servers keep their prompt
                            if (minecraft.m_91089_() != null && minecraft.m_91089_().m_105387_() == ServerData.ServerPackStatus.PROMPT
                                    && NexusNetworkManager.getInstance().isLocalTunnelProxyAddress(minecraft.m_91089_().f_105363_)) {
                                minecraft.m_91089_().m_105379_(ServerData.ServerPackStatus.ENABLED);
                            }
                            
                            // Hand the live network connection to the hotfix engine for protection
                            if (minecraft.m_91403_() != null && minecraft.m_91403_().m_104910_() != null) {
                                NexusHotfixEngine.getInstance().ensureClientConnectionProtected(minecraft.m_91403_().m_104910_());
                            }
                        }

                        // The screen is checked on every tick, not only when it opens, so buttons
                        // missing from its lists are added again on a later tick.
                        Screen currentScreen = minecraft.f_91080_;
                        if (currentScreen != null) {
                            ensureButtonInjected(currentScreen);
                        }
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Throwable ignored) {
            }
        }, 300L, 75L, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the quick-invite overlay only on the press edge, the tick where the key is down and
     * was up on the tick before, so holding the key does not reopen it.
     */
    private static void pollQuickInviteShortcut(Minecraft minecraft) {
        if (minecraft == null || minecraft.m_91268_() == null) {
            return;
        }

        long windowHandle = minecraft.m_91268_().m_85439_();
        // A zero handle is treated as no window, so no GLFW query is made.
        if (windowHandle == 0L) {
            return;
        }

        int quickInviteKeyCode = NexusProfileManager.getInstance().getQuickInviteKeyCode();
        // Codes outside 1..350 disable the shortcut entirely.
        if (quickInviteKeyCode <= 0 || quickInviteKeyCode > 350) {
            return;
        }

        boolean keyDown = GLFW.glfwGetKey(windowHandle, quickInviteKeyCode) == GLFW.GLFW_PRESS;
        if (keyDown && !wasShortcutKeyDown) {
            Screen currentScreen = minecraft.f_91080_;
            // A null current screen also qualifies, and the overlay receives that screen, possibly
            // null, as its parent.
            if (currentScreen == null
                    || currentScreen instanceof TitleScreen
                    || currentScreen instanceof PauseScreen
                    || currentScreen instanceof JoinMultiplayerScreen) {
                minecraft.m_91152_(new NexusQuickInviteOverlayScreen(currentScreen));
            }
        }
        // This is updated whether or not the overlay opened, so a key pressed on another screen
        // and kept held does not fire once that screen closes.
        wasShortcutKeyDown = keyDown;
    }

    /**
     * Bounds for the worlds-hub button, as {x, y, width, height} like every bounds array here.
     */
    public static int[] computeButtonBounds(Screen screen) {
        return computeRoleButtonBounds(screen, NexusMenuButton.ButtonRole.WORLDS_HUB);
    }

    /**
     * The multiplayer screen uses a two-button top bar; other screens use either the compact icon
     * dock or the full column, chosen by the profile's compact-title-dock flag. Both switches are
     * exhaustive over ButtonRole, so a new role needs a case in each.
     */
    public static int[] computeRoleButtonBounds(Screen screen, NexusMenuButton.ButtonRole role) {
        if (screen instanceof JoinMultiplayerScreen) {
            // Width is (f_96543_ - 220) / 2 clamped to 68..88. For f_96543_ = 400 that is 90, so
            // 88 and rightX = 400 - 88 - 6 = 306; for f_96543_ = 300 it is 40, so 68 and rightX
            // 226.
            int buttonWidth = Math.min(88, Math.max(68, (screen.f_96543_ - 220) / 2));
            int buttonHeight = 20;
            int horizontalMargin = 6;
            int topY = 6;
            int rightX = Math.max(horizontalMargin, screen.f_96543_ - buttonWidth - horizontalMargin);

            // WORLDS_HUB takes the left corner; every other role, including LIVE_INVITE_TOAST_JOIN
            // while an invite toast is active, takes the right corner with the same size.
            if (role == NexusMenuButton.ButtonRole.WORLDS_HUB) {
                return new int[]{horizontalMargin, topY, buttonWidth, buttonHeight};
            }
            return new int[]{rightX, topY, buttonWidth, buttonHeight};
        }

        int buttonWidth = 82;
        int horizontalMargin = 8;
        // This is the same anchor as baseY in renderScreenCharacterOverlay: f_96544_ = 240 gives
        // 108 on the title screen and 92 elsewhere.
        int topY = screen instanceof TitleScreen ? (screen.f_96544_ / 4) + 48 : (screen.f_96544_ / 4) + 32;
        // Kept at least 6 so a narrow screen never pushes the column off the left edge; f_96543_ =
        // 400 gives 310.
        int rightX = Math.max(6, screen.f_96543_ - buttonWidth - horizontalMargin);
        boolean compactTitleDock = NexusProfileManager.getInstance().isCompactTitleDock();

        if (compactTitleDock) {
            // The icon column sits 26 from the right, with 20x20 icons stacked every 24 below
            // topY.
            int dockX = Math.max(6, screen.f_96543_ - 26);
            // The account count is clamped to 1..3, so the switcher is 54, 74 or 94 wide: zero
            // accounts still give 54, and five give 94.
            int switcherWidth = 34 + (Math.max(1, Math.min(3, NexusProfileManager.getInstance().getSavedAccounts().size())) * 20);
            return switch (role) {
                case DOCK_LOGO_HUB -> new int[]{dockX, topY, 20, 20};
                case WORLDS_HUB -> new int[]{dockX, topY + 24, 20, 20};
                case BEDROCK_INVITES -> new int[]{dockX, topY + 48, 20, 20};
                case DOCK_PICTURES -> new int[]{dockX, topY + 72, 20, 20};
                case DOCK_SETTINGS -> new int[]{dockX, topY + 96, 20, 20};
                case SIDE_QUICK_HOST -> new int[]{dockX, topY + 120, 20, 20};
                // Roles with no place in the compact dock get a 1x1 box at -100,-100; they are
                // still injected but drawn off screen.
                case DOCK_WARDROBE -> new int[]{-100, -100, 1, 1};
                // The right edge lines up with the icon column at dockX + 20, and the top sits 24
                // above topY but not above 12.
                case ACCOUNT_SWITCHER -> new int[]{Math.max(6, dockX + 20 - switcherWidth), Math.max(12, topY - 24), switcherWidth, 20};
                case ADD_ACCOUNT_PLUS -> new int[]{-100, -100, 1, 1};
                case WARDROBE_LEFT_NEW -> new int[]{64, Math.min(screen.f_96544_ - 28, topY + 84), 20, 20};
                // The toast join box is the same in both layouts: 260x42, 6 in from the right
                // edge, with x never below 4.
                case LIVE_INVITE_TOAST_JOIN -> new int[]{Math.max(4, screen.f_96543_ - 266), 8, 260, 42};
            };
        }

        return switch (role) {
            // The logo hub sits 72 above topY but never above 14; f_96544_ = 240 on the title
            // screen gives 36.
            case DOCK_LOGO_HUB -> new int[]{rightX, Math.max(14, topY - 72), buttonWidth, 18};
            case WORLDS_HUB -> new int[]{rightX, topY, buttonWidth, 20};
            case BEDROCK_INVITES -> new int[]{rightX, topY + 24, buttonWidth, 20};
            case DOCK_PICTURES -> new int[]{rightX, topY + 48, buttonWidth, 20};
            case DOCK_SETTINGS -> new int[]{rightX, topY + 84, buttonWidth, 20};
            case SIDE_QUICK_HOST -> new int[]{rightX - 24, topY + 84, 20, 20};
            // Right-aligned to the column, with y capped at f_96544_ - 28 so the button stays at
            // least 28 above that value.
            case DOCK_WARDROBE -> new int[]{rightX + buttonWidth - 64, Math.min(screen.f_96544_ - 28, topY + 116), 64, 20};
            case ACCOUNT_SWITCHER -> new int[]{38, Math.max(14, topY - 72), 72, 18};
            case ADD_ACCOUNT_PLUS -> new int[]{111, Math.max(14, topY - 72), 13, 18};
            case WARDROBE_LEFT_NEW -> new int[]{38, Math.min(screen.f_96544_ - 28, topY + 116), 68, 20};
            case LIVE_INVITE_TOAST_JOIN -> new int[]{Math.max(4, screen.f_96543_ - 266), 8, 260, 42};
        };
    }

    /**
     * Draws with a fixed stage mouse point at x 55 and half of f_96544_. The 100 fallback for a
     * null screen is never drawn, because the overload returns on null.
     */
    public static void renderScreenCharacterOverlay(Screen screen, GuiGraphics graphics) {
        renderScreenCharacterOverlay(screen, graphics, 55, screen != null ? screen.f_96544_ / 2 : 100);
    }

    /**
     * Draws only on title and pause screens, at x 32. It returns when f_96543_ / 2 - 102 is under
     * 86, so f_96543_ must be at least 376; with 400, availableWidth is 98 and panelWidth is
     * min(86, 74) = 74.
     */
    public static void renderScreenCharacterOverlay(Screen screen, GuiGraphics graphics, int stageMouseX, int stageMouseY) {
        if (!(screen instanceof TitleScreen) && !(screen instanceof PauseScreen)) {
            return;
        }

        int horizontalMargin = 32;
        int availableWidth = screen.f_96543_ / 2 - 102;
        if (availableWidth < 86) {
            return;
        }

        try {
            NexusProfileManager profileManager = NexusProfileManager.getInstance();
            // The preset and logo are looked up from the ids stored in the profile on every frame.
            NexusSkinAndLogoManager.SkinPreset preset = NexusSkinAndLogoManager.SkinPreset.fromId(profileManager.getSelectedSkinId());
            NexusSkinAndLogoManager.BedrockLogo logo = NexusSkinAndLogoManager.BedrockLogo.fromId(profileManager.getSelectedLogoId());

            int baseY = screen instanceof TitleScreen ? (screen.f_96544_ / 4) + 48 : (screen.f_96544_ / 4) + 32;
            int panelWidth = Math.min(86, availableWidth - 24);
            // The stage top sits 38 above the button anchor but never above 36; f_96544_ = 240 on
            // the title screen gives 108 - 38 = 70.
            int stageTop = Math.max(36, baseY - 38);
            int panelHeight = 112;

            // The two calls on graphics.m_280168_() are paired by the finally, so they stay
            // balanced even if the stage render throws. The shader colour and blend state are
            // reset there too, so later menu drawing is not tinted.
            graphics.m_280168_().m_85836_();
            try {
                NexusLogosAndSkinsRenderer.renderCharacterStage(graphics, horizontalMargin, stageTop, panelWidth, panelHeight, preset, logo, false, stageMouseX, stageMouseY);
            } finally {
                graphics.m_280168_().m_85849_();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Called every tick for the current screen; it injects only the roles whose NexusMenuButton is
     * not already among the screen's children, so repeated calls add nothing. Title and pause
     * screens get the full set and the multiplayer screen gets two roles. Any screen gets the
     * invite-toast button while a toast is active.
     */
    public static void ensureButtonInjected(Screen screen) {
        if (screen == null) {
            return;
        }

        boolean isDockableScreen = screen instanceof TitleScreen
            || screen instanceof PauseScreen
            || screen instanceof JoinMultiplayerScreen;
        boolean hasInviteToast = NexusToastOverlay.hasActiveInviteToast();
        if (!isDockableScreen && !hasInviteToast) {
            return;
        }

        // Screens whose class name contains "replaymod", case-insensitively, are never modified,
        // not even for the invite toast.
        if (screen.getClass().getName().toLowerCase().contains("replaymod")) {
            return;
        }

        try {
            List<?> children = new ArrayList<>(screen.m_6702_());
            Set<NexusMenuButton.ButtonRole> existingRoles = EnumSet.noneOf(NexusMenuButton.ButtonRole.class);
            for (Object child : children) {
                if (child instanceof NexusMenuButton nexusButton) {
                    existingRoles.add(nexusButton.getRole());
                }
            }

            if (hasInviteToast) {
                injectRoleIfMissing(screen, existingRoles, NexusMenuButton.ButtonRole.LIVE_INVITE_TOAST_JOIN);
            }

            if (!isDockableScreen) {
                return;
            }

            if (screen instanceof JoinMultiplayerScreen) {
                injectRoleIfMissing(screen, existingRoles, NexusMenuButton.ButtonRole.WORLDS_HUB);
                injectRoleIfMissing(screen, existingRoles, NexusMenuButton.ButtonRole.BEDROCK_INVITES);
                return;
            }

            // Array order is the order in which missing buttons are appended to the screen's
            // lists. injectRoleIfMissing does not update existingRoles, so each role must appear
            // once here.
            for (NexusMenuButton.ButtonRole role : new NexusMenuButton.ButtonRole[] {
                NexusMenuButton.ButtonRole.DOCK_LOGO_HUB,
                NexusMenuButton.ButtonRole.WORLDS_HUB,
                NexusMenuButton.ButtonRole.BEDROCK_INVITES,
                NexusMenuButton.ButtonRole.DOCK_WARDROBE,
                NexusMenuButton.ButtonRole.DOCK_PICTURES,
                NexusMenuButton.ButtonRole.DOCK_SETTINGS,
                NexusMenuButton.ButtonRole.ACCOUNT_SWITCHER,
                NexusMenuButton.ButtonRole.ADD_ACCOUNT_PLUS,
                NexusMenuButton.ButtonRole.WARDROBE_LEFT_NEW,
                NexusMenuButton.ButtonRole.SIDE_QUICK_HOST
            }) {
                injectRoleIfMissing(screen, existingRoles, role);
            }
        } catch (Throwable throwable) {
            LOGGER.debug("[ZalbeBex] Could not inject NexusMenuButton: {}", throwable.getMessage());
        }
    }

    private static void injectRoleIfMissing(Screen screen, Set<NexusMenuButton.ButtonRole> existingRoles, NexusMenuButton.ButtonRole role) {
        if (existingRoles.contains(role)) {
            return;
        }

        // Bounds are computed once here, at injection time, from the screen's current size and the
        // profile's dock flag.
        int[] bounds = computeRoleButtonBounds(screen, role);
        NexusMenuButton button = new NexusMenuButton(bounds[0], bounds[1], bounds[2], bounds[3], screen, role);
        injectWidgetIntoScreen(screen, button);
    }

    // Adds the button to the screen's private widget lists via reflection; lists that were
    // not recognised by type or name fall back to any list holding renderables or narratables.
    private static void injectWidgetIntoScreen(Screen screen, NexusMenuButton button) {
        boolean injectedIntoList = false;
        boolean injectedIntoRenderables = false;
        boolean injectedIntoNarratables = false;

        // Only fields declared on Screen itself are scanned, not those of the subclass. A field is
        // classified by its generic type name first, then by its field name, and the first
        // matching branch wins.
        for (Field field : Screen.class.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    List<Object> list = (List<Object>) field.get(screen);
                    if (list != null) {
                        String typeName = field.getGenericType().getTypeName();
                        if (typeName.contains("Renderable") || field.getName().equals("renderables")) {
                            // The contains check keeps a repeated injection from adding the same
                            // button twice.
                            if (!list.contains(button)) {
                                list.add(button);
                            }
                            injectedIntoRenderables = true;
                        } else if (typeName.contains("GuiEventListener") || field.getName().equals("children")) {
                            if (!list.contains(button)) {
                                list.add(button);
                            }
                            injectedIntoList = true;
                        } else if (typeName.contains("NarratableEntry") || field.getName().equals("narratables")) {
                            if (!list.contains(button)) {
                                list.add(button);
                            }
                            injectedIntoNarratables = true;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // With no children-like field found, the list from screen.m_6702_() is used instead; if
        // that list rejects additions, the catch simply skips it.
        if (!injectedIntoList) {
            try {
                ((List<Object>) (List<?>) screen.m_6702_()).add(button);
            } catch (Throwable ignored) {
            }
        }

        // A list qualifies when its first element is a Renderable or NarratableEntry; an empty
        // List field of any element type also receives the button.
        if (!injectedIntoRenderables || !injectedIntoNarratables) {
            for (Field field : Screen.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        List<Object> list = (List<Object>) field.get(screen);
                        if (list != null && !list.contains(button)) {
                            if (!list.isEmpty()) {
                                Object first = list.get(0);
                                if (first instanceof Renderable || first instanceof NarratableEntry) {
                                    list.add(button);
                                }
                            } else {
                                list.add(button);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

}
