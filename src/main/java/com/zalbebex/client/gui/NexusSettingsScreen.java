/*
 * Builds a three-tab settings window shown over a parent screen: the first tab holds engine and
 * mod toggles stored in NexusProfileManager, the second sends world commands to the integrated
 * server, and the third lists screenshots on disk. Every button changes some state (activeTab, a
 * manager flag or rebindingShortcutKey) and then calls m_232761_, which rebuilds the widgets so
 * that each label and style is read again from current state. The outer layout fields are set
 * while the widgets are built and are read again while drawing, so drawing depends on a build
 * having run first. Short messages go through showFeedback and are drawn until their expiry time.
 * Key presses are captured while a shortcut is being rebound.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.NexusI18n;
import com.zalbebex.core.NexusProfileManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;

import org.lwjgl.glfw.GLFW;

/**
 * Settings hub
 * Tab 1: Engine & Mods
 * Tab 2: Host Controls
 * Tab 3: Screenshots Studio
 */
public class NexusSettingsScreen extends Screen {
    /**
     * Chooses which group of widgets the build step adds and which card title and accent colour
     * the draw step uses.
     */
    private enum SettingsTab {
        ENGINE_OFFLOAD,
        HOST_WORLD_CONTROLS,
        SCREENSHOT_STUDIO
    }

    /**
     * Screen passed to the top bar and used for navigation back; it is kept only for that call.
     */
    private final Screen parent;
    /**
     * Starts on the engine tab; tab buttons and selectScreenshotsTab change it, and it stays set
     * across rebuilds because only widgets are rebuilt.
     */
    private SettingsTab activeTab = SettingsTab.ENGINE_OFFLOAD;
    /**
     * Window rectangle inset from the screen edges, recomputed on every build and reused by
     * drawing so widgets and painted cards line up.
     */
    private int outerX;
    private int outerY;
    private int outerW;
    private int outerH;
    /**
     * Starts empty, so the banner check in the draw method skips drawing until showFeedback sets a
     * message.
     */
    private String feedbackMsg = "";
    /**
     * Wall-clock time in milliseconds after which the banner is hidden; the message text itself is
     * never cleared.
     */
    private long feedbackUntil = 0L;
    /**
     * True while the shortcut button waits for a key; the key handler reads it first and clears it
     * on the next key press.
     */
    private boolean rebindingShortcutKey = false;

    public NexusSettingsScreen(Screen parent) {
        super(Component.m_237113_("geential Settings"));
        this.parent = parent;
    }

    /**
     * Only sets the field, so it shows the screenshots tab once widgets are next built, for
     * example on first display.
     */
    public void selectScreenshotsTab() {
        this.activeTab = SettingsTab.SCREENSHOT_STUDIO;
    }

