/*
 * Shows a centred panel listing players that the cloud directory returns for the current search
 * text, with scrolling, a growing "show more" limit and one-click invites per row. The list is
 * queried again from NexusCloudDirectoryClient on every render, scroll, click and Enter press. All
 * four paths use the same geometry: rows start at panelY + 62, sit 15 or 18 pixels apart, and are
 * windowed by scrollOffset and getViewportRowCapacity. Invites go through sendZeroCodeInviteByName
 * and then sendInviteToFriend, and the lower-cased name is recorded so its row shows a checkmark.
 * When an invite is pending, a Join button connects with its share code or its host address and
 * port.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Compact invite panel listing registered players with search, scrolling and one-click invites.
 */
public final class NexusQuickInviteOverlayScreen extends Screen {
    private final Screen parentScreen;
    private EditBox searchBox;
    private String searchFilter = "";
    private boolean listeningForKeybind = false;

    /**
     * Lower-cased usernames invited by this screen object; nothing removes entries, so checkmarks
     * stay across searches.
     */
    private final Set<String> invitedThisSession = new HashSet<>();
    /**
     * Upper bound on how many matching rows can be shown at all; each "show more" click raises it
     * by 10 and nothing lowers it.
     */
    private int visibleLimit = 10;
    /**
     * Index of the first drawn row; the search listener resets it to 0, and render clamps it when
     * results shrink.
     */
    private int scrollOffset = 0;
    /**
     * Panel geometry is set in m_7856_ and read by the hit tests, scroll handling and rendering;
     * all four fields stay 0 until then.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public NexusQuickInviteOverlayScreen(Screen parentScreen) {
        super(Component.m_237113_("Invite Friends"));
        this.parentScreen = parentScreen;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager profile = NexusProfileManager.getInstance();
        NexusNetworkManager net = NexusNetworkManager.getInstance();
        // Networking and the directory client are started before any list query. The sync runs
        // asynchronously, so the list may change between frames.
        net.initialize();
        NexusCloudDirectoryClient.getInstance().ensureStarted();
        NexusCloudDirectoryClient.getInstance().triggerSilentSyncAsync();

        this.panelW = 228;
        // Height is f_96544_ minus 16, clamped to 208..242. For 200 this gives 184, raised to 208,
        // and panelY becomes (200 - 208) / 2 = -4.
        this.panelH = Math.min(242, Math.max(208, this.f_96544_ - 16));
        this.panelX = (this.f_96543_ - this.panelW) / 2;
        this.panelY = (this.f_96544_ - this.panelH) / 2;

        // Search bar
        this.searchBox = new EditBox(this.f_96547_, panelX + 26, panelY + 34, panelW - 42, 12, Component.m_237113_("Search"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(32);
        this.searchBox.m_94144_(searchFilter);
        // Each edit stores the text, treating null as empty, and jumps back to the top so the
        // offset cannot point past a shorter result list.
        this.searchBox.m_94151_(str -> {
            this.searchFilter = str != null ? str : "";
            this.scrollOffset = 0;
        });
        this.m_142416_(searchBox);

        // A Join button plus Done appears only when an invite is pending; otherwise a single
        // centred Done button is added.
        InvitePacket pendingInvite = getActiveInvitePacket(profile);
        if (pendingInvite != null) {
            int bw = 94;
            int by = panelY + panelH - 23;
            this.m_142416_(NexusStudioWidgets.btn(panelX + 14, by, bw, 18, "↗ Join " + pendingInvite.getHostUsername(), NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> {
                String code = !pendingInvite.getShareCode().isBlank() ? pendingInvite.getShareCode() : pendingInvite.getHostAddress() + ":" + pendingInvite.getTunnelPort();
                // The invite leaves the profile before the connection is attempted, so it is gone
                // whatever that attempt does.
                profile.removeInvite(pendingInvite.getHostUsername());
                net.connectToRemoteWorld(code, parentScreen);
            }));
            this.m_142416_(NexusStudioWidgets.btn(panelX + panelW - 108, by, 94, 18, "Done", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
                Minecraft.m_91087_().m_91152_(parentScreen);
            }));
        } else {
            int bw = 88;
            int by = panelY + panelH - 23;
            this.m_142416_(NexusStudioWidgets.btn(panelX + (panelW - bw) / 2, by, bw, 18, "Done", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
                Minecraft.m_91087_().m_91152_(parentScreen);
            }));
        }
    }

    private InvitePacket getActiveInvitePacket(NexusProfileManager profile) {
        List<InvitePacket> incoming = profile.getIncomingInvites();
        if (!incoming.isEmpty()) return incoming.get(0);
        NexusToastOverlay.ToastItem lastToast = NexusToastOverlay.getLatestInviteToast();
        if (lastToast != null && lastToast.isClickableInvite()) {
            return new InvitePacket("toast", lastToast.inviteHostUser(), "#1000", lastToast.inviteWorldName(), "127.0.0.1", 25565, lastToast.inviteShareCode(), 0, true, lastToast.createdAtMs());
        }
        return null;
    }

    /**
     * Skips null entries and blank usernames. It replaces null tag, skin, world and share code
     * with "#1000" or empty strings, so later isBlank checks always get a non-null string.
     */
    private List<InviteRowItem> collectRealMatchingPlayers() {
        // Only real registered accounts from the cloud directory are listed.
        List<NexusCloudDirectoryClient.CloudPlayerEntry> matches = NexusCloudDirectoryClient.getInstance().queryRealPlayers(searchFilter);
        List<InviteRowItem> rows = new ArrayList<>(matches.size());
        for (NexusCloudDirectoryClient.CloudPlayerEntry entry : matches) {
            if (entry == null || entry.username() == null || entry.username().isBlank()) continue;
            boolean hosting = entry.isHostingNow();
            boolean online = entry.isOnlineNow();
            rows.add(new InviteRowItem(
                    entry.username(),
                    entry.nexusTag() != null ? entry.nexusTag() : "#1000",
                    entry.skinId() != null ? entry.skinId() : "",
                    online,
                    hosting,
                    entry.hostedWorldName() != null ? entry.hostedWorldName() : "",
                    entry.shareCode() != null ? entry.shareCode() : ""
            ));
        }
        return rows;
    }

