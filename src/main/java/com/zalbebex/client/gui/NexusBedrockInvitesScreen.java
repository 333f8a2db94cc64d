/*
 * Builds a social screen with a sidebar of players, a right pane, a chat input and invite and join
 * actions. The player list comes from the cloud directory, filtered by the current search text.
 * rebuildConvoList merges it with local friends and chat history into ConvoEntry rows, and
 * m_88315_ calls it on every frame, so the list and subtitles track live presence.
 * allMatchingConvos holds every hit, and convos holds the first visibleLimit of them. The layout
 * numbers (winX, winY, leftW, rightX and so on) are computed once in m_7856_; the render and click
 * code repeat the same offsets, so a change to one must be mirrored in the other.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.PresenceState;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class NexusBedrockInvitesScreen extends Screen {

    /**
     * Screen reopened by the back button and Escape, and handed to connectToRemoteWorld when
     * joining a world.
     */
    private final Screen parent;

    /**
     * When true, the right side shows the player directory pane instead of the chat stream, and
     * sidebar subtitles stop showing chat previews.
     */
    private boolean friendsTabActive = false;
    /**
     * Read by m_7856_ to decide whether to add the inline search box and its confirm button. It
     * also hides the Chat/Friends tabs and disables their click area.
     */
    private boolean showAddFriendInline = false;
    /**
     * Passed to queryRealPlayers on every rebuild, so it filters both the sidebar and the
     * directory pane. It is reset to empty whenever the inline box is closed.
     */
    private String searchQuery = "";
    
    /**
     * Only ever increased here, by 10 per Show More click in either the sidebar or the directory
     * pane.
     */
    private int visibleLimit = 10; // Show More / عرض المزيد — Initial 10 limit
    /**
     * Index of the first convos row drawn in the sidebar. Scrolling moves it by one, and m_88315_
     * clamps it to the current list size each frame.
     */
    private int sidebarScrollOffset = 0; // Scroll pointer for left sidebar

    /**
     * Index into convos, not allMatchingConvos. m_88315_ resets it to 0 when it falls out of
     * range, which is what keeps the direct convos.get calls in sendCurrentMessage valid.
     */
    private int selectedConvoIndex = 0;
    private EditBox chatInputBox;
    private EditBox addFriendInputBox;

    // Dynamic allMatchingConvos list to hold all search hits (ignoring current visibleLimit)
    private List<ConvoEntry> allMatchingConvos = new ArrayList<>();
    /**
     * The first visibleLimit entries of allMatchingConvos, in the same order. Every row index used
     * for drawing, clicking and selection refers to this list.
     */
    private List<ConvoEntry> convos = new ArrayList<>();

    /**
     * Window geometry computed in m_7856_ from the screen size and reused unchanged by every hit
     * test and draw call.
     */
    private int winX, winY, winW, winH;
    private int leftW;
    private int rightX, rightW;

    /**
     * Titles the screen "Social" and keeps the caller so every exit path can return to it.
     */
    public NexusBedrockInvitesScreen(Screen parent) {
        super(Component.m_237113_("Social"));
        this.parent = parent;
    }

    /**
     * Starts the network manager and the cloud directory client, triggers a background sync and
     * clears the unread chat counter. It then sizes the window and adds every widget. For example,
     * on a 480x270 screen it computes winW = min(416, 448) = 416, winX = 32, winH = min(238, 252)
     * = 238 and winY = 16. The inline search widgets are added only when showAddFriendInline is
     * already true, so toggling that flag takes effect through the m_232761_ call in the button
     * callbacks.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager pm = NexusProfileManager.getInstance();
        NexusNetworkManager nm = NexusNetworkManager.getInstance();
        nm.initialize();

        NexusCloudDirectoryClient.getInstance().ensureStarted();
        NexusCloudDirectoryClient.getInstance().triggerSilentSyncAsync();

        pm.clearUnreadChatCount();

        // Compact modal window
        winW = Math.min(416, this.f_96543_ - 32);
        winH = Math.min(238, this.f_96544_ - 18);
        winX = (this.f_96543_ - winW) / 2;
        winY = (this.f_96544_ - winH) / 2;

        leftW = 132; // Tight elegant sidebar
        // The extra pixel skips the one-pixel vertical divider that m_88315_ draws at winX +
        // leftW.
        rightX = winX + leftW + 1;
        rightW = winW - leftW - 1;

        // Back button floats neatly outside/top-left
        this.m_142416_(NexusStudioWidgets.btn(Math.max(4, winX - 24), winY, 16, 16, "<", NexusStudioWidgets.Style.SURFACE_DARK, (b) -> Minecraft.m_91087_().m_91152_(parent)));

        // Top Left Action icons (+ invite, 💬 notification, 🔍 search)
        int btnY = winY + 4;
        // The "+" and search buttons share the same toggle. Closing the inline box also discards
        // the typed search, so the full directory returns.
        this.m_142416_(NexusStudioWidgets.btn(winX + leftW - 46, btnY, 14, 14, "+", NexusStudioWidgets.Style.PRIMARY_BLUE, (b) -> {
            showAddFriendInline = !showAddFriendInline;
            if (!showAddFriendInline) {
                searchQuery = "";
            }
            this.m_232761_();
        }));
        // Opens the quick invite overlay with this screen as its parent.
        this.m_142416_(NexusStudioWidgets.btn(winX + leftW - 30, btnY, 14, 14, "💬", NexusStudioWidgets.Style.SURFACE_DARK, (b) -> {
            // Open notifications/social mini list
            Minecraft.m_91087_().m_91152_(new NexusQuickInviteOverlayScreen(this));
        }));
        this.m_142416_(NexusStudioWidgets.btn(winX + leftW - 14, btnY, 14, 14, "🔍", NexusStudioWidgets.Style.SURFACE_DARK, (b) -> {
            showAddFriendInline = !showAddFriendInline;
            if (!showAddFriendInline) {
                searchQuery = "";
            }
            this.m_232761_();
        }));

        if (showAddFriendInline) {
            // Sized to leave 28 px at the right of the sidebar for the confirm button at winX +
            // leftW - 22.
            addFriendInputBox = new EditBox(this.f_96547_, winX + 4, winY + 24, leftW - 28, 14, Component.m_237113_("Search / Add Friend"));
            addFriendInputBox.m_94199_(24);
            // Refilled from searchQuery so the typed text survives when the widgets are rebuilt.
            addFriendInputBox.m_94144_(searchQuery);
            addFriendInputBox.m_257771_(Component.m_237113_("Type letters..."));
            // Each edit resets scroll and selection to the top, because the filtered list is about
            // to change under the old indices.
            addFriendInputBox.m_94151_(v -> {
                searchQuery = v != null ? v : "";
                sidebarScrollOffset = 0;
                selectedConvoIndex = 0;
            });
            this.m_142416_(addFriendInputBox);

            // Add Confirm button
            this.m_142416_(NexusStudioWidgets.btn(winX + leftW - 22, winY + 24, 18, 14, "✔", NexusStudioWidgets.Style.SUCCESS_EMERALD, (b) -> {
                // Sends an invite by the raw typed name with an empty share code, whether or not
                // the name appears in the results. Blank input does nothing and leaves the box
                // open.
                String username = addFriendInputBox != null ? addFriendInputBox.m_94155_().trim() : "";
                if (!username.isEmpty()) {
                    nm.sendZeroCodeInviteByName(username, "");
                    searchQuery = "";
                    showAddFriendInline = false;
                    selectedConvoIndex = 0;
                    this.m_232761_();
                }
            }));
        }

        // ── Header Action buttons on Right Panel ──────────────────────────────
        // [Join Game] [≡]
        int joinW = 58;
        // Joining is allowed when the friend is hosting a LAN world with a positive tunnel port,
        // or when the share code starts with "NX-". The friend endpoint is tried first, then the
        // share code. If neither is usable, for example a hosting friend with blank endpoint and
        // blank share code, the button sends an invite instead of joining.
        this.m_142416_(NexusStudioWidgets.btn(rightX + rightW - joinW - 22, btnY, joinW, 14, "↗ Join Game", NexusStudioWidgets.Style.PRIMARY_BLUE, (b) -> {
            // Guards against an empty list or stale index, since this callback can fire before
            // m_88315_ has clamped the selection.
            ConvoEntry sel = (selectedConvoIndex >= 0 && selectedConvoIndex < convos.size()) ? convos.get(selectedConvoIndex) : null;
            if (sel == null) return;
            FriendEntry f = sel.friendRef();
            boolean canJoin = (f != null && f.getStatus() == PresenceState.HOSTING_LAN && f.getHostedTunnelPort() > 0) || (sel.shareCode() != null && sel.shareCode().startsWith("NX-"));
            if (canJoin && f != null && !f.getEndpoint().isBlank()) {
                nm.connectToRemoteWorld(f.getEndpoint(), parent);
            } else if (canJoin && sel.shareCode() != null && !sel.shareCode().isBlank()) {
                nm.connectToRemoteWorld(sel.shareCode(), parent);
            } else {
                // The name lookup may return null, in which case no direct invite follows.
                FriendEntry entry = nm.sendZeroCodeInviteByName(sel.name(), sel.shareCode());
                if (entry != null) nm.sendInviteToFriend(entry);
            }
        }));
        // Same overlay as the chat-bubble icon button in the sidebar header.
        this.m_142416_(NexusStudioWidgets.btn(rightX + rightW - 18, btnY, 14, 14, "≡", NexusStudioWidgets.Style.SURFACE_DARK, (b) -> {
            Minecraft.m_91087_().m_91152_(new NexusQuickInviteOverlayScreen(this));
        }));

        // ── Chat Input at the bottom ──────────────────────────────────────────
        int chatY = winY + winH - 22;
        // Sends the fixed text "[🖼 Picture Shared]" as an ordinary chat message to the selected
        // player. Nothing happens with no selection.
        this.m_142416_(NexusStudioWidgets.btn(rightX + 8, chatY + 2, 14, 14, "📸", NexusStudioWidgets.Style.SURFACE_DARK, (b) -> {
            // Image icon placeholder
            ConvoEntry sel = (selectedConvoIndex >= 0 && selectedConvoIndex < convos.size()) ? convos.get(selectedConvoIndex) : null;
            if (sel != null) {
                nm.sendSocialChatMessage(sel.name(), "[🖼 Picture Shared]");
                this.m_232761_();
            }
        }));

        // Starts at rightX + 28 to clear the picture button (rightX + 8, 14 wide). m_88315_ draws
        // its placeholder hint at that same x.
        chatInputBox = new EditBox(this.f_96547_, rightX + 28, chatY + 5, rightW - 38, 12, Component.m_237113_("Message Username"));
        chatInputBox.m_94182_(false);
        chatInputBox.m_94199_(180);
        this.m_142416_(chatInputBox);

        // Building the list here lets the selection be clamped before the first frame is drawn.
        rebuildConvoList(pm);
        if (selectedConvoIndex < 0 || selectedConvoIndex >= convos.size()) {
            selectedConvoIndex = 0;
        }
    }

    /**
     * Rebuilds both lists from scratch. It indexes local friends by lower-cased username, so a
     * cloud name matches a friend regardless of case. It then walks the cloud results in their
     * given order and builds one ConvoEntry per usable player, skipping null or blank names.
     * Finally it copies the first visibleLimit entries into convos. It runs a cloud query and a
     * full message scan per player, and m_88315_ calls it on every frame.
     */
    private void rebuildConvoList(NexusProfileManager pm) {
        allMatchingConvos.clear();
        convos.clear();
        
        // Index local friends by lower-cased username
        Map<String, FriendEntry> friendMap = new HashMap<>();
        for (FriendEntry f : pm.getFriends()) {
            if (f.getUsername() != null && !f.getUsername().isBlank()) {
                // A later friend with the same lower-cased name replaces an earlier one in the
                // map.
                friendMap.put(f.getUsername().toLowerCase(Locale.ROOT), f);
            }
        }
        
        // Fetch live global real players directly from cloud
        List<NexusCloudDirectoryClient.CloudPlayerEntry> realPlayers = NexusCloudDirectoryClient.getInstance().queryRealPlayers(searchQuery);
        for (NexusCloudDirectoryClient.CloudPlayerEntry cp : realPlayers) {
            if (cp == null || cp.username() == null || cp.username().isBlank()) continue;
            String uname = cp.username();
            FriendEntry f = friendMap.get(uname.toLowerCase(Locale.ROOT));
            
            // Get last message if any
            String subtitle = "";
            // The subtitle starts as the newest message exchanged with this player, or empty if
            // there is none.
            List<NexusProfileManager.SocialChatMessage> msgs = getCustomMessagesFor(uname);
            if (!msgs.isEmpty()) {
                NexusProfileManager.SocialChatMessage last = msgs.get(msgs.size() - 1);
                subtitle = last.message();
            }
            
            // Hosting and online merge cloud presence with the local friend state, so either
            // source is enough. Hosting also implies online.
            boolean isHosting = cp.isHostingNow() || (f != null && f.getStatus() == PresenceState.HOSTING_LAN);
            boolean isOnline = isHosting || cp.isOnlineNow() || (f != null && f.getStatus() != PresenceState.OFFLINE);
            boolean hasUnread = f != null && f.isInvitedMe();

            // The chat preview is kept only on the Chat tab with the search box closed. Otherwise
            // the first matching case wins: an invite, then hosting, then online, then "Registered
            // Account". For example, a player hosting with a blank cloud world name and a friend
            // world "Alpha" gets "Hosting: Alpha".
            if (!friendsTabActive && !showAddFriendInline && !subtitle.isEmpty()) {
                // Regular chat preview
            } else if (f != null && f.isInvitedMe()) {
                subtitle = "Invited you to world!";
            } else if (isHosting) {
                String worldName = cp.hostedWorldName() != null && !cp.hostedWorldName().isBlank() ? cp.hostedWorldName() : (f != null ? f.getHostedWorldName() : "");
                if (!worldName.isBlank()) subtitle = "Hosting: " + worldName;
                else subtitle = "🟢 Online";
            } else if (isOnline) {
                subtitle = "🟢 Online";
            } else {
                subtitle = "Registered Account";
            }
            
            // The skin comes from the cloud skin id when present, otherwise from a preset chosen
            // by username.
            NexusSkinAndLogoManager.SkinPreset skin = (cp.skinId() != null && !cp.skinId().isBlank())
                    ? NexusSkinAndLogoManager.SkinPreset.fromId(cp.skinId())
                    : NexusSkinAndLogoManager.SkinPreset.forUsername(uname);
            
            // The badge text is "1" when the friend has invited us, "Online" when online, else
            // empty. The share code falls back to the friend endpoint, then to an empty string.
            allMatchingConvos.add(new ConvoEntry(
                    uname,
                    cp.nexusTag() != null ? cp.nexusTag() : "#1000",
                    subtitle,
                    hasUnread ? "1" : (isOnline ? "Online" : ""),
                    hasUnread,
                    cp.shareCode() != null ? cp.shareCode() : (f != null ? f.getEndpoint() : ""),
                    skin,
                    f
            ));
        }
        
        // With 25 matches and visibleLimit 10, convos holds entries 0 to 9 and Show More reports
        // +15.
        int maxRender = Math.min(allMatchingConvos.size(), visibleLimit);
        for (int i = 0; i < maxRender; i++) {
            convos.add(allMatchingConvos.get(i));
        }
    }

    /**
     * Sends the trimmed input to the selected player and clears the box only after a send. Empty
     * text or an empty list leaves the box untouched.
     */
    private void sendCurrentMessage() {
        if (chatInputBox == null) return;
        String msg = chatInputBox.m_94155_().trim();
        if (msg.isEmpty() || convos.isEmpty()) return;

        // Relies on selectedConvoIndex having been clamped by m_88315_, since convos is known to
        // be non-empty here.
        ConvoEntry sel = convos.get(selectedConvoIndex);
        NexusNetworkManager nm = NexusNetworkManager.getInstance();
        nm.sendSocialChatMessage(sel.name(), msg);
        chatInputBox.m_94144_("");
    }

    /**
     * Scrolls the sidebar one row per wheel event, but only when convos has more rows than fit.
     * Otherwise the event goes to the superclass. With 10 rows and 8 visible, the offset ranges
     * from 0 to 2. A negative delta moves down the list.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        boolean hasShowMore = allMatchingConvos.size() > visibleLimit;
        int maxRenderRows = getSidebarMaxRows(hasShowMore);
        if (convos.size() > maxRenderRows) {
            if (scrollDelta < 0) {
                sidebarScrollOffset = Math.min(convos.size() - maxRenderRows, sidebarScrollOffset + 1);
            } else if (scrollDelta > 0) {
                sidebarScrollOffset = Math.max(0, sidebarScrollOffset - 1);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    /**
     * Counts the 24 px rows that fit below the 42 px header, less 18 px when the Show More row is
     * shown, with a minimum of 4. At winH 238 that is 196 / 24 = 8 rows, or 178 / 24 = 7 with Show
     * More.
     */
    private int getSidebarMaxRows(boolean hasShowMore) {
        int showMoreHeight = hasShowMore ? 18 : 0;
        return Math.max(4, (winH - 42 - showMoreHeight) / 24);
    }

    /**
     * Tests click targets in a fixed order, with the first hit consuming the click: toast overlay,
     * sidebar tabs, sidebar Show More, sidebar rows, then directory pane rows and its Show More.
     * Anything else goes to the superclass, which lets the buttons and edit boxes handle it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Toasts are drawn last over everything, so they get first claim on clicks.
        if (NexusToastOverlay.handleMouseClick(mouseX, mouseY, this.f_96543_, parent)) {
            return true;
        }

        // Modern Tab Switchers (Chat / Friends) on the left sidebar
        if (!showAddFriendInline && mouseX >= winX && mouseX <= winX + leftW && mouseY >= winY + 23 && mouseY <= winY + 41) {
            // The tab x limits follow where m_88315_ draws "Chat" (winX + 7) and "Friends" (winX +
            // 34). A click right of winX + 75 within the strip is consumed but changes nothing.
            if (mouseX < winX + 32) {
                friendsTabActive = false;
                selectedConvoIndex = 0;
                this.m_232761_();
            } else if (mouseX < winX + 75) {
                friendsTabActive = true;
                selectedConvoIndex = 0;
                this.m_232761_();
            }
            return true;
        }

        // Show More Button row at the bottom of the Left Conversation list
        boolean hasShowMore = allMatchingConvos.size() > visibleLimit;
        if (hasShowMore) {
            // Same rectangle that m_88315_ draws for the sidebar Show More. It is tested before
            // the rows so it wins where the two overlap.
            int rowY = winY + winH - 17;
            if (mouseX >= winX + 4 && mouseX <= winX + leftW - 4 && mouseY >= rowY && mouseY <= rowY + 15) {
                visibleLimit += 10;
                NexusProfileManager pm = NexusProfileManager.getInstance();
                rebuildConvoList(pm);
                return true;
            }
        }

        // Conversation Row clicks on the left side
        int listY = winY + 42;
        int rowH = 24;
        int maxRenderRows = getSidebarMaxRows(hasShowMore);

        if (mouseX >= winX && mouseX <= winX + leftW && mouseY >= listY) {
            // Maps the y offset to a visible row, then adds the scroll offset. With an offset of
            // 2, a click 50 px below listY gives visibleIdx 2 and convoIdx 4.
            int visibleIdx = (int) ((mouseY - listY) / rowH);
            int convoIdx = sidebarScrollOffset + visibleIdx;
            if (visibleIdx >= 0 && visibleIdx < maxRenderRows && convoIdx >= 0 && convoIdx < convos.size()) {
                selectedConvoIndex = convoIdx;
                // The right-side badge accepts a player who has invited you, else it is the quick invite
                if (mouseX >= winX + leftW - 18) {
                    ConvoEntry sel = convos.get(convoIdx);
                    NexusNetworkManager nm = NexusNetworkManager.getInstance();
                    FriendEntry inviter = sel.friendRef();
                    if (inviter != null && (inviter.isInvitedMe() || inviter.isPendingIncomingRequest())) {
                        nm.acceptFriendInvite(inviter);
                    } else {
                        FriendEntry entry = nm.sendZeroCodeInviteByName(sel.name(), sel.shareCode());
                        if (entry != null) nm.sendInviteToFriend(entry);
                    }
                }
                this.m_232761_();
                return true;
            }
        }

        // Catch clicks inside beautiful Bedrock right Player Directory pane (+ Invite rows, Show More)
        if (showAddFriendInline || friendsTabActive) {
            if (!convos.isEmpty()) {
                int paneX = rightX + 10;
                int paneW = rightW - 20;
                int itemsY = winY + 44;
                int itemH = 16;
                int maxPaneItems = 10;

                for (int i = 0; i < Math.min(convos.size(), maxPaneItems); i++) {
                    int rowY = itemsY + i * itemH;
                    if (rowY + 14 > winY + winH - 26) break;

                    // Any click across the full row width sends the invite, not only the "+
                    // Invite" box. It also selects the row. Rows are tested before the pane's Show
                    // More, so a click landing on both goes to the row.
                    if (mouseX >= paneX && mouseX <= paneX + paneW && mouseY >= rowY && mouseY <= rowY + 14) {
                        // Click on +Invite slot
                        selectedConvoIndex = i;
                        ConvoEntry sel = convos.get(i);
                        NexusNetworkManager nm = NexusNetworkManager.getInstance();
                        FriendEntry entry = nm.sendZeroCodeInviteByName(sel.name(), sel.shareCode());
                        if (entry != null) nm.sendInviteToFriend(entry);
                        return true;
                    }
                }
                
                // Click on Show More in directory pane
                if (hasShowMore) {
                    int showMoreY = winY + winH - 40;
                    if (mouseX >= paneX && mouseX <= paneX + paneW && mouseY >= showMoreY && mouseY <= showMoreY + 14) {
                        visibleLimit += 10;
                        rebuildConvoList(NexusProfileManager.getInstance());
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Enter in the focused search box invites the first visible result, or the typed name when
     * nothing matches, then closes the search. Enter in the focused chat box sends the message.
     * Escape returns to the parent screen whatever has focus.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (addFriendInputBox != null && addFriendInputBox.m_93696_()) {
                // Enter in search box invites the first match, or the typed name if nothing matches
                if (!convos.isEmpty()) {
                    ConvoEntry first = convos.get(0);
                    NexusNetworkManager nm = NexusNetworkManager.getInstance();
                    FriendEntry entry = nm.sendZeroCodeInviteByName(first.name(), first.shareCode());
                    if (entry != null) nm.sendInviteToFriend(entry);
                } else if (!searchQuery.trim().isEmpty()) {
                    NexusNetworkManager nm = NexusNetworkManager.getInstance();
                    nm.sendZeroCodeInviteByName(searchQuery.trim(), "");
                }
                // Clears and closes the search even when nothing was sent, for example when Enter
                // is pressed on an empty query with no results.
                searchQuery = "";
                showAddFriendInline = false;
                this.m_232761_();
                return true;
            }
            if (chatInputBox != null && chatInputBox.m_93696_()) {
                sendCurrentMessage();
                return true;
            }
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Minecraft.m_91087_().m_91152_(parent);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Draws one frame. It fills the whole screen, rebuilds the player lists, clamps the selection,
     * then draws the window chrome, sidebar rows, right header and either the directory pane or
     * the chat stream. The superclass call comes near the end so widgets are drawn over the
     * panels, and toasts are drawn last on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Opaque dark background fill
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF181818);

        NexusProfileManager pm = NexusProfileManager.getInstance();
        
        // Rebuilt each frame, so cloud results, presence and chat previews appear without any
        // explicit refresh.
        rebuildConvoList(pm);

        if (selectedConvoIndex < 0 || selectedConvoIndex >= convos.size()) {
            selectedConvoIndex = 0;
        }
        ConvoEntry sel = convos.isEmpty() ? null : convos.get(selectedConvoIndex);

        // ── 1. Mount the premium dark glassmorphism window ──────────────
        g.m_280509_(winX - 1, winY - 1, winX + winW + 1, winY + winH + 1, NexusStudioWidgets.COL_BORDER); // outer border glow
        g.m_280509_(winX, winY, winX + winW, winY + winH, 0xFF1B1B1B); // core window background
        
        // Left Sidebar panel
        g.m_280509_(winX, winY, winX + leftW, winY + winH, 0xFF222222); // Dark sidebar
        g.m_280509_(winX + leftW, winY, winX + leftW + 1, winY + winH, NexusStudioWidgets.COL_BORDER); // vertical divider

        // Header Title & Actions line
        g.m_280509_(winX, winY + 22, winX + winW, winY + 23, 0xFF333333);
        // Divider under the sidebar tabs
        g.m_280509_(winX, winY + 41, winX + leftW, winY + 42, 0xFF333333);
        g.m_280056_(f_96547_, "Social", winX + 7, winY + 7, 0xFFFFFFFF, false);

        // ── 2. Left Sidebar: Tabs (Chat / Friends) & Search ────────────
        if (!showAddFriendInline) {
            // Draw Chat and Friends toggle tabs
            String tab1 = "Chat";
            // The count is the number of rows currently loaded (convos.size()), not the total
            // number of matches.
            String tab2 = "Friends (" + Math.min(allMatchingConvos.size(), visibleLimit) + ")";
            g.m_280056_(f_96547_, tab1, winX + 7, winY + 28, friendsTabActive ? 0xFFD4D4D4 : 0xFF3B82F6, false);
            g.m_280056_(f_96547_, tab2, winX + 34, winY + 28, friendsTabActive ? 0xFF3B82F6 : 0xFFD4D4D4, false);
        }

        // Left Directory
        int listY = winY + 42;
        int rowH = 24;
        boolean hasShowMore = allMatchingConvos.size() > visibleLimit;
        int maxRenderRows = getSidebarMaxRows(hasShowMore);

        // With no rows, a blank search shows a first-player notice if the cloud reports one,
        // otherwise a hint that Enter invites. A non-blank search always shows the Enter hint.
        if (convos.isEmpty()) {
            NexusCloudDirectoryClient cloud = NexusCloudDirectoryClient.getInstance();
            if (searchQuery == null || searchQuery.isBlank()) {
                if (cloud.isCurrentUserFirstPlayerEver()) {
                    g.m_280137_(f_96547_, "🌟 أنت أول شخص", winX + leftW / 2, listY + 24, 0xFFFACC15);
                    g.m_280137_(f_96547_, "يلعب المود حالياً!", winX + leftW / 2, listY + 36, 0xFFFACC15);
                    g.m_280137_(f_96547_, "First player in mod!", winX + leftW / 2, listY + 50, 0xFF38BDF8);
                } else {
                    g.m_280137_(f_96547_, "No matching player", winX + leftW / 2, listY + 22, 0xFF888A8E);
                    g.m_280137_(f_96547_, "Press Enter to invite", winX + leftW / 2, listY + 36, 0xFF58595A);
                }
            } else {
                g.m_280137_(f_96547_, "No matching player", winX + leftW / 2, listY + 22, 0xFF888A8E);
                g.m_280137_(f_96547_, "Press Enter to invite", winX + leftW / 2, listY + 36, 0xFF58595A);
            }
        } else {
            // Clamps the scroll when the list shrinks, for example after a new search, so the loop
            // never starts past the end.
            int maxScroll = Math.max(0, convos.size() - maxRenderRows);
            if (sidebarScrollOffset > maxScroll) sidebarScrollOffset = maxScroll;

            int itemsToRender = Math.min(convos.size(), sidebarScrollOffset + maxRenderRows);

            for (int i = sidebarScrollOffset; i < itemsToRender; i++) {
                int rowY = listY + (i - sidebarScrollOffset) * rowH;
                ConvoEntry entry = convos.get(i);
                boolean selected = i == selectedConvoIndex;
                boolean hovered = mouseX >= winX && mouseX <= winX + leftW
                        && mouseY >= rowY && mouseY < rowY + rowH;

                if (selected) {
                    g.m_280509_(winX, rowY, winX + leftW, rowY + rowH, 0xFF2D2E30);
                } else if (hovered) {
                    g.m_280509_(winX, rowY, winX + leftW, rowY + rowH, 0xFF27282A);
                }
                g.m_280509_(winX, rowY + rowH - 1, winX + leftW, rowY + rowH, 0xFF2B2B2B); // Cell divider

                // Draw Player Skin Head Face
                int skinX = winX + 6;
                NexusLogosAndSkinsRenderer.renderPlayerSkinFace(g, skinX, rowY + 5, 14, entry.skin());

                // Name and subtitle are cut to 72 and 76 px to fit between the face and the right
                // badge.
                String nameDisp = f_96547_.m_92834_(entry.name(), 72);
                String subtitleDisp = f_96547_.m_92834_(entry.subtitle(), 76);

                g.m_280056_(f_96547_, nameDisp, skinX + 18, rowY + 3, 0xFFFFFFFF, false);
                g.m_280056_(f_96547_, subtitleDisp, skinX + 18, rowY + 13, 0xFF888A8E, false);

                // An unread entry shows its badge text ("1") on red. Other rows show a plus icon
                // that highlights on hover, matching the click zone's invite action.
                if (entry.unreadBadge()) {
                    // Draw unread red badge
                    int bx = winX + leftW - 14;
                    int by = rowY + 7;
                    g.m_280509_(bx, by, bx + 8, by + 9, 0xFFEF4444);
                    g.m_280056_(f_96547_, entry.timeOrBadge(), bx + 2, by + 1, 0xFFFFFFFF, false);
                } else {
                    // Draw friendly invite quick-add plus button
                    int iconX = winX + leftW - 14;
                    int iconY = rowY + 7;
                    g.m_280509_(iconX, iconY, iconX + 9, iconY + 9, hovered ? 0xFF3B82F6 : 0xFF323335);
                    NexusStudioWidgets.drawNativeIcon(g, NexusStudioWidgets.TEX_PLUS_5X5, iconX + 2, iconY + 2, 5, 5, 0xFFFFFFFF);
                }
            }
            
            // Render Show More row if applicable
            if (hasShowMore) {
                int moreY = winY + winH - 17;
                // The remaining count is matches beyond the loaded limit, for example 25 - 10 =
                // 15.
                int remaining = allMatchingConvos.size() - visibleLimit;
                boolean hovered = mouseX >= winX + 4 && mouseX <= winX + leftW - 4 && mouseY >= moreY && mouseY <= moreY + 15;
                g.m_280509_(winX + 4, moreY, winX + leftW - 4, moreY + 15, hovered ? 0xFF2563EB : 0xFF1D4ED8);
                g.m_280137_(f_96547_, "Show More (+" + remaining + ")", winX + leftW / 2, moreY + 4, 0xFFFFFFFF);
            }
        }

        // ── 3. Beautiful Bedrock Right Panel (Header, Invites, Logo) ────
        // Top Right Header title
        if (sel != null) {
            g.m_280056_(f_96547_, sel.name(), rightX + 8, winY + 7, 0xFFFFFFFF, false);
            // The face sits 4 px after the end of the name text, so it follows the name's width.
            NexusLogosAndSkinsRenderer.renderPlayerSkinFace(g, rightX + 12 + f_96547_.m_92895_(sel.name()), winY + 5, 12, sel.skin());
        } else {
            g.m_280056_(f_96547_, "Real Players Directory", rightX + 8, winY + 7, 0xFF888A8E, false);
        }

        if (showAddFriendInline || friendsTabActive) {
            renderBedrockPlayerDirectoryPane(g, mouseX, mouseY, hasShowMore);
        } else {
            // Right Chat panel messages scroll
            renderChatStream(g, sel);
        }

        // Chat Input field bottom mount
        int chatBarY = winY + winH - 22;
        g.m_280509_(rightX + 6, chatBarY, rightX + rightW - 6, chatBarY + 18, 0xFF252627);
        // The hint is drawn only while the box is empty and unfocused. The box draws its own text,
        // so the two never overlap.
        if (chatInputBox == null || (chatInputBox.m_94155_().isEmpty() && !chatInputBox.m_93696_())) {
            String typeHint = sel != null ? "Message " + sel.name() : "Select or add a real player to chat";
            g.m_280056_(f_96547_, typeHint, rightX + 28, chatBarY + 5, 0xFF888A8E, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        NexusToastOverlay.render(g, this.f_96543_);
    }

    /**
     * Draws the search or directory header, then up to 10 rows with face, name plus tag,
     * right-aligned subtitle and a "+ Invite" box, and finally its own Show More button. The row
     * limits here must match the click code in m_6375_.
     */
    private void renderBedrockPlayerDirectoryPane(GuiGraphics g, int mouseX, int mouseY, boolean hasShowMore) {
        int paneX = rightX + 10;
        int paneW = rightW - 20;

        // Player directory pane header
        boolean isSearchMode = searchQuery != null && !searchQuery.trim().isEmpty();
        // The search header shows the total number of matches, while the directory header shows
        // loaded over total, for example "(10 / 25)".
        String headerTitle = isSearchMode 
                ? "🔍 نتائج البحث عن الأصدقاء (Bedrock Search: \"" + searchQuery.trim() + "\") — " + allMatchingConvos.size()
                : "👥 اللاعبون الحقيقيون المسجلون (" + Math.min(allMatchingConvos.size(), visibleLimit) + " / " + allMatchingConvos.size() + ")";
                
        g.m_280056_(f_96547_, headerTitle, paneX, winY + 29, 0xFF38BDF8, false);

        if (convos.isEmpty()) {
            NexusCloudDirectoryClient cloud = NexusCloudDirectoryClient.getInstance();
            if (!isSearchMode && cloud.isCurrentUserFirstPlayerEver()) {
                g.m_280137_(f_96547_, "🌟 أنت أول شخص يلعب المود حالياً!", rightX + rightW / 2, winY + winH / 2 - 18, 0xFFFACC15);
                g.m_280137_(f_96547_, "You are the first person playing the mod!", rightX + rightW / 2, winY + winH / 2 - 4, 0xFF38BDF8);
                g.m_280137_(f_96547_, "بمجرد أن يحمّل أي لاعب آخر المود وينشئ حساباً سيظهر اسمه هنا تلقائياً", rightX + rightW / 2, winY + winH / 2 + 12, 0xFF9CA3AF);
            } else {
                g.m_280137_(f_96547_, "لا يوجد حساب مطابق لـ \"" + searchQuery.trim() + "\" — اضغط Enter لإضافته", rightX + rightW / 2, winY + winH / 2 - 6, 0xFF9CA3AF);
            }
            return;
        }

        // Row listing starting under header
        int itemsY = winY + 44;
        int itemH = 16;
        int maxListSize = 10;

        for (int i = 0; i < Math.min(convos.size(), maxListSize); i++) {
            int rowY = itemsY + i * itemH;
            if (rowY + 14 > winY + winH - 26) break;
            ConvoEntry entry = convos.get(i);

            boolean hovered = mouseX >= paneX && mouseX <= paneX + paneW && mouseY >= rowY && mouseY <= rowY + 14;
            NexusStudioWidgets.drawBeveledStoneBox(g, paneX, rowY, paneW, 14, hovered);

            // Draw real skin face directly in pane
            NexusLogosAndSkinsRenderer.renderPlayerSkinFace(g, paneX + 4, rowY + 2, 10, entry.skin());
            
            // "§7" is Minecraft's gray formatting code, so the tag is drawn gray after the white
            // name.
            g.m_280056_(f_96547_, entry.name() + " §7" + entry.nexusTag(), paneX + 18, rowY + 3, 0xFFFFFFFF, false);

            // Active world host indicator
            String sub = entry.subtitle();
            int subWidth = f_96547_.m_92895_(sub);
            // The subtitle is right-aligned to end 52 px before the pane edge, leaving room for
            // the 42 px invite box that starts at paneW - 46.
            g.m_280056_(f_96547_, sub, paneX + paneW - 52 - subWidth, rowY + 3, 0xFF9CA3AF, false);

            // Add Invite box on right
            int inviteX = paneX + paneW - 46;
            g.m_280509_(inviteX, rowY + 2, inviteX + 42, rowY + 12, hovered ? 0xFF2563EB : 0xFF1D4ED8);
            g.m_280137_(f_96547_, "+ Invite", inviteX + 21, rowY + 3, 0xFFFFFFFF);
        }

        // Show More button inside pane if more existing
        if (hasShowMore) {
            int moreY = winY + winH - 40;
            int remaining = allMatchingConvos.size() - visibleLimit;
            boolean hovered = mouseX >= paneX && mouseX <= paneX + paneW && mouseY >= moreY && mouseY <= moreY + 14;
            g.m_280509_(paneX, moreY, paneX + paneW, moreY + 14, hovered ? 0xFF2563EB : 0xFF1D4ED8);
            g.m_280137_(f_96547_, "▼ Show More / عرض المزيد (+" + remaining + ")", paneX + paneW / 2, moreY + 3, 0xFFFFFFFF);
        }
    }

    /**
     * With no selection it shows a centered prompt and stops. Otherwise it draws an optional host
     * bubble, then the most recent messages with the selected player, oldest first, 20 px apart.
     * Messages from the local user go right with a "Sent" label, and others go left labeled with
     * the sender.
     */
    private void renderChatStream(GuiGraphics g, ConvoEntry sel) {
        int bubbleX = rightX + 8;
        int bubbleRightX = rightX + rightW - 8;
        int chatY = winY + 32;

        if (sel == null) {
            NexusCloudDirectoryClient cloud = NexusCloudDirectoryClient.getInstance();
            if (cloud.isCurrentUserFirstPlayerEver()) {
                g.m_280137_(f_96547_, "🌟 أنت أول شخص يلعب المود حالياً! (You are the first person playing the mod!)", rightX + rightW / 2, winY + winH / 2 - 12, 0xFFFACC15);
                g.m_280137_(f_96547_, "بمجرد أن يحمّل أي لاعب آخر المود وينشئ حساباً سيظهر في قائمة الأصدقاء تلقائياً", rightX + rightW / 2, winY + winH / 2 + 4, 0xFF9CA3AF);
            } else {
                g.m_280137_(f_96547_, "اضغط [+] أو [🔍] للبحث عن الأصدقاء بالحروف (مثل Bedrock)", rightX + rightW / 2, winY + winH / 2 - 6, 0xFF787A7E);
            }
            return;
        }

        FriendEntry f = sel.friendRef();
        // If there's an active LAN host, show the premium host invite bubble
        if (f != null && (f.isInvitedMe() || (f.getStatus() == PresenceState.HOSTING_LAN && !f.getHostedWorldName().isBlank()))) {
            String hostLabel = "🌍 Hosting world: " + (f.getHostedWorldName().isBlank() ? "LAN World" : f.getHostedWorldName()) + " — Click [↗ Join Game]";
            drawChatBubbleLeft(g, bubbleX, chatY, hostLabel, "Live");
            chatY += 22;
        }

        // Render the chat messages exchanged with this player
        String myUsername = NexusProfileManager.getInstance().getUsername();
        List<NexusProfileManager.SocialChatMessage> msgs = getCustomMessagesFor(sel.name());
        
        if (msgs.isEmpty()) {
            // The empty-history hint appears only when no host bubble moved chatY, so the two
            // never stack.
            if (chatY == winY + 32) {
                g.m_280137_(f_96547_, "No messages with " + sel.name() + " yet — type below or click [↗ Join Game]", rightX + rightW / 2, winY + winH / 2 - 6, 0xFF787A7E);
            }
            return;
        }

        // Fits as many 20 px lines as remain above the input area, with at least one. At winH 238
        // that is 174 / 20 = 8 lines, or 7 after the host bubble. The start index then keeps only
        // the newest ones.
        int maxLines = Math.max(1, (winY + winH - 32 - chatY) / 20);
        int start = Math.max(0, msgs.size() - maxLines);
        for (int i = start; i < msgs.size(); i++) {
            NexusProfileManager.SocialChatMessage msg = msgs.get(i);
            // Matching is case-insensitive, so a stored sender with different capitalization still
            // counts as the local user.
            boolean sentByMe = msg.sender().equalsIgnoreCase(myUsername);
            if (sentByMe) {
                drawChatBubbleRight(g, bubbleRightX, chatY, msg.message(), "Sent");
            } else {
                drawChatBubbleLeft(g, bubbleX, chatY, msg.message(), msg.sender());
            }
            chatY += 20;
        }
    }

    /**
     * Scans every stored chat message and keeps those sent to or from the given name, compared
     * without case, in stored order. The result is a new list, so callers may read it freely.
     */
    private List<NexusProfileManager.SocialChatMessage> getCustomMessagesFor(String username) {
        List<NexusProfileManager.SocialChatMessage> all = NexusProfileManager.getInstance().getSocialChatMessages();
        List<NexusProfileManager.SocialChatMessage> matches = new ArrayList<>();
        for (NexusProfileManager.SocialChatMessage m : all) {
            if (m.recipient().equalsIgnoreCase(username) || m.sender().equalsIgnoreCase(username)) {
                matches.add(m);
            }
        }
        return matches;
    }

    /**
     * Draws a dark bubble whose left edge is x and whose width is the text width plus 10, giving 5
     * px padding on each side. A 2 px tail is drawn just outside the bottom-left corner. The
     * optional pill label is translated to 5 px above the bubble and scaled by 0.5, and that
     * transform is restored before the bubble is drawn.
     */
    private void drawChatBubbleLeft(GuiGraphics g, int x, int y, String text, String pill) {
        if (pill != null && !pill.isEmpty()) {
            // Beautiful cloud pill
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y - 5, 0.0F);
            g.m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
            g.m_280056_(f_96547_, pill, 0, 0, 0xFF787A7E, false);
            g.m_280168_().m_85849_();
        }

        // Left Bubble dark gray
        g.m_280509_(x, y, x + f_96547_.m_92895_(text) + 10, y + 14, 0xFF2E2F31);
        // Left edge tail arrow piece
        g.m_280509_(x - 2, y + 12, x, y + 14, 0xFF2E2F31);
        g.m_280056_(f_96547_, text, x + 5, y + 3, 0xFFE8EAED, false);
    }

    /**
     * Mirror of the left bubble. x is the right edge, so the bubble starts at x minus (text width
     * + 10), and the tail sits just outside the bottom-right corner.
     */
    private void drawChatBubbleRight(GuiGraphics g, int x, int y, String text, String pill) {
        // Right Bubble blue
        int wordWidth = f_96547_.m_92895_(text);
        int bX = x - (wordWidth + 10);

        if (pill != null && !pill.isEmpty()) {
            int pWidth = f_96547_.m_92895_(pill);
            g.m_280168_().m_85836_();
            // The pill is shifted left by half its unscaled width, and at 0.5 scale that is
            // exactly its drawn width. A 20 px label therefore starts at x - 10 and ends at x,
            // right-aligned with the bubble.
            g.m_280168_().m_252880_(x - (int)(pWidth * 0.5f), y - 5, 0.0F);
            g.m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
            g.m_280056_(f_96547_, pill, 0, 0, 0xFF787A7E, false);
            g.m_280168_().m_85849_();
        }

        g.m_280509_(bX, y, bX + wordWidth + 10, y + 14, 0xFF1F538A);
        g.m_280509_(bX + wordWidth + 10, y + 12, bX + wordWidth + 12, y + 14, 0xFF1F538A);
        g.m_280056_(f_96547_, text, bX + 5, y + 3, 0xFFFFFFFF, false);
    }

    /**
     * One sidebar or pane row. friendRef is the matching local friend, or null for a cloud-only
     * player. shareCode is what join and invite actions pass on, and timeOrBadge is drawn only
     * inside the unread badge.
     */
    private record ConvoEntry(
            String name,
            String nexusTag,
            String subtitle,
            String timeOrBadge,
            boolean unreadBadge,
            String shareCode,
            NexusSkinAndLogoManager.SkinPreset skin,
            FriendEntry friendRef
    ) {}
}