    @Override
    protected void m_7856_() {
        // Uses 8 px side and 6 px top margins: with a width of 400 and a height of 240 the window
        // is 384 by 228 at (8, 6).
        super.m_7856_();
        NexusProfileManager mgr = NexusProfileManager.getInstance();
        // Read once per build and captured by the callbacks below, so a language change only shows
        // after the rebuild that follows it.
        boolean ar = mgr.isArabicUi();
        this.outerX = 8;
        this.outerY = 6;
        this.outerW = this.f_96543_ - 16;
        this.outerH = this.f_96544_ - 12;

        NexusStudioWidgets.buildUnifiedTopBar(
                this,
                this.parent,
                NexusStudioWidgets.NavSection.SETTINGS,
                this.outerX,
                this.outerY,
                this.outerW,
                widget -> this.m_142416_(widget),
                () -> {
                    // The refresh action shows a message and then rebuilds, which reloads every
                    // toggle label from the manager.
                    this.showFeedback(ar ? "✔ تم تحديث الإعدادات" : "✔ Refreshed settings");
                    this.m_232761_();
                });

        int tabY = this.outerY + 32;
        int tabX = this.outerX + 8;
        // Three tabs share the inner width minus 16 px of padding and two 6 px gaps, capped at
        // 132; for outerW 384 that gives (384 - 28) / 3 = 118.
        int tabW = Math.min(132, (this.outerW - 16 - 12) / 3);

        this.m_142416_(NexusStudioWidgets.btn(
                tabX,
                tabY,
                tabW,
                18,
                NexusI18n.t("⚙ المحرك والمودات", "⚙ Engine & Mods"),
                this.activeTab == SettingsTab.ENGINE_OFFLOAD ? NexusStudioWidgets.Style.NAV_TAB_ACTIVE : NexusStudioWidgets.Style.NAV_TAB,
                b -> {
                    // Each tab button only switches activeTab; the rebuild then drops the old
                    // tab's widgets and builds the new tab with the active style.
                    this.activeTab = SettingsTab.ENGINE_OFFLOAD;
                    this.m_232761_();
                }));
        this.m_142416_(NexusStudioWidgets.btn(
                tabX + tabW + 6,
                tabY,
                tabW,
                18,
                NexusI18n.t("👑 تحكم العالم", "👑 Host Controls"),
                this.activeTab == SettingsTab.HOST_WORLD_CONTROLS ? NexusStudioWidgets.Style.NAV_TAB_ACTIVE : NexusStudioWidgets.Style.NAV_TAB,
                b -> {
                    this.activeTab = SettingsTab.HOST_WORLD_CONTROLS;
                    this.m_232761_();
                }));
        this.m_142416_(NexusStudioWidgets.btn(
                tabX + (tabW + 6) * 2,
                tabY,
                tabW,
                18,
                NexusI18n.t("📸 لقطات الشاشة", "📸 Screenshots"),
                this.activeTab == SettingsTab.SCREENSHOT_STUDIO ? NexusStudioWidgets.Style.NAV_TAB_ACTIVE : NexusStudioWidgets.Style.NAV_TAB,
                b -> {
                    this.activeTab = SettingsTab.SCREENSHOT_STUDIO;
                    this.m_232761_();
                }));

        // Tab content is added after the shared top bar and tabs, so only one tab's widgets exist
        // at a time.
        if (this.activeTab == SettingsTab.ENGINE_OFFLOAD) {
            this.initEngineTab(mgr, ar);
        } else if (this.activeTab == SettingsTab.HOST_WORLD_CONTROLS) {
            this.initHostControlsTab(ar);
        } else {
            this.initScreenshotStudioTab(ar);
        }
    }