    /**
     * Does nothing for nameless rows. A non-blank skin id is copied onto the friend entry before
     * sending. The name is marked invited even when sendZeroCodeInviteByName returns null.
     */
    private void inviteRow(InviteRowItem row) {
        if (row == null || row.username() == null || row.username().isBlank()) return;
        NexusNetworkManager net = NexusNetworkManager.getInstance();
        FriendEntry friend = net.sendZeroCodeInviteByName(row.username(), row.shareCode());
        if (friend != null) {
            if (row.skinId() != null && !row.skinId().isBlank()) friend.setSkinId(row.skinId());
            net.sendInviteToFriend(friend);
        }
        this.invitedThisSession.add(row.username().toLowerCase(Locale.ROOT));
    }

    /**
     * Scrolls only when the visible slice exceeds the viewport, moving one row per event; negative
     * delta moves down. With 10 visible and capacity 8, the offset stays within 0..2. The event is
     * consumed even at either end.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        List<InviteRowItem> rows = collectRealMatchingPlayers();
        int totalVisible = Math.min(rows.size(), this.visibleLimit);
        int actualMax = getViewportRowCapacity(rows.size() > this.visibleLimit);
        
        if (totalVisible > actualMax) {
            if (delta < 0) {
                this.scrollOffset = Math.min(totalVisible - actualMax, this.scrollOffset + 1);
            } else if (delta > 0) {
                this.scrollOffset = Math.max(0, this.scrollOffset - 1);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Takes the height between panelY + 64 and panelY + panelH - 28, minus 18 when a more button
     * exists, divides it by 15 and clamps it to 5..10. With panelH 242 that is 150 / 15 = 10, or
     * 132 / 15 = 8 with the button. With 208 it is 116 / 15 = 7, or 98 / 15 = 6.
     */
    private int getViewportRowCapacity(boolean hasMoreButton) {
        int headerBottom = panelY + 64;
        int footerTop = panelY + panelH - 28;
        int btnHeight = hasMoreButton ? 18 : 0;
        int availableHeight = footerTop - headerBottom - btnHeight;
        return Math.max(5, Math.min(10, availableHeight / 15));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The toast overlay gets the click first; when it handles the click, no row or button
        // below is tested.
        if (NexusToastOverlay.handleMouseClick(mouseX, mouseY, this.f_96543_, this.parentScreen)) return true;

        int lx = panelX + 12;
        int lw = panelW - 26;
        int baseStartY = panelY + 62;
        List<InviteRowItem> filtered = collectRealMatchingPlayers();
        boolean hasMoreButton = filtered.size() > visibleLimit;
        int totalVisible = Math.min(filtered.size(), visibleLimit);
        int maxCapacity = getViewportRowCapacity(hasMoreButton);
        // Rows are 15 apart when more than 6 are visible, otherwise 18. The hit box is 2 shorter,
        // so the gap between rows triggers nothing.
        int rowH = totalVisible > 6 ? 15 : 18;
        int rowDrawH = rowH - 2;
        // Only rows inside the scrolled window are tested, matching render. The first row under
        // the cursor is invited and the click is consumed.
        int last = Math.min(totalVisible, scrollOffset + maxCapacity);

        int currentY = baseStartY;
        for (int i = scrollOffset; i < last; i++) {
            if (mouseX >= lx && mouseX <= lx + lw && mouseY >= currentY && mouseY <= currentY + rowDrawH) {
                inviteRow(filtered.get(i));
                return true;
            }
            currentY += rowH;
        }

        if (hasMoreButton) {
            // Same 15-pixel strip that render draws 43 above the panel bottom. Raising
            // visibleLimit leaves scrollOffset unchanged.
            int moreY = panelY + panelH - 43;
            if (mouseX >= lx && mouseX <= lx + lw && mouseY >= moreY && mouseY <= moreY + 15) {
                this.visibleLimit += 10;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        NexusProfileManager profile = NexusProfileManager.getInstance();
        // While listening, the very next key ends listening and is consumed. Any key but Escape
        // becomes the stored quick-invite key.
        if (listeningForKeybind) {
            listeningForKeybind = false;
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) profile.setQuickInviteKeyCode(keyCode);
            this.m_232761_();
            return true;
        }

        // Enter invites the first match. With no match but non-blank search text, it sends a
        // direct invite to the trimmed text and records the name only if a friend entry came back.
        // Empty search text with no matches falls through.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            List<InviteRowItem> filtered = collectRealMatchingPlayers();
            if (!filtered.isEmpty()) {
                inviteRow(filtered.get(0));
                return true;
            } else if (searchFilter != null && !searchFilter.trim().isEmpty()) {
                FriendEntry direct = NexusNetworkManager.getInstance().sendZeroCodeInviteByName(searchFilter.trim(), "");
                if (direct != null) {
                    NexusNetworkManager.getInstance().sendInviteToFriend(direct);
                    invitedThisSession.add(direct.getUsername().toLowerCase(Locale.ROOT));
                }
                return true;
            }
        }

        // Escape always returns to the parent. The quick-invite key does too, but only when
        // searchBox is null or m_93696_ is false for it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || (keyCode == profile.getQuickInviteKeyCode() && (searchBox == null || !searchBox.m_93696_()))) {
            Minecraft.m_91087_().m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: backdrop, then three nested rectangles form the border, then header,
        // search frame and list, and finally widgets and toasts on top.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x55000000);

        // Panel border and background
        graphics.m_280509_(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xFF0A0A0A);
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF424242);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0xFF212121);

        // Centered Header text
        graphics.m_280137_(this.f_96547_, "Invite Friends", panelX + panelW / 2, panelY + 11, 0xFFFFFFFF);

        // Search box
        int by = panelY + 29;
        int sw = panelW - 24;
        int sx = panelX + 12;
        graphics.m_280509_(sx, by, sx + sw, by + 18, 0xFF141414);
        graphics.m_280509_(sx + 1, by + 1, sx + sw - 1, by + 17, 0xFF313233);

        // Search icon
        NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_SEARCH_7X, sx + 5, by + 5, 7, 7, 0xFFA0A2A6);

        // The hint shows only when the filter is empty and the box is absent or m_93696_ is false.
        if ((searchFilter == null || searchFilter.isEmpty()) && (searchBox == null || !searchBox.m_93696_())) {
            graphics.m_280056_(this.f_96547_, "Search player name (Bedrock style)...", sx + 15, by + 5, 0xFFA0A2A6, false);
        }

        int lx = panelX + 12;
        int lw = panelW - 26;

        List<InviteRowItem> filtered = collectRealMatchingPlayers();
        boolean hasSearch = searchFilter != null && !searchFilter.trim().isEmpty();
        int totalFiltered = filtered.size();
        // With search text, the title counts all matches; without it, it shows shown-of-total,
        // e.g. 25 matches with visibleLimit 10 gives "(10/25)".
        String sectionTitle = hasSearch ? "Bedrock Search Options (" + totalFiltered + ")" : "Real Registered Players (" + Math.min(totalFiltered, visibleLimit) + "/" + totalFiltered + ")";
        NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, lx, panelY + 51, lw, sectionTitle);

        int startY = panelY + 62;

        if (filtered.isEmpty()) {
            // The welcome text needs both an empty search and the directory reporting the current
            // user as first player. Every other empty result points at Enter's direct invite.
            if (!hasSearch && NexusCloudDirectoryClient.getInstance().isCurrentUserFirstPlayerEver()) {
                graphics.m_280137_(this.f_96547_, "🌟 أنت أول شخص يلعب المود حالياً!", panelX + panelW / 2, startY + 26, 0xFFFACC15);
                graphics.m_280137_(this.f_96547_, "You are the first person playing the mod!", panelX + panelW / 2, startY + 40, 0xFF38BDF8);
                graphics.m_280137_(this.f_96547_, "أي لاعب يحمّل المود وينشئ حساباً سيظهر هنا تلقائياً", panelX + panelW / 2, startY + 56, 0xFF9CA3AF);
            } else {
                graphics.m_280137_(this.f_96547_, "لا يوجد لاعب مطابق لـ \"" + searchFilter.trim() + "\"", panelX + panelW / 2, startY + 24, 0xFF9CA3AF);
                graphics.m_280137_(this.f_96547_, "اضغط Enter لإرسال دعوة مباشرة لهذا الاسم", panelX + panelW / 2, startY + 38, 0xFF787A7E);
            }
        } else {
            boolean hasMoreButton = filtered.size() > visibleLimit;
            int totalVisible = Math.min(filtered.size(), visibleLimit);
            int maxCapacity = getViewportRowCapacity(hasMoreButton);
            // Pulls the offset back when results shrink below it. For example, offset 2 with 7
            // visible and capacity 7 becomes 0.
            if (scrollOffset > Math.max(0, totalVisible - maxCapacity)) {
                scrollOffset = Math.max(0, totalVisible - maxCapacity);
            }
            int rowH = totalVisible > 6 ? 15 : 18;
            int rowDrawH = rowH - 2;

            int last = Math.min(totalVisible, scrollOffset + maxCapacity);
            for (int i = scrollOffset; i < last; i++) {
                renderInviteFriendRow(graphics, filtered.get(i), lx, startY, lw, rowDrawH, mouseX, mouseY);
                startY += rowH;
            }

            if (hasMoreButton) {
                int moreY = panelY + panelH - 43;
                int moreH = 15;
                boolean moreHovered = mouseX >= lx && mouseX <= lx + lw && mouseY >= moreY && mouseY <= moreY + moreH;
                graphics.m_280509_(lx, moreY, lx + lw, moreY + moreH, moreHovered ? 0xFF2563EB : 0xFF1D4ED8);
                graphics.m_280137_(this.f_96547_, "▼ Show More / عرض المزيد (+" + (filtered.size() - visibleLimit) + ")", lx + lw / 2, moreY + 4, 0xFFFFFFFF);
            }

            int scrollbarX = panelX + panelW - 11;
            int scrollbarTop = panelY + 62;
            // The track ends 28 above the panel bottom, or 46 when the more strip occupies that
            // space.
            int scrollbarBottom = panelY + panelH - (hasMoreButton ? 28 + 18 : 28);
            graphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + 2, scrollbarBottom, 0xFF2E2F30);

            if (totalVisible > maxCapacity) {
                int trackHeight = scrollbarBottom - scrollbarTop;
                // Thumb size is proportional with a 14-pixel floor. With track 134, capacity 8 and
                // 10 visible, it is 107 high. Offset 1 of 2 places it (134 - 107) * 1 / 2 = 13
                // below the top.
                int thumbHeight = Math.max(14, (trackHeight * maxCapacity) / Math.max(1, totalVisible));
                int maxScroll = Math.max(1, totalVisible - maxCapacity);
                int thumbY = scrollbarTop + (trackHeight - thumbHeight) * scrollOffset / maxScroll;
                graphics.m_280509_(scrollbarX, thumbY, scrollbarX + 2, thumbY + thumbHeight, 0xFF38BDF8);
            } else {
                graphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + 2, scrollbarBottom, 0xFF58595A);
            }
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Drawn after the superclass so toasts stay above the widgets.
        NexusToastOverlay.render(graphics, this.f_96543_);
    }

    private void renderInviteFriendRow(GuiGraphics graphics, InviteRowItem row, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        NexusStudioWidgets.drawBeveledStoneBox(graphics, x, y, w, h, hovered);

        // An explicit skin id wins; otherwise a preset is derived from the username.
        NexusSkinAndLogoManager.SkinPreset skin = row.skinId() != null && !row.skinId().isBlank() ? NexusSkinAndLogoManager.SkinPreset.fromId(row.skinId()) : NexusSkinAndLogoManager.SkinPreset.forUsername(row.username());

        // Small player face, sized to the row height
        int faceSize = Math.min(9, h - 4);
        NexusLogosAndSkinsRenderer.renderPlayerSkinFace(graphics, x + 5, y + (h - faceSize) / 2, faceSize, skin);

        // Tiny status dot: hosting, online or offline
        int dotColor = row.hostingLan() ? 0xFF38BDF8 : (row.online() ? 0xFF22C55E : 0xFF9CA3AF);
        graphics.m_280509_(x + 16, y + (h - 3) / 2, x + 19, y + (h - 3) / 2 + 3, dotColor);

        // Row text, vertically centered
        int textY = y + Math.max(2, (h - 8) / 2);
        graphics.m_280056_(this.f_96547_, row.username(), x + 22, textY, 0xFFFFFFFF, true);

        if (row.hostingLan() && row.worldName() != null && !row.worldName().isBlank()) {
            String wTag = "🌐 " + row.worldName();
            // The limit counts UTF-16 units, and the globe plus space use 3 of them, leaving 11
            // for the world name. The tag is right-aligned 18 pixels from the edge to clear the
            // invite box.
            if (wTag.length() > 14) wTag = wTag.substring(0, 14);
            int ww = this.f_96547_.m_92895_(wTag);
            graphics.m_280056_(this.f_96547_, wTag, x + w - 18 - ww, textY, 0xFF38BDF8, false);
        }

        // Invite button box, vertically centered
        int bs = Math.min(11, h - 2);
        int iconX = x + w - bs - 3;
        int iconY = y + (h - bs) / 2;
        graphics.m_280509_(iconX, iconY, iconX + bs, iconY + bs, 0xFF202122);
        graphics.m_280509_(iconX + 1, iconY + 1, iconX + bs - 1, iconY + bs - 1, hovered ? 0xFF555658 : 0xFF434446);

        // Uses the same lower-cased key that inviteRow and the Enter handler add, so case
        // differences still match.
        if (this.invitedThisSession.contains(row.username().toLowerCase(Locale.ROOT))) {
            NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_CHECKMARK_8X6, iconX + 2, iconY + 2, 8, 6, 0xFF22C55E);
        } else {
            // Plus icon centered in the box
            NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_PLUS_5X5, iconX + (bs - 5) / 2, iconY + (bs - 5) / 2, 5, 5, 0xFFFFFFFF);
        }
    }

    /**
     * One list row. hostingLan drives the blue dot and world tag, and shareCode is handed to
     * sendZeroCodeInviteByName when the row is invited.
     */
    private record InviteRowItem(
            String username,
            String nexusTag,
            String skinId,
            boolean online,
            boolean hostingLan,
            String worldName,
            String shareCode
    ) {}
}
