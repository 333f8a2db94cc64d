/*
 * Keeps a shared, newest-first list of up to four custom toast cards that are drawn in the
 * top-right corner. Plain notifications last 6.5 seconds. Invite cards last 18 seconds and carry a
 * share code, which makes them clickable. Clicking an invite card, or calling
 * acceptLatestInviteNow, removes the card and its stored invite, then connects to the remote world
 * through NexusNetworkManager. render and handleMouseClick compute the same stacked geometry
 * independently, so their size and offset formulas must stay in step, and only render drops
 * expired cards.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusNetworkManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Toast notification overlay with click-to-accept invitations.
 */
public final class NexusToastOverlay {

    /**
     * An empty inviteShareCode marks a plain notification; pushToast always passes empty strings
     * for the three invite fields.
     */
    public record ToastItem(String title, String subtitle,
                            long createdAtMs, long durationMs,
                            String inviteShareCode, String inviteHostUser, String inviteWorldName) {
        public boolean isClickableInvite() {
            return inviteShareCode != null && !inviteShareCode.isBlank();
        }
    }

    /**
     * Index 0 is the newest card. The copy-on-write list lets render remove expired items while
     * iterating, because its iterator walks a snapshot.
     */
    private static final CopyOnWriteArrayList<ToastItem> ACTIVE_TOASTS = new CopyOnWriteArrayList<>();

    private NexusToastOverlay() {
    }

    public static void pushToast(String title, String subtitle) {
        // When toasts are muted the toast is dropped entirely, not just hidden.
        if (NexusProfileManager.getInstance().isMuteToasts()) {
            return;
        }
        ACTIVE_TOASTS.add(0, new ToastItem(title, subtitle, System.currentTimeMillis(), 6500L, "", "", ""));
        // Trims from the tail, so the oldest cards are discarded once a fifth is added.
        while (ACTIVE_TOASTS.size() > 4) {
            ACTIVE_TOASTS.remove(ACTIVE_TOASTS.size() - 1);
        }
    }