    private void initEngineTab(NexusProfileManager mgr, boolean ar) {
        // Content is inset 14 px inside the window and starts below the tab row and the card
        // header drawn at outerY + 54.
        int cx = this.outerX + 14;
        int cw = this.outerW - 28;
        int startY = this.outerY + 78;

        this.m_142416_(NexusStudioWidgets.btn(
                cx,
                startY,
                cw,
                19,
                (ar ? "🌐 اللغة (Language): " : "🌐 Language: ") + NexusI18n.getCurrentLanguageDisplayLabel(),
                NexusStudioWidgets.Style.PRIMARY_BLUE,
                b -> {
                    // Cycling the language then rebuilding makes every label pick its Arabic or
                    // English text again.
                    mgr.cycleUiLanguage();
                    this.m_232761_();
                }));

        // Two columns split the content width around an 8 px gap; for cw 356 each column is 174
        // wide and the right one starts 182 px in.
        int colW = (cw - 8) / 2;
        int cx1 = cx;
        int cx2 = cx + colW + 8;
        int y1 = startY + 23;
        // Rows sit 22 px apart for 19 px buttons, leaving a 3 px gap; the language row above uses
        // a 23 px step.
        int rowH = 22;

        this.m_142416_(NexusStudioWidgets.btn(
                cx1,
                y1,
                colW,
                19,
                (ar ? "⚡ تحمل المودات على المضيف: " : "⚡ Host CPU Mod Offload: ") + (mgr.isServerModOffloadEnabled() ? "ON" : "OFF"),
                mgr.isServerModOffloadEnabled() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    // Each toggle inverts the manager's current value at click time rather than
                    // the value shown on its label, then rebuilds so label and colour follow.
                    mgr.setServerModOffloadEnabled(!mgr.isServerModOffloadEnabled());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx2,
                y1,
                colW,
                19,
                (ar ? "👥 لاعبين بلا حدود (∞): " : "👥 Unlimited Players: ") + (mgr.isUnlimitedPlayersEnabled() ? "ON" : "OFF"),
                mgr.isUnlimitedPlayersEnabled() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setUnlimitedPlayersEnabled(!mgr.isUnlimitedPlayersEnabled());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx1,
                y1 + rowH,
                colW,
                19,
                (ar ? "🔓 دخول بدون فحص Forge: " : "🔓 Bypass Mod Handshake: ") + (mgr.isBypassForgeHandshake() ? "ON" : "OFF"),
                mgr.isBypassForgeHandshake() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setBypassForgeHandshake(!mgr.isBypassForgeHandshake());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx2,
                y1 + rowH,
                colW,
                19,
                (ar ? "🧱 بدائل فانيلا لغير المودد: " : "🧱 Vanilla Proxy Disguise: ") + (mgr.isVirtualizeItemsAndEntities() ? "ON" : "OFF"),
                mgr.isVirtualizeItemsAndEntities() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setVirtualizeItemsAndEntities(!mgr.isVirtualizeItemsAndEntities());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx1,
                y1 + rowH * 2,
                colW,
                19,
                (ar ? "🔊 ترجمة أصوات المودات: " : "🔊 Mod Sound Translator: ") + (mgr.isLiveModSoundStreaming() ? "ON" : "OFF"),
                mgr.isLiveModSoundStreaming() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setLiveModSoundStreaming(!mgr.isLiveModSoundStreaming());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx2,
                y1 + rowH * 2,
                colW,
                19,
                (ar ? "🛡 حفظ أغراض الضيف (Vault): " : "🛡 Guest Inventory Vault: ") + (mgr.isGuestModdedInventoryVault() ? "ON" : "OFF"),
                mgr.isGuestModdedInventoryVault() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setGuestModdedInventoryVault(!mgr.isGuestModdedInventoryVault());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx1,
                y1 + rowH * 3,
                colW,
                19,
                (ar ? "🔭 مدى الرؤية للضيف: " : "🔭 Guest View Distance: ") + mgr.getGuestViewDistanceChunks() + " Chunks",
                NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    // The manager decides the next chunk count; this screen only displays whatever
                    // getGuestViewDistanceChunks returns after the rebuild.
                    mgr.cycleGuestViewDistanceChunks();
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx2,
                y1 + rowH * 3,
                colW,
                19,
                (ar ? "🚀 تسريع الأجهزة الضعيفة: " : "🚀 Weak-PC Entity Culling: ") + (mgr.isEntityCullingOnHostCpu() ? "ON" : "OFF"),
                mgr.isEntityCullingOnHostCpu() ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.SURFACE_DARK,
                b -> {
                    mgr.setEntityCullingOnHostCpu(!mgr.isEntityCullingOnHostCpu());
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx1,
                y1 + rowH * 4,
                colW,
                19,
                this.rebindingShortcutKey
                        ? (ar ? "⌨ اضغط أي زر على الكيبورد الآن..." : "⌨ Press any key on keyboard now...")
                        : (ar ? "⌨ اختصار قائمة الأصدقاء والدعوة: [" + mgr.getQuickInviteKeyName() + "]" : "⌨ Quick Friends & Invite Shortcut: [" + mgr.getQuickInviteKeyName() + "]"),
                this.rebindingShortcutKey ? NexusStudioWidgets.Style.GOLD_ACCENT : NexusStudioWidgets.Style.PRIMARY_BLUE,
                b -> {
                    // Clicking again while waiting cancels rebinding; otherwise the next key press
                    // is caught by the key handler below.
                    this.rebindingShortcutKey = !this.rebindingShortcutKey;
                    this.m_232761_();
                }));

        this.m_142416_(NexusStudioWidgets.btn(
                cx2,
                y1 + rowH * 4,
                colW,
                19,
                ar ? "📨 فتح نافذة الأصدقاء والدعوة السريعة" : "📨 Open Quick Friends & Invite Overlay",
                NexusStudioWidgets.Style.SUCCESS_EMERALD,
                b -> {
                    // Opens the invite overlay with this screen as its parent instead of the
                    // settings parent.
                    Minecraft.m_91087_().m_91152_(new NexusQuickInviteOverlayScreen(this));
                }));
    }

    private void initHostControlsTab(boolean ar) {
        // Two cards per row, each at most 170 wide, centred as a block: for outerW 384 the cards
        // are 170 wide, leftX is outerX + 16 and rightX is 182 px to its right.
        int cardW = Math.min(170, (this.outerW - 36) / 2);
        int leftX = this.outerX + (this.outerW - (cardW * 2 + 12)) / 2;
        int rightX = leftX + cardW + 12;
        int row1Y = this.outerY + 80;
        int rowGap = 24;

        this.m_142416_(NexusStudioWidgets.btn(
                leftX,
                row1Y,
                cardW,
                20,
                ar ? "☀ تحويل الوقت: نهار" : "☀ Set Time: Day",
                NexusStudioWidgets.Style.GOLD_ACCENT,
                b -> this.runHostWorldAction(server -> {
                    // Applies the value to every level the server returns, not just one; the label
                    // calls it day, and 13000 below is labelled night.
                    for (ServerLevel level : server.m_129785_()) {
                        level.m_8615_(1000L);
                    }
                }, ar ? "☀ تم تحويل الوقت إلى النهار!" : "☀ World time set to Day!")));

        this.m_142416_(NexusStudioWidgets.btn(
                rightX,
                row1Y,
                cardW,
                20,
                ar ? "🌙 تحويل الوقت: ليل" : "🌙 Set Time: Night",
                NexusStudioWidgets.Style.SURFACE_DARK,
                b -> this.runHostWorldAction(server -> {
                    for (ServerLevel level : server.m_129785_()) {
                        level.m_8615_(13000L);
                    }
                }, ar ? "🌙 تم تحويل الوقت إلى الليل!" : "🌙 World time set to Night!")));

        this.m_142416_(NexusStudioWidgets.btn(
                leftX,
                row1Y + rowGap,
                cardW,
                20,
                ar ? "🌤 الطقس: صافي" : "🌤 Weather: Clear",
                NexusStudioWidgets.Style.PRIMARY_BLUE,
                b -> this.runHostWorldAction(server -> {
                    // Weather actions touch only the single level returned by m_129783_ and do
                    // nothing when that is null.
                    ServerLevel level = server.m_129783_();
                    if (level != null) {
                        level.m_8606_(12000, 0, false, false);
                    }
                }, ar ? "🌤 تم تصفية الطقس!" : "🌤 Weather set to Clear!")));

        this.m_142416_(NexusStudioWidgets.btn(
                rightX,
                row1Y + rowGap,
                cardW,
                20,
                ar ? "🌧 الطقس: مطر" : "🌧 Weather: Rain",
                NexusStudioWidgets.Style.SURFACE_DARK,
                b -> this.runHostWorldAction(server -> {
                    ServerLevel level = server.m_129783_();
                    if (level != null) {
                        level.m_8606_(0, 6000, true, false);
                    }
                }, ar ? "🌧 تم تفعيل المطر!" : "🌧 Weather set to Rain!")));

        // Sets the server's game mode through m_7835_, which the feedback text describes as the
        // default gamemode.
        this.m_142416_(NexusStudioWidgets.btn(
                leftX,
                row1Y + rowGap * 2,
                cardW,
                20,
                ar ? "⚔ الطور: Survival" : "⚔ Gamemode: Survival",
                NexusStudioWidgets.Style.SURFACE_DARK,
                b -> this.runHostWorldAction(server -> server.m_7835_(GameType.SURVIVAL),
                        ar ? "⚔ تم ضبط الطور على Survival!" : "⚔ Default Gamemode set to Survival!")));

        this.m_142416_(NexusStudioWidgets.btn(
                rightX,
                row1Y + rowGap * 2,
                cardW,
                20,
                ar ? "🧱 الطور: Creative" : "🧱 Gamemode: Creative",
                NexusStudioWidgets.Style.SURFACE_DARK,
                b -> this.runHostWorldAction(server -> server.m_7835_(GameType.CREATIVE),
                        ar ? "🧱 تم ضبط الطور على Creative!" : "🧱 Default Gamemode set to Creative!")));

        // With no integrated server, for example while connected elsewhere, the label defaults to
        // ON; clicking then only shows the open-your-world message.
        IntegratedServer server = this.f_96541_ != null ? this.f_96541_.m_91092_() : null;
        boolean pvpEnabled = server == null || server.m_129799_();
        this.m_142416_(NexusStudioWidgets.btn(
                leftX,
                row1Y + rowGap * 3,
                cardW * 2 + 12,
                20,
                (ar ? "🛡 قتال اللاعبين (PvP): " : "🛡 World PvP: ") + (pvpEnabled ? "ON" : "OFF"),
                pvpEnabled ? NexusStudioWidgets.Style.SUCCESS_EMERALD : NexusStudioWidgets.Style.DANGER_RED,
                b -> this.runHostWorldAction(hostServer -> {
                    // Runs on the server thread, which reads and flips the current value there
                    // rather than using the pvpEnabled captured at build time. The widgets are
                    // rebuilt on the client thread that draws them.
                    hostServer.m_129997_(!hostServer.m_129799_());
                    // Widgets are rebuilt only after the server thread has flipped the value, so
                    // the label shows the new state instead of the value read at build time.
                    this.f_96541_.execute(this::m_232761_);
                }, ar ? "🛡 تم تحديث حالة الـ PvP!" : "🛡 Updated world PvP status!")));
    }

    private void initScreenshotStudioTab(boolean ar) {
        // Both the folder path and the sorted file list are read once per build, so the delete and
        // view buttons point at files present at that moment.
        File shotDir = this.getScreenshotsDir();
        List<File> recent = this.collectRecentScreenshots(shotDir);
        int openBtnW = Math.min(210, this.outerW - 40);
        this.m_142416_(NexusStudioWidgets.btn(
                this.outerX + (this.outerW - openBtnW) / 2,
                this.outerY + 76,
                openBtnW,
                19,
                ar ? "📂 فتح مجلد الصور (Screenshots)" : "📂 Open Screenshots Folder",
                NexusStudioWidgets.Style.PRIMARY_BLUE,
                b -> {
                    try {
                        // Creates the folder first so the open call has a target even before any
                        // screenshot exists; any failure is swallowed and shows no message.
                        shotDir.mkdirs();
                        Util.m_137581_().m_137644_(shotDir);
                    } catch (Exception ignored) {
                    }
                }));

        int listY = this.outerY + 100;
        int rowH = 24;
        // Rows are 24 px and start 100 px down, leaving 12 px at the bottom; for outerH 228 that
        // is (228 - 112) / 24 = 4 rows, and at least one row is always allowed.
        int maxRows = Math.max(1, (this.outerH - 112) / rowH);
        // The draw method repeats the same listY, rowH and maxRows so its painted rows line up
        // with these buttons; both must change together.
        for (int i = 0; i < Math.min(maxRows, recent.size()); i++) {
            // Each lambda captures its own loop file, so a button acts on the file it sits beside.
            File shot = recent.get(i);
            int y = listY + i * rowH;
            this.m_142416_(NexusStudioWidgets.btn(
                    this.outerX + this.outerW - 14 - 22,
                    y + 2,
                    22,
                    18,
                    "🗑",
                    NexusStudioWidgets.Style.DANGER_RED,
                    b -> {
                        try {
                            // A file already gone is not an error here; the rebuild then reads the
                            // folder again and the list shrinks.
                            Files.deleteIfExists(shot.toPath());
                            this.showFeedback(ar ? "🗑 تم حذف الصورة" : "🗑 Deleted screenshot");
                            this.m_232761_();
                        } catch (Exception deleteFailed) {
                            // On failure the screen is not rebuilt, so the row stays in place.
                            this.showFeedback(ar ? "⚠ تعذّر حذف الصورة" : "⚠ Could not delete screenshot");
                        }
                    }));
            // View sits 74 px in from the right inset and delete 36 px in, leaving a 4 px gap
            // between the two buttons.
            this.m_142416_(NexusStudioWidgets.btn(
                    this.outerX + this.outerW - 14 - 74,
                    y + 2,
                    48,
                    18,
                    ar ? "👁 عرض" : "👁 View",
                    NexusStudioWidgets.Style.SURFACE_DARK,
                    b -> {
                        try {
                            Util.m_137581_().m_137644_(shot);
                        } catch (Exception ignored) {
                        }
                    }));
        }
    }

    /**
     * Every host button goes through here; the action runs later on the server thread while this
     * method returns at once.
     */
    private void runHostWorldAction(ServerAction action, String feedback) {
        // Looked up again here instead of using a captured value, so the warning follows the
        // current language.
        boolean ar = NexusProfileManager.getInstance().isArabicUi();
        IntegratedServer server = this.f_96541_ != null ? this.f_96541_.m_91092_() : null;
        if (server == null) {
            this.showFeedback(ar
                    ? "⚠ افتح عالمك أولاً للتحكم بالوقت والطقس"
                    : "⚠ Open your world first to control time & weather");
            return;
        }
        // Queuing onto the server thread keeps world changes off the client thread; the feedback
        // below is shown once queued, before the action has run.
        server.execute(() -> action.execute(server));
        this.showFeedback(feedback);
    }

    private File getScreenshotsDir() {
        // Uses the client's f_91069_ directory when available, otherwise a relative folder in the
        // working directory.
        if (this.f_96541_ != null && this.f_96541_.f_91069_ != null) {
            return new File(this.f_96541_.f_91069_, "screenshots");
        }
        return new File("screenshots");
    }

    private List<File> collectRecentScreenshots(File dir) {
        List<File> list = new ArrayList<>();
        // A missing folder or a plain file yields an empty list, which the draw method shows as
        // the no-screenshots hint.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return list;
        }
        // Matches the extension without regard to case, so both shot.PNG and shot.png are listed.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
        // listFiles returns null when the folder cannot be read, which is also treated as empty.
        if (files == null) {
            return list;
        }
        for (File f : files) {
            if (f.isFile()) {
                list.add(f);
            }
        }
        // Newest first by modification time, so the row limit keeps the most recent screenshots.
        list.sort(Comparator.comparingLong(File::lastModified).reversed());
        return list;
    }

