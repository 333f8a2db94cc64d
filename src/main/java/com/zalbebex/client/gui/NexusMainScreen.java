/*
 * Builds and draws a screen that lists joinable open worlds, searches players by partial name,
 * joins a password-protected world or publishes the current one. m_7856_ computes the layout
 * fields and branches on activeModal. In list mode it adds the search box, cloud-player buttons, a
 * scrolling column of JOIN buttons and a bottom bar; otherwise it builds one of two modal forms.
 * m_88315_ rebuilds the same world list with the same row geometry and scroll offset to paint rows
 * behind those buttons, so both methods must agree on order and sizes. m_86600_ polls a hash of
 * friend and invite state and calls m_232761_ when it changes while no modal is open.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.PresenceState;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class NexusMainScreen extends Screen {
    private final Screen parent;

    /**
     * NONE shows the list view; the other two values choose which form m_7856_ builds and which
     * card title m_88315_ draws.
     */
    private enum ModalMode { NONE, JOIN_PASSWORD_WORLD, CREATE_HOST_WORLD }
    private ModalMode activeModal = ModalMode.NONE;

    private EditBox liveSearchBox;
    private String partialSearchQuery = "";
    /**
     * Set while the saved query is written into a fresh search box, so the responder does not take
     * that restore as typing, reset the scroll and call m_232761_.
     */
    private boolean suppressSearchResponder = false;

    private EditBox modalHostOrCodeBox;
    private EditBox modalPasswordBox;

    private int worldScrollOffset = 0;
    /**
     * -1 means no snapshot yet; m_86600_ ignores hash changes until list mode in m_7856_ has
     * stored one.
     */
    private int lastKnownStateHash = -1;
    private String statusBanner = "";
    /**
     * Epoch milliseconds after which the banner is no longer drawn; the text itself stays in
     * statusBanner.
     */
    private long statusBannerUntil = 0L;

    /**
     * Geometry shared by m_7856_ and m_88315_; only m_7856_ fills it, so drawing relies on that
     * having run first.
     */
    private int outerX, outerY, outerW, outerH;
    private int centerBoxX, centerBoxY, centerBoxW, centerBoxH;
    private int bottomBarY;

    public NexusMainScreen(Screen parent) { super(Component.m_237113_("geential")); this.parent = parent; }

    /**
     * Each run adds widgets for the current activeModal only; the search text, scroll offset and
     * banner persist in fields across runs.
     */
    @Override protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager pm = NexusProfileManager.getInstance();
        NexusNetworkManager netMgr = NexusNetworkManager.getInstance();
        boolean ar = pm.isArabicUi();

        // The frame leaves 8 px at each side and 6 px at top and bottom; a 400x240 screen gives
        // 384x228 at (8,6).
        outerX = 8; outerY = 6; outerW = this.f_96543_ - 16; outerH = this.f_96544_ - 12;
        NexusStudioWidgets.buildUnifiedTopBar(this, parent, NexusStudioWidgets.NavSection.WORLDS, outerX, outerY, outerW, b -> this.m_142416_(b), () -> {
            showBanner(ar ? "✔ تم تحديث قائمة العوالم المفتوحة" : "✔ Refreshed open worlds list");
            m_232761_();
        });
        bottomBarY = outerY + outerH - 28;
        centerBoxX = outerX + 8;
        centerBoxY = outerY + 56;
        centerBoxW = outerW - 16;
        // The card runs from below the top bar to 6 px above the bottom bar, at least 60 high;
        // with outerH 228 this gives bottomBarY 206, centerBoxY 62 and centerBoxH 138.
        centerBoxH = Math.max(60, bottomBarY - centerBoxY - 6);

        if (activeModal == ModalMode.NONE) {
            // Live typing EditBox
            int sbY = outerY + 33;
            // Half the card width minus 8, clamped to 120..200; a 368 wide card gives 176.
            int searchBoxW = Math.min(200, Math.max(120, centerBoxW / 2 - 8));
            liveSearchBox = new EditBox(this.f_96547_, centerBoxX, sbY, searchBoxW, 18, Component.m_237113_(ar ? "بحث بالحروف..." : "Search by letters..."));
            liveSearchBox.m_94199_(48);
            liveSearchBox.m_257771_(Component.m_237113_(ar ? "🔍 ابحث بكتابة حروف من اسم الصديق..." : "🔍 Search by letters of friend name..."));
            suppressSearchResponder = true; liveSearchBox.m_94144_(partialSearchQuery); suppressSearchResponder = false;
            // Each real edit stores the query, with null kept as empty, and returns the list to
            // its top before calling m_232761_.
            liveSearchBox.m_94151_(v -> { if (!suppressSearchResponder) { partialSearchQuery = (v != null ? v : ""); worldScrollOffset = 0; m_232761_(); m_7522_(liveSearchBox); } });
            m_142416_(liveSearchBox);

            // Show up to two cloud players matching the query
            List<NexusCloudDirectoryClient.CloudPlayerEntry> realPlayers = NexusCloudDirectoryClient.getInstance().queryRealPlayers(partialSearchQuery);
            // At most two directory matches get buttons, placed right of the search box on the
            // same row.
            int playerCount = Math.min(2, realPlayers.size());
            int playerBtnX = centerBoxX + searchBoxW + 6;
            int remWidth = Math.max(60, (centerBoxX + centerBoxW) - playerBtnX);
            // The space left is split between the buttons with 4 px gaps and capped at 115. With
            // 186 px left and two players, each gets (186 - 4) / 2 = 91. The loop adds none if the
            // width falls under 48.
            int ppW = playerCount > 0 ? Math.min(115, (remWidth - (playerCount - 1) * 4) / playerCount) : 80;
            for (int i = 0; i < playerCount && ppW >= 48; i++) {
                NexusCloudDirectoryClient.CloudPlayerEntry cp = realPlayers.get(i);
                int pbX = playerBtnX + i * (ppW + 4);
                boolean isHosting = cp.isHostingNow();
                this.m_142416_(NexusStudioWidgets.btn(pbX, sbY, ppW, 18, (isHosting ? "▶ " : "📩 ") + cp.username(), isHosting ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK, b -> {
                    // A hosting player with a non-blank share code is joined directly by that
                    // code; anyone else is sent an invite, with a null code replaced by an empty
                    // one.
                    if (isHosting && cp.shareCode() != null && !cp.shareCode().isBlank()) {
                        netMgr.connectToRemoteWorld(cp.shareCode(), this);
                    } else {
                        netMgr.sendZeroCodeInviteByName(cp.username(), cp.shareCode() != null ? cp.shareCode() : "");
                        showBanner(ar ? "📩 أُرسلت دعوة إلى " + cp.username() : "📩 Sent invite to " + cp.username());
                    }
                }));
            }

            // Join buttons for the open worlds (no passwords)
            List<OpenWorldEntry> worlds = collectOpenWorldsNoPassword(partialSearchQuery);
            // Stores the baseline that m_86600_ compares against, so a rebuild started by the hash
            // check does not fire again on the next tick.
            lastKnownStateHash = computeWorldsStateHash();

            int listStartY = centerBoxY + 24;
            int rowH = 30;
            // Rows of 30 px fit below a 28 px header strip. A 138 high card shows (138 - 28) / 30
            // = 3 rows, never fewer than 1.
            int listVisibleRows = Math.max(1, (centerBoxH - 28) / rowH);
            int maxSc = Math.max(0, worlds.size() - listVisibleRows);
            // m_6050_ can push the offset past the end, so it is clamped here; with 5 worlds and 3
            // rows the largest offset is 2.
            if (worldScrollOffset > maxSc) worldScrollOffset = maxSc;

            for (int rowIdx = 0; rowIdx < listVisibleRows && rowIdx + worldScrollOffset < worlds.size(); rowIdx++) {
                OpenWorldEntry ow = worlds.get(rowIdx + worldScrollOffset);
                int rowY = listStartY + rowIdx * rowH;
                // Same formula as jbW in m_88315_, whose text limit leaves room for this button; a
                // 368 wide card gives 88.
                int jBtnW = Math.min(88, Math.max(66, centerBoxW / 4));
                this.m_142416_(NexusStudioWidgets.btn(centerBoxX + centerBoxW - jBtnW - 8, rowY + 3, jBtnW, 20, ar ? "▶ دخول" : "▶ JOIN", NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> {
                    if (ow.friendRef() != null) {
                        // A friend entry connects by its endpoint, or by the username when the
                        // endpoint is blank.
                        netMgr.connectToRemoteWorld(!ow.friendRef().getEndpoint().isBlank() ? ow.friendRef().getEndpoint() : ow.friendRef().getUsername(), this);
                    } else if (ow.inviteRef() != null) {
                        InvitePacket inv = ow.inviteRef();
                        // Invite entries, including the ones built from cloud players, prefer the
                        // share code and otherwise use host:port.
                        netMgr.connectToRemoteWorld(!inv.getShareCode().isBlank() ? inv.getShareCode() : inv.getHostAddress() + ":" + inv.getTunnelPort(), this);
                    }
                }));
            }

            // Bottom action bar
            int bHBtnW = (centerBoxW - 8) / 2;
            // Both bottom buttons only switch activeModal; the forms themselves are built in the
            // branches below.
            this.m_142416_(NexusStudioWidgets.btn(centerBoxX, bottomBarY, bHBtnW, 22, ar ? "🔒 دخول عالم بكلمة سر" : "🔒 Join Password World", NexusStudioWidgets.Style.SURFACE_DARK, b -> { activeModal = ModalMode.JOIN_PASSWORD_WORLD; m_232761_(); }));
            boolean hosting = netMgr.isHostingGlobalLan();
            String createLbl = hosting ? (ar ? "🟢 إعدادات عالمك المفتوح" : "🟢 Hosted World Options") : (ar ? "➕ إنشاء أو فتح عالم" : "➕ Create / Host World");
            this.m_142416_(NexusStudioWidgets.btn(centerBoxX + bHBtnW + 8, bottomBarY, bHBtnW, 22, createLbl, hosting ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.PRIMARY_BLUE, b -> { activeModal = ModalMode.CREATE_HOST_WORLD; m_232761_(); }));

        } else if (activeModal == ModalMode.JOIN_PASSWORD_WORLD) {
            int mw = Math.min(320, centerBoxW - 16);
            int mx = centerBoxX + (centerBoxW - mw) / 2;
            int my = centerBoxY + 12;
            modalHostOrCodeBox = new EditBox(this.f_96547_, mx + 12, my + 26, mw - 24, 18, Component.m_237113_(ar ? "اسم صاحب العالم أو الكود" : "Host Name or PIN"));
            modalHostOrCodeBox.m_94199_(256);
            modalHostOrCodeBox.m_257771_(Component.m_237113_(ar ? "اكتب اسم صاحب العالم (أو نصف الاسم)..." : "Type host name (or partial name)..."));
            // Pre-fills the first friend found who is hosting with a password, if there is one.
            for (FriendEntry f : pm.getFriends()) if (f.getStatus() == PresenceState.HOSTING_LAN && f.isPasswordProtected()) { modalHostOrCodeBox.m_94144_(f.getUsername()); break; }
            m_142416_(modalHostOrCodeBox);
            modalPasswordBox = new EditBox(this.f_96547_, mx + 12, my + 54, mw - 24, 18, Component.m_237113_(ar ? "كلمة السر" : "Password"));
            modalPasswordBox.m_94199_(64);
            modalPasswordBox.m_257771_(Component.m_237113_(ar ? "كلمة سر العالم (Password)..." : "World Password..."));
            m_142416_(modalPasswordBox);
            int halfW = (mw - 30) / 2;
            m_142416_(NexusStudioWidgets.btn(mx + 12, my + 80, halfW, 20, ar ? "▶ دخول العالم" : "▶ Join World", NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> {
                // Nothing happens if the host field is empty after trimming.
                String hName = modalHostOrCodeBox.m_94155_().trim(); String pass = modalPasswordBox.m_94155_().trim();
                if (!hName.isEmpty()) {
                    FriendEntry match = pm.findBestFriendMatch(hName);
                    if (match != null) {
                        // A matched friend with a non-empty stored password needs it typed
                        // exactly; on a mismatch only a banner appears and the modal stays open.
                        // An empty stored password skips the check.
                        if (match.isPasswordProtected() && !match.getWorldPassword().isEmpty() && !match.getWorldPassword().equals(pass)) {
                            showBanner(ar ? "⚠ كلمة السر غير صحيحة!" : "⚠ Incorrect password!"); return;
                        }
                        // The modal is closed before connecting, and the typed password is passed
                        // on in both cases; a name with no friend match is sent as typed.
                        activeModal = ModalMode.NONE; m_232761_(); netMgr.connectToRemoteWorld(!match.getEndpoint().isBlank() ? match.getEndpoint() : match.getUsername(), pass, this);
                    } else { activeModal = ModalMode.NONE; m_232761_(); netMgr.connectToRemoteWorld(hName, pass, this); }
                }
            }));
            m_142416_(NexusStudioWidgets.btn(mx + 18 + halfW, my + 80, halfW, 20, ar ? "✖ إلغاء" : "✖ Cancel", NexusStudioWidgets.Style.SURFACE_DARK, b -> { activeModal = ModalMode.NONE; m_232761_(); }));

        } else if (activeModal == ModalMode.CREATE_HOST_WORLD) {
            int mw = Math.min(320, centerBoxW - 16);
            int mx = centerBoxX + (centerBoxW - mw) / 2;
            int my = centerBoxY + 12;
            modalPasswordBox = new EditBox(this.f_96547_, mx + 12, my + 26, mw - 24, 18, Component.m_237113_(ar ? "كلمة سر العالم (اختياري)" : "World Password (Optional)"));
            // Limited to 32 characters and pre-filled from the stored hosted-world password.
            modalPasswordBox.m_94199_(32); modalPasswordBox.m_94144_(pm.getHostedWorldPassword());
            modalPasswordBox.m_257771_(Component.m_237113_(ar ? "اتركه فارغاً ليكون مفتوحاً بدون كلمة سر..." : "Leave blank for Open World (no password)..."));
            m_142416_(modalPasswordBox);
            // True only when the client reports a current integrated server; this chooses between
            // publishing it and opening SelectWorldScreen.
            boolean inWorld = this.f_96541_ != null && this.f_96541_.m_91092_() != null;
            if (inWorld) {
                m_142416_(NexusStudioWidgets.btn(mx + 12, my + 52, mw - 24, 20, ar ? "🚀 فتح عالمي الحالي للأصدقاء الآن" : "🚀 Publish Current World Now", NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> {
                    pm.setHostedWorldPassword(modalPasswordBox.m_94155_().trim());
                    IntegratedServer srv = this.f_96541_.m_91092_();
                    if (srv != null) {
                        // The password is saved before publishing. If m_6992_ is false and m_7386_
                        // also returns false, an error banner appears and the modal stays open.
                        if (!srv.m_6992_() && !srv.m_7386_(GameType.SURVIVAL, true, 25565)) {
                            showBanner(ar ? "⚠ تعذّر فتح عالمك للأصدقاء!" : "⚠ Could not open your world to friends!"); return;
                        }
                        // A non-positive value from m_7010_ falls back to the same port passed to
                        // m_7386_ above.
                        int port = (srv.m_7010_() > 0) ? srv.m_7010_() : 25565;
                        netMgr.onVanillaLanPublished(srv, port);
                        // activeModal is reset before m_232761_, so the list view is the next one
                        // m_7856_ builds.
                        activeModal = ModalMode.NONE; showBanner(ar ? "✔ تم فتح عالمك للأصدقاء!" : "✔ World is now live for friends!"); m_232761_();
                    }
                }));
            } else {
                m_142416_(NexusStudioWidgets.btn(mx + 12, my + 52, mw - 24, 20, ar ? "🌍 اختيار أو إنشاء عالم" : "🌍 Select or Create World", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
                    pm.setHostedWorldPassword(modalPasswordBox.m_94155_().trim());
                    // The password is stored in the profile before switching screens; the pre-fill
                    // in this branch reads it back later.
                    this.f_96541_.m_91152_(new SelectWorldScreen(this));
                }));
            }
            m_142416_(NexusStudioWidgets.btn(mx + 12, my + 78, mw - 24, 20, ar ? "← رجوع للعوالم" : "← Back to Worlds", NexusStudioWidgets.Style.SURFACE_DARK, b -> {
                // Every button in this form saves the typed password, so leaving without
                // publishing still keeps it.
                pm.setHostedWorldPassword(modalPasswordBox.m_94155_().trim());
                activeModal = ModalMode.NONE; m_232761_();
            }));
        }
    }

    /**
     * Shows the text for 3.5 seconds from now; a newer call replaces both the text and the
     * deadline.
     */
    private void showBanner(String text) { statusBanner = text; statusBannerUntil = System.currentTimeMillis() + 3500L; }

    /**
     * Merges three sources in order: friends hosting a named world without a password, incoming
     * invites, then hosting cloud players with a share code. Later sources skip any owner already
     * listed, compared without case, so each host appears once.
     */
    private List<OpenWorldEntry> collectOpenWorldsNoPassword(String q) {
        NexusProfileManager pm = NexusProfileManager.getInstance();
        List<OpenWorldEntry> list = new ArrayList<>();
        // A null query matches everything. Friends match by matchesPartialQuery or world name;
        // invites match by host or world name.
        String fl = q != null ? q.trim().toLowerCase(Locale.ROOT) : "";

        for (FriendEntry f : pm.getFriends()) {
            if (f.getStatus() == PresenceState.HOSTING_LAN && !f.getHostedWorldName().isBlank() && !f.isPasswordProtected()) {
                if (fl.isEmpty() || f.matchesPartialQuery(fl) || f.getHostedWorldName().toLowerCase(Locale.ROOT).contains(fl)) {
                    list.add(new OpenWorldEntry(f.getUsername(), f.getNexusTag(), f.getHostedWorldName(), f.getHostedModCount(), false, f, null));
                }
            }
        }
        for (InvitePacket inv : pm.getIncomingInvites()) {
            // Invites are checked only for a duplicate owner, not for password or hosting state.
            if (list.stream().anyMatch(w -> w.ownerName().equalsIgnoreCase(inv.getHostUsername()))) continue;
            if (fl.isEmpty() || inv.getHostUsername().toLowerCase(Locale.ROOT).contains(fl) || inv.getWorldName().toLowerCase(Locale.ROOT).contains(fl)) {
                list.add(new OpenWorldEntry(inv.getHostUsername(), inv.getHostNexusTag(), inv.getWorldName(), inv.getModCount(), false, null, inv));
            }
        }
        // The raw query is passed to the directory, so cloud players are filtered by
        // queryRealPlayers rather than by fl.
        List<NexusCloudDirectoryClient.CloudPlayerEntry> cloudPlayers = NexusCloudDirectoryClient.getInstance().queryRealPlayers(q);
        for (NexusCloudDirectoryClient.CloudPlayerEntry cp : cloudPlayers) {
            if (cp.isHostingNow() && cp.shareCode() != null && !cp.shareCode().isBlank() && !list.stream().anyMatch(w -> w.ownerName().equalsIgnoreCase(cp.username()))) {
                // Wraps the cloud player in an InvitePacket so the JOIN handler treats it as an
                // invite; its share code is non-blank, so that handler connects by code and never
                // uses the fixed host and port.
                InvitePacket cloudInvite = new InvitePacket("cloud-" + cp.username(), cp.username(), cp.nexusTag() != null ? cp.nexusTag() : "#1000", cp.hostedWorldName(), "127.0.0.1", 25565, cp.shareCode(), cp.modCount(), true, cp.lastSeenEpochMs());
                list.add(new OpenWorldEntry(cp.username(), cp.nexusTag() != null ? cp.nexusTag() : "#1000", cp.hostedWorldName(), cp.modCount(), false, null, cloudInvite));
            }
        }
        return list;
    }

    /**
     * Exactly one of friendRef and inviteRef is set; passwordProtected is always false as built in
     * this class.
     */
    public record OpenWorldEntry(String ownerName, String ownerTag, String worldName, int modCount, boolean passwordProtected, FriendEntry friendRef, InvitePacket inviteRef) {}

    /**
     * Folds the invite count and each friend's status, hosted world name and password flag into
     * one int; a change in any of these triggers a refresh from m_86600_.
     */
    private int computeWorldsStateHash() {
        NexusProfileManager pm = NexusProfileManager.getInstance();
        int h = pm.getIncomingInvites().size() * 31;
        for (FriendEntry f : pm.getFriends()) h = 31 * h + f.getStatus().hashCode() + f.getHostedWorldName().hashCode() + (f.isPasswordProtected() ? 1 : 0);
        return h;
    }

    /**
     * The search box is advanced only while it is shown; a box left over from an earlier list view
     * is skipped during modals.
     */
    @Override public void m_86600_() { super.m_86600_(); if (liveSearchBox != null && activeModal == ModalMode.NONE) liveSearchBox.m_94120_();
        int cur = computeWorldsStateHash();
        // A refresh needs an existing baseline and the list view. The new hash is stored first, so
        // one change causes one rebuild.
        if (lastKnownStateHash != -1 && cur != lastKnownStateHash && activeModal == ModalMode.NONE) { lastKnownStateHash = cur; m_232761_(); } }

    @Override public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling down raises the offset with no upper bound, leaving m_7856_ to clamp it.
        // Scrolling up stops at 0 and otherwise falls through to the superclass.
        if (activeModal == ModalMode.NONE) { if (delta < 0) { worldScrollOffset++; m_232761_(); return true; } if (delta > 0 && worldScrollOffset > 0) { worldScrollOffset--; m_232761_(); return true; } }
        return super.m_6050_(mx, my, delta);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        boolean ar = NexusProfileManager.getInstance().isArabicUi();
        NexusStudioWidgets.drawWindowShell(g, this.f_96547_, this.f_96543_, this.f_96544_, outerX, outerY, outerW, outerH);
        String title = ar ? "🟢 سيرفر 24/24 مجاني للأبد متصل  •  العوالم المفتوحة الآن (انضمام فوري)" : "🟢 24/7 FREE-FOREVER CLOUD SERVER ONLINE  •  OPEN WORLDS LIVE NOW";
        NexusStudioWidgets.drawStudioCard(g, this.f_96547_, centerBoxX, centerBoxY, centerBoxW, centerBoxH, title, NexusStudioWidgets.COL_ACCENT_GREEN);

        if (activeModal == ModalMode.NONE) {
            // Rebuilt every frame with the same query and order as in m_7856_, so row i lines up
            // with its JOIN button.
            List<OpenWorldEntry> worlds = collectOpenWorldsNoPassword(partialSearchQuery);
            int listStartY = centerBoxY + 24;
            int rowH = 30;
            int listVisibleRows = Math.max(1, (centerBoxH - 28) / rowH);

            if (worlds.isEmpty()) {
                int ey = centerBoxY + (centerBoxH / 2) - 4;
                g.m_280137_(this.f_96547_, ar ? "لا يوجد عالم مفتوح حالياً — افتح عالمك أو أرسل دعوة لصديقك من تبويب الأصدقاء" : "No open worlds right now — Host a world or invite a friend from the Social tab", centerBoxX + (centerBoxW / 2), ey, NexusStudioWidgets.COL_TEXT_MUTED);
            } else {
                int jbW = Math.min(88, Math.max(66, centerBoxW / 4));
                // Leaves room for the join button, the 64 px text indent and a margin; with jbW 88
                // in a 368 card the limit is 212.
                int textWidthLimit = Math.max(80, centerBoxW - jbW - 68);

                for (int ri = 0; ri < listVisibleRows && ri + worldScrollOffset < worlds.size(); ri++) {
                    OpenWorldEntry ow = worlds.get(ri + worldScrollOffset);
                    int rowStartY = listStartY + ri * rowH;
                    NexusStudioWidgets.drawChamferedRect(g, centerBoxX + 6, rowStartY, centerBoxW - 12, 26, 0xFF1F2430, NexusStudioWidgets.COL_BORDER);
                    g.m_280509_(centerBoxX + 8, rowStartY + 4, centerBoxX + 10, rowStartY + 22, NexusStudioWidgets.COL_ACCENT_GREEN);

                    NexusLogosAndSkinsRenderer.renderWorldThumbnail(g, centerBoxX + 14, rowStartY + 3, 24, 20, false);
                    // Friends use their stored skin id; invite and cloud entries derive a preset
                    // from the owner name.
                    NexusSkinAndLogoManager.SkinPreset sp = ow.friendRef() != null ? NexusSkinAndLogoManager.SkinPreset.fromId(ow.friendRef().getSkinId()) : NexusSkinAndLogoManager.SkinPreset.forUsername(ow.ownerName());
                    NexusLogosAndSkinsRenderer.renderPlayerSkinFace(g, centerBoxX + 41, rowStartY + 4, 18, sp);

                    String wt = "§f" + ow.worldName() + " §7— §b" + ow.ownerName();
                    g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(wt, textWidthLimit), centerBoxX + 64, rowStartY + 4, 0xFFFFFFFF, true);
                    String st = ar ? "متصل الآن  •  المودات: " + ow.modCount() : "Online Now  •  Mods: " + ow.modCount();
                    g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(st, textWidthLimit), centerBoxX + 64, rowStartY + 14, NexusStudioWidgets.COL_TEXT_MUTED, false);
                }
            }
        } else {
            // Matches the modal width and centering in m_7856_ but starts 4 px higher, framing
            // fields that begin at my + 26.
            int mw = Math.min(320, centerBoxW - 16);
            int modalX = centerBoxX + (centerBoxW - mw) / 2;
            int modalY = centerBoxY + 8;
            int mh = 104;
            String cardName = activeModal == ModalMode.JOIN_PASSWORD_WORLD ? (ar ? "🔒 الدخول إلى عالم محمي بكلمة سر" : "🔒 Join Password-Protected World") : (ar ? "➕ إنشاء أو فتح عالم للأصدقاء" : "➕ Create or Host World");
            NexusStudioWidgets.drawStudioCard(g, this.f_96547_, modalX, modalY, mw, mh, cardName, NexusStudioWidgets.COL_ACCENT_BLUE);
        }

        // Drawn above the bottom bar until the deadline, sized to the text plus 24 but never wider
        // than the frame minus 20.
        if (!statusBanner.isBlank() && System.currentTimeMillis() < statusBannerUntil) {
            int bw = Math.min(outerW - 20, this.f_96547_.m_92895_(statusBanner) + 24);
            int bx = outerX + (outerW - bw) / 2;
            int by = bottomBarY - 18;
            NexusStudioWidgets.drawChamferedRect(g, bx, by, bw, 14, 0xFF064E3B, NexusStudioWidgets.COL_ACCENT_GREEN);
            g.m_280137_(this.f_96547_, statusBanner, outerX + outerW / 2, by + 3, 0xFF6EE7B7);
        }

        // The superclass call comes last so the widgets added in m_7856_ paint over the card and
        // rows.
        super.m_88315_(g, mx, my, pt);
    }
}