    /**
     * Pushes a clickable invite toast card, replacing an older invite from the same host.
     */
    public static void pushInviteToast(String title, String subtitle, String shareCode, String hostUser, String worldName) {
        // A null share code becomes empty, which yields a non-clickable card, while null or blank
        // names fall back to default labels.
        String safeShare = shareCode != null ? shareCode.trim() : "";
        String safeHost = hostUser != null ? hostUser.trim() : "Friend";
        String safeWorld = worldName != null && !worldName.isBlank() ? worldName.trim() : "Cloud LAN World";

        // Removing earlier invites from the same host, case-insensitively, keeps one live card per
        // host.
        ACTIVE_TOASTS.removeIf(t -> t.isClickableInvite() && safeHost.equalsIgnoreCase(t.inviteHostUser()));
        ACTIVE_TOASTS.add(0, new ToastItem(title, subtitle, System.currentTimeMillis(), 18000L, safeShare, safeHost, safeWorld));

        while (ACTIVE_TOASTS.size() > 4) {
            ACTIVE_TOASTS.remove(ACTIVE_TOASTS.size() - 1);
        }

        // Also show a system toast and a chat message for the invite
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                // The system toast and chat lines are queued with mc.execute so they run on the
                // client thread. Any failure there or in reaching the client is swallowed, so the
                // card already added stays in place.
                mc.execute(() -> {
                    try {
                        NexusProfileManager pm = NexusProfileManager.getInstance();
                        boolean ar = pm.isArabicUi();
                        String keyLabel = pm.getQuickInviteKeyName();

                        // The mute setting is checked again here because pushInviteToast does not
                        // check it before adding its own card.
                        if (mc.m_91300_() != null && !pm.isMuteToasts()) {
                            SystemToast.m_94869_(mc.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                    Component.m_237113_(ar ? "◆ دعوة من " + safeHost : "◆ Invite from " + safeHost),
                                    Component.m_237113_(ar ? "اضغط [" + keyLabel + "] أو الإشعار لدخول عالم " + safeWorld : "Press [" + keyLabel + "] or Click Toast to join " + safeWorld));
                        }

                        if (mc.f_91065_ != null) {
                            String chatMsg = ar
                                    ? "§a§l◆ دعوة من §e" + safeHost + " §aلعالم §b" + safeWorld + "§a! اضغط §e[" + keyLabel + "] §aأو الإشعار للانضمام فوراً!"
                                    : "§a§l◆ Invite from §e" + safeHost + " §ato §b" + safeWorld + "§a! Press §e[" + keyLabel + "] §aor Click Toast to Join Now!";
                            mc.f_91065_.m_93063_(Component.m_237113_(chatMsg), false);
                            if (mc.f_91065_.m_93076_() != null) {
                                mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(chatMsg));
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean hasActiveInviteToast() {
        return getLatestInviteToast() != null;
    }

    /**
     * Scans from the front, so this returns the newest invite still inside its 18-second window.
     * Expired cards are skipped but not removed here.
     */
    public static ToastItem getLatestInviteToast() {
        long now = System.currentTimeMillis();
        for (ToastItem item : ACTIVE_TOASTS) {
            if (item.isClickableInvite() && (now - item.createdAtMs()) <= item.durationMs()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Prefers the newest live invite card. Otherwise it falls back to the first invite stored in
     * the profile, and it returns false only when neither exists.
     */
    public static boolean acceptLatestInviteNow(Screen currentScreen) {
        ToastItem item = getLatestInviteToast();
        if (item != null && item.isClickableInvite()) {
            ACTIVE_TOASTS.remove(item);
            NexusProfileManager.getInstance().removeInvite(item.inviteHostUser());
            NexusNetworkManager.getInstance().connectToRemoteWorld(item.inviteShareCode(), currentScreen);
            return true;
        }

        // Fallback: Check profile invitation list if toast is gone but invite is still active
        List<InvitePacket> invites = NexusProfileManager.getInstance().getIncomingInvites();
        if (!invites.isEmpty()) {
            InvitePacket invite = invites.get(0);
            // When the stored invite has no share code, host address and tunnel port are joined as
            // "host:port" and passed to connectToRemoteWorld instead.
            String share = !invite.getShareCode().isBlank()
                    ? invite.getShareCode()
                    : invite.getHostAddress() + ":" + invite.getTunnelPort();
            NexusProfileManager.getInstance().removeInvite(invite.getHostUsername());
            NexusNetworkManager.getInstance().connectToRemoteWorld(share, currentScreen);
            return true;
        }
        return false;
    }

    public static boolean handleMouseClick(double mouseX, double mouseY, int screenWidth, Screen currentScreen) {
        if (ACTIVE_TOASTS.isEmpty()) return false;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91062_ == null) return false;
        Font font = mc.f_91062_;
        long now = System.currentTimeMillis();
        // Toasts start lower on the two screens that have the unified top bar. This must match
        // render, or clicks would miss the drawn cards.
        int startY = (mc.f_91080_ instanceof NexusMainScreen || mc.f_91080_ instanceof NexusRegistrationScreen) ? 36 : 8;

        for (ToastItem item : ACTIVE_TOASTS) {
            // Expired cards are skipped without moving startY down, just as render removes them
            // without advancing.
            if ((now - item.createdAtMs()) > item.durationMs()) continue;

            // Width is the wider of title and subtitle plus 28, clamped to 210..300. A 150-pixel
            // title gives 178, which rises to the 210 minimum.
            int toastW = Math.max(210, Math.min(Math.max(font.m_92895_(item.title()) + 28, font.m_92895_(item.subtitle()) + 28), 300));
            int toastH = item.isClickableInvite() ? 42 : 32;
            int toastX = Math.max(4, screenWidth - toastW - 6);

            // A hit on a plain toast is not consumed; the loop moves on to the next card and the
            // method may still return false.
            if (mouseX >= toastX && mouseX <= toastX + toastW && mouseY >= startY && mouseY <= startY + toastH) {
                if (item.isClickableInvite()) {
                    ACTIVE_TOASTS.remove(item);
                    NexusProfileManager.getInstance().removeInvite(item.inviteHostUser());
                    NexusNetworkManager.getInstance().connectToRemoteWorld(item.inviteShareCode(), currentScreen);
                    return true;
                }
            }
            startY += toastH + 4;
        }
        return false;
    }

    public static void render(GuiGraphics graphics, int screenWidth) {
        // The same client, font and startY checks as handleMouseClick keep the hit areas matching
        // what is painted.
        if (ACTIVE_TOASTS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91062_ == null) return;
        Font font = mc.f_91062_;

        long now = System.currentTimeMillis();
        boolean ar = NexusProfileManager.getInstance().isArabicUi();
        int startY = (mc.f_91080_ instanceof NexusMainScreen || mc.f_91080_ instanceof NexusRegistrationScreen) ? 36 : 8;

        for (ToastItem item : ACTIVE_TOASTS) {
            if ((now - item.createdAtMs()) > item.durationMs()) {
                ACTIVE_TOASTS.remove(item);
                continue;
            }

            int toastW = Math.max(210, Math.min(Math.max(font.m_92895_(item.title()) + 28, font.m_92895_(item.subtitle()) + 28), 300));
            int toastH = item.isClickableInvite() ? 42 : 32;
            int toastX = Math.max(4, screenWidth - toastW - 6);

            int accentColor = item.isClickableInvite() ? NexusStudioWidgets.COL_ACCENT_GREEN : 0xFF3B82F6;
            // Three nested fills, each one pixel smaller, draw an outer border, an edge and the
            // body. A 2-pixel accent strip then goes down the left side.
            graphics.m_280509_(toastX - 1, startY - 1, toastX + toastW + 1, startY + toastH + 1, 0xFF0A0A0A);
            graphics.m_280509_(toastX, startY, toastX + toastW, startY + toastH, 0xFF424242);
            graphics.m_280509_(toastX + 1, startY + 1, toastX + toastW - 1, startY + toastH - 1, 0xFF212121);
            graphics.m_280509_(toastX + 1, startY + 1, toastX + 3, startY + toastH - 1, accentColor);

            NexusStudioWidgets.drawGreenDiamondIcon(graphics, toastX + 9, startY + 9);
            NexusStudioWidgets.drawFourSquareAccountLogo(graphics, toastX + 16, startY + 5, 9);

            graphics.m_280056_(font, item.title(), toastX + 28, startY + 5, 0xFFFFFFFF, true);
            graphics.m_280056_(font, item.subtitle(), toastX + 8, startY + 16, 0xFFA0A2A6, false);

            // Only invite cards get the extra 10 pixels of height, used for the join bar at +26.
            if (item.isClickableInvite()) {
                String link = ar ? "↗ اضغط هنا للانضمام الفوري لعالم صديقك" : "↗ Click to Join Game Now";
                NexusStudioWidgets.drawBeveledBlueBox(graphics, toastX + 6, startY + 26, toastW - 12, 13, false);
                graphics.m_280137_(font, link, toastX + toastW / 2, startY + 29, 0xFFFFFFFF);
            }

            startY += toastH + 4;
        }
    }
}