    private void showFeedback(String msg) {
        this.feedbackMsg = msg;
        // A new message replaces any current one and restarts the 3.5 second window.
        this.feedbackUntil = System.currentTimeMillis() + 3500L;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, window shell, the tab's card and content, the feedback banner,
        // and finally the widgets through super so buttons paint over the cards.
        this.m_280273_(g);
        boolean ar = NexusProfileManager.getInstance().isArabicUi();

        NexusStudioWidgets.drawWindowShell(g, this.f_96547_, this.f_96543_, this.f_96544_, this.outerX, this.outerY, this.outerW, this.outerH);

        int cardY = this.outerY + 54;
        int cardH = this.outerH - 60;
        if (this.activeTab == SettingsTab.ENGINE_OFFLOAD) {
            String title = ar
                    ? "إعدادات اللغات والمودات والأداء — جميع اللغات والمودات مدعومة تلقائياً"
                    : "LANGUAGE, MOD COMPATIBILITY & PERFORMANCE SETTINGS";
            NexusStudioWidgets.drawStudioCard(g, this.f_96547_, this.outerX + 8, cardY, this.outerW - 16, cardH, title, NexusStudioWidgets.COL_ACCENT_BLUE);
        } else if (this.activeTab == SettingsTab.HOST_WORLD_CONTROLS) {
            String title = ar
                    ? "تحكم صاحب العالم الفوري (الوقت، الطقس، طور اللعب، والـ PvP)"
                    : "INSTANT HOST WORLD CONTROLS (TIME, WEATHER, GAMEMODE & PVP)";
            NexusStudioWidgets.drawStudioCard(g, this.f_96547_, this.outerX + 8, cardY, this.outerW - 16, cardH, title, NexusStudioWidgets.COL_ACCENT_AMBER);
        } else {
            String title = ar ? "معرض لقطات الشاشة (Screenshots Studio)" : "SCREENSHOT STUDIO";
            NexusStudioWidgets.drawStudioCard(g, this.f_96547_, this.outerX + 8, cardY, this.outerW - 16, cardH, title, NexusStudioWidgets.COL_ACCENT_GREEN);
            // Reads the folder again on every frame, so sizes and times stay current, but the
            // buttons still match the list from the last build.
            List<File> recent = this.collectRecentScreenshots(this.getScreenshotsDir());
            int listY = this.outerY + 100;
            int rowH = 24;
            int maxRows = Math.max(1, (this.outerH - 112) / rowH);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            if (recent.isEmpty()) {
                g.m_280137_(this.f_96547_,
                        ar ? "لا توجد لقطات شاشة بعد — اضغط F2 داخل اللعبة لالتقاط صورة"
                                : "No screenshots yet — Press F2 in-game to take a screenshot",
                        this.f_96543_ / 2,
                        this.outerY + this.outerH / 2 + 12,
                        NexusStudioWidgets.COL_TEXT_MUTED);
            } else {
                for (int i = 0; i < Math.min(maxRows, recent.size()); i++) {
                    File f = recent.get(i);
                    int y = listY + i * rowH;
                    // Each row box is 22 px high inside the 24 px step, with a 2 px green bar on
                    // the left.
                    NexusStudioWidgets.drawChamferedRect(g, this.outerX + 14, y, this.outerW - 28, 22, 0xFF1F2430, NexusStudioWidgets.COL_BORDER);
                    g.m_280509_(this.outerX + 16, y + 3, this.outerX + 18, y + 19, NexusStudioWidgets.COL_ACCENT_GREEN);
                    // Whole kilobytes rounded down with a floor of 1, so a 500-byte file shows 1
                    // KB and 2047 bytes also shows 1 KB.
                    long sizeKB = Math.max(1L, f.length() / 1024L);
                    String label = "📸 §f" + f.getName() + " §7(" + sizeKB + " KB | " + sdf.format(new Date(f.lastModified())) + ")";
                    // The label starts at outerX + 24 with a width limit of outerW - 116, so it
                    // ends 4 px before the View button at outerW - 88.
                    g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label, this.outerW - 116), this.outerX + 24, y + 7, 0xFFFFFFFF, true);
                }
            }
        }

        // Hidden once the expiry passes, but the text stays stored until showFeedback replaces it.
        if (!this.feedbackMsg.isBlank() && System.currentTimeMillis() < this.feedbackUntil) {
            // Sized to the text plus 12 px each side, capped 10 px inside the window on either
            // side, and centred near the bottom edge.
            int fw = Math.min(this.outerW - 20, this.f_96547_.m_92895_(this.feedbackMsg) + 24);
            int fx = this.outerX + (this.outerW - fw) / 2;
            int fy = this.outerY + this.outerH - 18;
            NexusStudioWidgets.drawChamferedRect(g, fx, fy, fw, 14, 0xFF064E3B, NexusStudioWidgets.COL_ACCENT_GREEN);
            g.m_280137_(this.f_96547_, this.feedbackMsg, this.outerX + this.outerW / 2, fy + 3, 0xFF6EE7B7);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While rebinding, every key is consumed here, so none reaches the default handling,
        // including Escape, which would otherwise go to super.
        if (this.rebindingShortcutKey) {
            this.rebindingShortcutKey = false;
            // Escape cancels without saving; any other key code is stored as the new shortcut and
            // its name is shown back.
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                NexusProfileManager mgr = NexusProfileManager.getInstance();
                mgr.setQuickInviteKeyCode(keyCode);
                this.showFeedback(mgr.isArabicUi()
                        ? "✔ تم تعيين اختصار الأصدقاء والدعوة إلى: [" + mgr.getQuickInviteKeyName() + "]"
                        : "✔ Quick Friends & Invite shortcut set to: [" + mgr.getQuickInviteKeyName() + "]");
            }
            // Rebuild in both cases so the shortcut button leaves its waiting state.
            this.m_232761_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Callback run on the server thread by runHostWorldAction, which passes the same server it
     * queued the work on.
     */
    private interface ServerAction {
        void execute(IntegratedServer server);
    }
}
