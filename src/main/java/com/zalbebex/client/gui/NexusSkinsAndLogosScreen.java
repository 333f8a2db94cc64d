/*
 * Runs a three-panel wardrobe screen: a category list on the left, a grid of skin, outfit, emote,
 * accessory and cape cards in the middle, and a character stage on the right. m_7856_ computes the
 * panel geometry into fields and builds the buttons and text boxes. The click handler and the
 * render pass both reuse that geometry, so card positions in handleCenterGridClick must match
 * those in renderCenterCards. Choices are written straight into the NexusProfileManager singleton,
 * and the render pass reads them back each frame to mark selected cards and draw the character. UI
 * state such as the active category, scroll offset, bar toggles and search text lives in instance
 * fields that m_7856_ does not reset.
 */
package com.zalbebex.client.gui;

import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.NexusSkinAndLogoManager.BedrockLogo;
import com.zalbebex.core.NexusSkinAndLogoManager.CapePreset;
import com.zalbebex.core.NexusSkinAndLogoManager.CosmeticAccessory;
import com.zalbebex.core.NexusSkinAndLogoManager.EmotePreset;
import com.zalbebex.core.NexusSkinAndLogoManager.SkinPreset;
import com.zalbebex.network.NexusNetworkManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Wardrobe screen with a 3-column layout: left vertical categories, middle scrollable grid of skins with heart
 * favorites/Add Skin bar, right large 3D character show-case with clothing swap buttons (<, +, >).
 */
public class NexusSkinsAndLogosScreen extends Screen {
    /**
     * Declaration order matters: the sidebar draws and hit-tests rows by ordinal, and
     * renderLeftCategorySidebar pairs each ordinal with the same index in its label and color
     * arrays.
     */
    enum WardrobeCategory {
        FEATURED, OUTFITS, SKINS, EMOTES, COSMETICS
    }

    /**
     * Bundles one skin, one accessory and one cape so a single pick sets all three profile ids
     * together.
     */
    private record OutfitPreset(String name, SkinPreset skin, CosmeticAccessory accessory, CapePreset cape) {}

    /**
     * Shared by the right-stage arrows, the Outfits grid and the stage title; currentOutfitIndex
     * indexes into it and is wrapped by cycleOutfit, so it stays within 0..3 for these four
     * entries.
     */
    private static final OutfitPreset[] OUTFITS = {
            new OutfitPreset("Little Angel", SkinPreset.BOB, CosmeticAccessory.GOLDEN_HALO_WINGS, CapePreset.NONE),
            new OutfitPreset("Emerald King", SkinPreset.ARIOS_KING, CosmeticAccessory.EMERALD_WINGS, CapePreset.EMERALD_EMPIRE),
            new OutfitPreset("Fire Dragon", SkinPreset.MARCO, CosmeticAccessory.DRAGON_FIRE_WINGS, CapePreset.CRIMSON_FLAME),
            new OutfitPreset("Ender Lord", SkinPreset.ENDER_IMP, CosmeticAccessory.ENDER_VOID_WINGS, CapePreset.VOID_GALAXY)
    };

    /**
     * Screen restored by the back button.
     */
    private final Screen parent;
    /**
     * Starts on SKINS and is changed only by sidebar clicks, which also reset scrollRowOffset.
     */
    private WardrobeCategory activeCategory = WardrobeCategory.SKINS;
    private int currentOutfitIndex = 0;
    /**
     * Both flags are read only while m_7856_ lays out widgets, which is why each toggle is
     * followed by a call to m_232761_.
     */
    private boolean showAddSkinBar = false;
    private boolean showSearchBar = false;
    /**
     * Kept outside the EditBox so the text is put back into a fresh search box each time m_7856_
     * runs; the responder maps null to an empty string, so it stays non-null.
     */
    private String searchQuery = "";
    private EditBox addSkinUsernameBox;
    private EditBox searchFilterBox;
    /**
     * Ranges over 0..2. At 0 the first section is shown; higher values shift the lower section up,
     * as the grid methods describe.
     */
    private int scrollRowOffset = 0;

    /**
     * Window and column geometry, computed in m_7856_ and read by the click and render code. All
     * of these are zero until m_7856_ has run.
     */
    private int winX, winY, winW, winH;
    private int sidebarW;
    private int centerX, centerW, rightX, rightW;

    /**
     * feedbackUntil is a System.currentTimeMillis deadline, and feedbackMsg is drawn only before
     * that deadline.
     */
    private String feedbackMsg = "";
    private long feedbackUntil = 0L;

    public NexusSkinsAndLogosScreen(Screen parent) {
        super(Component.m_237113_("Wardrobe"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        NexusProfileManager pm = NexusProfileManager.getInstance();

        // Width is capped at 416 and leaves a 46 px margin. The window is centred, then shifted 10
        // px right, which leaves room for the back button drawn 22 px left of winX. Example: with
        // f_96543_ at 500, winW is 416 and winX is (500 - 416) / 2 + 10 = 52.
        winW = Math.min(416, this.f_96543_ - 46);
        winH = Math.min(236, this.f_96544_ - 20);
        winX = (this.f_96543_ - winW) / 2 + 10;
        winY = (this.f_96544_ - winH) / 2;

        sidebarW = 68;
        // The right stage takes a third of the window, clamped to 118..142. The centre column gets
        // what remains after the 68 px sidebar and two 1 px dividers. For winW 416: rightW = 138,
        // centerW = 416 - 68 - 138 - 2 = 208, and rightX = centerX + 209.
        rightW = Math.max(118, Math.min(142, winW / 3));
        centerX = winX + sidebarW + 1;
        centerW = winW - sidebarW - rightW - 2;
        rightX = centerX + centerW + 1;

        // 1. Back button
        m_142416_(NexusStudioWidgets.btn(winX - 22, winY, 16, 16, "<", NexusStudioWidgets.Style.SURFACE_DARK, b -> Minecraft.m_91087_().m_91152_(parent)));

        // 2. Center header actions
        int hy = winY + 4;
        // The search button sits 24 px left of the Add Skin button's right-aligned 54 px slot.
        // searchX also bounds the width of the search box below.
        int sBtnW = 54;
        int searchX = centerX + centerW - sBtnW - 24;
        m_142416_(NexusStudioWidgets.btn(searchX, hy, 15, 15, "🔍", NexusStudioWidgets.Style.SURFACE_DARK, b -> {
            showSearchBar = !showSearchBar;
            m_232761_();
        }));
        m_142416_(NexusStudioWidgets.btn(centerX + centerW - sBtnW - 6, hy, sBtnW, 15, "+ Add Skin", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
            showAddSkinBar = !showAddSkinBar;
            m_232761_();
        }));

        if (showSearchBar) {
            // The box spans from centerX + 74 up to near the search button, but is never narrower
            // than 40 px. The responder mirrors every edit into searchQuery, which the grid filter
            // reads on the next frame and the next click.
            searchFilterBox = new EditBox(this.f_96547_, centerX + 74, hy + 2, Math.max(40, searchX - (centerX + 78)), 12, Component.m_237113_("Search"));
            searchFilterBox.m_94199_(24);
            searchFilterBox.m_94144_(searchQuery);
            searchFilterBox.m_94151_(val -> this.searchQuery = val != null ? val : "");
            m_142416_(searchFilterBox);
        }

        // The add-skin bar takes the row under the header, which is why both grid methods start
        // their cards at gy 42 instead of 26 while it is shown.
        if (showAddSkinBar) {
            int barY = winY + 24;
            m_142416_(NexusStudioWidgets.btn(centerX + 6, barY, 68, 15, "📁 Browse .PNG", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> {
                // The importer completes asynchronously; execute hands the result back to the
                // client before profile and screen state are touched. A false or null result
                // leaves everything as it was and shows no message.
                NexusSkinAndLogoManager.openNativeSkinFileImporterAsync().thenAccept(ok -> {
                    Minecraft.m_91087_().execute(() -> {
                        if (Boolean.TRUE.equals(ok)) {
                            // Imported and fetched skins are both selected through the single
                            // CUSTOM_PNG id.
                            pm.setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
                            showAddSkinBar = false;
                            showFeedback("✔ Imported custom .PNG skin!");
                            m_232761_();
                        }
                    });
                });
            }));

            int fetchBtnW = 46;
            int boxX = centerX + 78;
            // The username box fills what is left of the centre column after the 78 px browse area
            // and the Fetch button with its gaps, with a 40 px minimum. For centerW 208 this gives
            // 208 - 78 - 46 - 10 = 74 px.
            int boxW = Math.max(40, (centerW - 78 - fetchBtnW - 10));

            addSkinUsernameBox = new EditBox(this.f_96547_, boxX, barY + 1, boxW, 13, Component.m_237113_("Username"));
            addSkinUsernameBox.m_94199_(16);
            addSkinUsernameBox.m_257771_(Component.m_237113_("Mojang Name..."));
            m_142416_(addSkinUsernameBox);

            m_142416_(NexusStudioWidgets.btn(boxX + boxW + 4, barY, fetchBtnW, 15, "Fetch", NexusStudioWidgets.Style.SUCCESS_EMERALD, b -> {
                // A blank or whitespace-only name sends no request. The trimmed name is captured
                // for the success message.
                String usr = addSkinUsernameBox != null ? addSkinUsernameBox.m_94155_().trim() : "";
                if (!usr.isEmpty()) {
                    NexusSkinAndLogoManager.fetchSkinByMinecraftUsernameAsync(usr).thenAccept(ok -> {
                        Minecraft.m_91087_().execute(() -> {
                            if (Boolean.TRUE.equals(ok)) {
                                pm.setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
                                showAddSkinBar = false;
                                showFeedback("✔ Fetched Mojang skin: " + usr);
                                m_232761_();
                            }
                        });
                    });
                }
            }));
        }

        // 3. Right character stage small control buttons
        int rcy = winY + 4;
        m_142416_(NexusStudioWidgets.btn(rightX + 5, rcy, 14, 14, "👤", NexusStudioWidgets.Style.SURFACE_DARK, b -> {
            // Toggles between no accessory and the golden halo wings. If any other accessory is
            // equipped, the next state is none.
            CosmeticAccessory current = CosmeticAccessory.fromId(pm.getSelectedAccessoryId());
            CosmeticAccessory next = (current == CosmeticAccessory.NONE) ? CosmeticAccessory.GOLDEN_HALO_WINGS : CosmeticAccessory.NONE;
            pm.setSelectedAccessoryId(next.id);
        }));
        m_142416_(NexusStudioWidgets.btn(rightX + 21, rcy, 14, 14, "🔄", NexusStudioWidgets.Style.SURFACE_DARK, b -> NexusLogosAndSkinsRenderer.toggleCharacterViewRotation()));

        // The arrows sit around the outfit name, which the render pass draws at this same centre.
        // The + button steps forward exactly like >.
        int cx = rightX + rightW / 2 + 4;
        m_142416_(NexusStudioWidgets.btn(cx - 36, rcy, 12, 14, "<", NexusStudioWidgets.Style.SURFACE_DARK, b -> cycleOutfit(-1)));
        m_142416_(NexusStudioWidgets.btn(cx + 24, rcy, 12, 14, ">", NexusStudioWidgets.Style.SURFACE_DARK, b -> cycleOutfit(1)));
        m_142416_(NexusStudioWidgets.btn(rightX + rightW - 19, rcy, 14, 14, "+", NexusStudioWidgets.Style.PRIMARY_BLUE, b -> cycleOutfit(1)));
    }

    /**
     * Wraps in both directions by adding the array length before the modulo. For example, index 0
     * with delta -1 gives (0 - 1 + 4) % 4 = 3; this works for deltas no smaller than
     * -OUTFITS.length. Unlike a click on an outfit card, it does not call
     * applyLiveSkinsToOnlinePlayers and shows no message.
     */
    private void cycleOutfit(int delta) {
        currentOutfitIndex = (currentOutfitIndex + delta + OUTFITS.length) % OUTFITS.length;
        OutfitPreset preset = OUTFITS[currentOutfitIndex];
        NexusProfileManager pm = NexusProfileManager.getInstance();
        pm.setSelectedSkinId(preset.skin().id);
        pm.setSelectedAccessoryId(preset.accessory().id);
        pm.setSelectedCapeId(preset.cape().id);

        NexusNetworkManager.getInstance().forceReloadDiscovery();
    }

    /**
     * Each call replaces the previous message and restarts the four-second window.
     */
    private void showFeedback(String msg) {
        this.feedbackMsg = msg;
        this.feedbackUntil = System.currentTimeMillis() + 4000L;
    }

    @Override
    public void m_7400_(List<Path> paths) {
        // Handles dropped files. Only paths ending in .png, compared case-insensitively, are
        // tried. The first path that importSkinFile accepts is selected as the custom skin, and
        // the remaining paths are ignored. A list with no importable file changes nothing.
        if (paths == null || paths.isEmpty()) return;
        for (Path p : paths) {
            if (p != null && p.toString().toLowerCase().endsWith(".png")) {
                if (NexusSkinAndLogoManager.importSkinFile(p)) {
                    NexusProfileManager.getInstance().setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
                    showFeedback("✔ Imported dropped .PNG skin!");
                    m_232761_();
                    return;
                }
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // Scrolling down (negative scrollY) moves one row further, up to offset 2, and scrolling
        // up returns toward 0. At either limit the event falls through to super and is not
        // consumed here.
        if (scrollY < 0 && scrollRowOffset < 2) {
            scrollRowOffset++;
            return true;
        }
        if (scrollY > 0 && scrollRowOffset > 0) {
            scrollRowOffset--;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The toast overlay gets the click first, so toasts drawn over the window take priority
        // over the sidebar and grid.
        if (NexusToastOverlay.handleMouseClick(mouseX, mouseY, this.f_96543_, this)) return true;

        // Left sidebar
        if (mouseX >= winX && mouseX <= winX + sidebarW) {
            // Rows start just under the header line and are 22 px tall, matching
            // renderLeftCategorySidebar. For example, a click at winY + 50 falls in row (50 - 23)
            // / 22 = 1, which is OUTFITS.
            int startY = winY + 23;
            WardrobeCategory[] cats = WardrobeCategory.values();
            for (int i = 0; i < cats.length; i++) {
                int cy = startY + i * 22;
                if (mouseY >= cy && mouseY < cy + 22) {
                    activeCategory = cats[i];
                    // Scroll is reset because each category has its own content height and its own
                    // meaning for the offset.
                    scrollRowOffset = 0;
                    m_232761_();
                    return true;
                }
            }
        }

        // Center grid
        if (mouseX >= centerX && mouseX <= centerX + centerW && mouseY >= winY + 24) {
            // Clicks that hit no card fall through to super, so buttons and edit boxes in the
            // centre column still receive them.
            if (handleCenterGridClick((int) mouseX, (int) mouseY)) return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Hit-tests the centre grid with the same geometry renderCenterCards uses and applies the pick
     * to the profile; it returns true only when a card was hit. With centerW 208, gw is 188 and
     * cardW is (188 - 18) / 4 = 42. Columns therefore start every 48 px, and rows every 64 px (a
     * 50 px card plus 14 px for the label).
     */
    private boolean handleCenterGridClick(int mx, int my) {
        NexusProfileManager pm = NexusProfileManager.getInstance();
        int gx = 8, gy = showAddSkinBar ? 42 : 26, gw = centerW - 16 - 4;
        int cardsPerRow = 4;
        int gap = 6;
        int cardW = (gw - gap * (cardsPerRow - 1)) / cardsPerRow;
        int cardH = 50;

        // The emote and outfit grids ignore scrollRowOffset and always start at their first row.
        if (activeCategory == WardrobeCategory.EMOTES) {
            EmotePreset[] emotes = EmotePreset.values();
            int sy = winY + gy + 12;
            for (int i = 0; i < emotes.length; i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = sy + row * (cardH + 14);
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    EmotePreset emote = emotes[i];
                    // An emote is only broadcast; no profile id changes.
                    NexusNetworkManager.getInstance().broadcastEmote(emote);
                    showFeedback("✔ Playing Emote (100% FREE): " + emote.nameEn);
                    return true;
                }
            }
            return false;
        }

        if (activeCategory == WardrobeCategory.OUTFITS) {
            int sy = winY + gy + 12;
            for (int i = 0; i < OUTFITS.length; i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = sy + row * (cardH + 14);
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    currentOutfitIndex = i;
                    OutfitPreset p = OUTFITS[i];
                    pm.setSelectedSkinId(p.skin().id);
                    pm.setSelectedAccessoryId(p.accessory().id);
                    pm.setSelectedCapeId(p.cape().id);

                    NexusLogosAndSkinsRenderer.applyLiveSkinsToOnlinePlayers();
                    NexusNetworkManager.getInstance().forceReloadDiscovery();
                    showFeedback("✔ Equipped Outfit (FREE): " + p.name());
                    return true;
                }
            }
            return false;
        }

        if (activeCategory == WardrobeCategory.COSMETICS || activeCategory == WardrobeCategory.FEATURED) {
            CosmeticAccessory[] acc = CosmeticAccessory.values();
            int sy = winY + gy + 12;
            // Accessory cards are clickable only at offset 0. At any other offset the cape section
            // moves to the top.
            if (scrollRowOffset == 0) {
                for (int i = 0; i < acc.length; i++) {
                    int col = i % cardsPerRow;
                    int row = i / cardsPerRow;
                    int cx = centerX + gx + col * (cardW + gap);
                    int cy = sy + row * (cardH + 14);
                    if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                        pm.setSelectedAccessoryId(acc[i].id);
                        NexusNetworkManager.getInstance().forceReloadDiscovery();
                        showFeedback("✔ Equipped 3D Cosmetic (FREE): " + acc[i].nameEn);
                        return true;
                    }
                }
            }

            // Ceiling division gives the number of accessory rows. For example, five accessories
            // need (5 + 3) / 4 = 2 rows, so capes start two row heights below the accessories,
            // plus a 2 px gap, then 12 px for the divider.
            int capeStartRow = (acc.length + cardsPerRow - 1) / cardsPerRow;
            int csy = (scrollRowOffset == 0 ? sy + capeStartRow * (cardH + 14) + 2 : winY + gy) + 12;

            CapePreset[] capes = CapePreset.values();
            for (int i = 0; i < capes.length; i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = csy + row * (cardH + 14);
                // Stops at the first card whose bottom passes the window bottom; every later card
                // sits at least as low.
                if (cy + cardH > winY + winH) break;
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    pm.setSelectedCapeId(capes[i].id);
                    NexusNetworkManager.getInstance().forceReloadDiscovery();
                    showFeedback("✔ Equipped 3D Cape (FREE): " + capes[i].nameEn);
                    return true;
                }
            }
        } else {
            // Favorites row: the three fixed skins sit in one row at sy and can be hit only at
            // offset 0.
            SkinPreset[] defaultSkins = {SkinPreset.KATIE, SkinPreset.MARCO, SkinPreset.LUCIA};
            int sy = winY + gy + 12;
            if (scrollRowOffset == 0) {
                for (int i = 0; i < defaultSkins.length; i++) {
                    int cx = centerX + gx + i * (cardW + gap);
                    if (mx >= cx && mx <= cx + cardW && my >= sy && my <= sy + cardH) {
                        pm.setSelectedSkinId(defaultSkins[i].id);

                        NexusLogosAndSkinsRenderer.applyLiveSkinsToOnlinePlayers();
                        NexusNetworkManager.getInstance().forceReloadDiscovery();
                        return true;
                    }
                }
            }

            List<SkinPreset> libSkins = getFilteredLibrarySkins();
            // At offset 0, library rows start below the favorites row at sy + 50 + 26: 14 px for
            // the favorites labels plus 12 px for the Library divider. At other offsets they start
            // at the top. Offset 1 only hides the favorites; offset 2 also skips the first four
            // library skins, since startIndex is (2 - 1) * 4 = 4.
            int bodyY = scrollRowOffset == 0 ? sy + cardH + 26 : winY + gy + 12;
            int startIndex = scrollRowOffset > 0 ? (scrollRowOffset - 1) * cardsPerRow : 0;
            startIndex = Math.max(0, startIndex);

            // Positions are computed from idx, relative to startIndex, so the first shown skin
            // lands in column 0 of row 0 while i still indexes the filtered list.
            for (int i = startIndex; i < libSkins.size(); i++) {
                int idx = i - startIndex;
                int col = idx % cardsPerRow;
                int row = idx / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = bodyY + row * (cardH + 14);
                if (cy + cardH > winY + winH) break;
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    pm.setSelectedSkinId(libSkins.get(i).id);

                    NexusLogosAndSkinsRenderer.applyLiveSkinsToOnlinePlayers();
                    NexusNetworkManager.getInstance().forceReloadDiscovery();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the library from a fixed preset order and keeps the presets whose English name
     * contains the trimmed query, compared in lower case with Locale.ROOT. An empty or blank query
     * keeps every entry. Entries stay in array order, including repeats, so indices line up
     * between rendering and clicking as long as searchQuery does not change in between.
     */
    private List<SkinPreset> getFilteredLibrarySkins() {
        SkinPreset[] all = {
                SkinPreset.BOB, SkinPreset.ARIOS_KING, SkinPreset.SKIN_25, SkinPreset.ENDER_IMP,
                SkinPreset.KATIE, SkinPreset.LUCIA, SkinPreset.BOB, SkinPreset.DIAMOND_KNIGHT,
                SkinPreset.SHADOW_ASSASSIN, SkinPreset.CRIMSON_SAMURAI, SkinPreset.EMERALD_MAGE, SkinPreset.CUSTOM_PNG
        };
        List<SkinPreset> list = new ArrayList<>();
        String q = searchQuery != null ? searchQuery.trim().toLowerCase(Locale.ROOT) : "";
        for (SkinPreset sp : all) {
            if (!q.isEmpty() && !sp.nameEn.toLowerCase(Locale.ROOT).contains(q)) continue;
            list.add(sp);
        }
        return list;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws back to front: the full backdrop, the bordered window, the sidebar, the centre
        // header and cards, the scroll thumb, the right stage and the feedback text. Then super
        // draws the widgets, and the toast overlay comes last so it stays on top.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF181818);

        NexusProfileManager pm = NexusProfileManager.getInstance();
        // Profile selections are resolved again each frame, so changes made by clicks or async
        // imports show on the next frame without any extra notification.
        SkinPreset skinPreset = SkinPreset.fromId(pm.getSelectedSkinId());
        CosmeticAccessory accPreset = CosmeticAccessory.fromId(pm.getSelectedAccessoryId());
        CapePreset capePreset = CapePreset.fromId(pm.getSelectedCapeId());
        BedrockLogo logoPreset = BedrockLogo.fromId(pm.getSelectedLogoId());

        // Main Card
        graphics.m_280509_(winX - 1, winY - 1, winX + winW + 1, winY + winH + 1, NexusStudioWidgets.COL_BORDER);
        // The border fill is drawn 1 px larger on every side first, so this window fill leaves a 1
        // px frame.
        graphics.m_280509_(winX, winY, winX + winW, winY + winH, NexusStudioWidgets.COL_WINDOW_BG);

        // Sidebar
        graphics.m_280509_(winX, winY, winX + sidebarW, winY + winH, NexusStudioWidgets.COL_SIDEBAR_BG);
        graphics.m_280509_(winX + sidebarW, winY, winX + sidebarW + 1, winY + winH, NexusStudioWidgets.COL_BORDER);
        // A header separator runs across the full window at winY + 22; the sidebar rows and the
        // right stage start right under it.
        graphics.m_280509_(winX, winY + 22, winX + winW, winY + 23, NexusStudioWidgets.COL_BORDER);
        graphics.m_280056_(this.f_96547_, "Wardrobe", winX + 7, winY + 7, 0xFFFFFFFF, false);

        renderLeftCategorySidebar(graphics, mouseX, mouseY);

        // Right stage divider
        graphics.m_280509_(rightX - 1, winY, rightX, winY + winH, NexusStudioWidgets.COL_BORDER);

        String headerTitle;
        // The bracketed counts are fixed text, not derived from the preset arrays. The § codes set
        // the colour of the text that follows them.
        switch (activeCategory) {
            case FEATURED -> headerTitle = "Featured §7[15/15] §aFREE";
            case OUTFITS -> headerTitle = "Outfits §7[4/16] §aFREE";
            case SKINS -> headerTitle = "Skins §7[75/128]";
            case EMOTES -> headerTitle = "Emotes §7[8/32] §aFREE";
            case COSMETICS -> headerTitle = "Cosmetics §7[15/64] §aFREE";
            default -> headerTitle = "Skins";
        }
        graphics.m_280056_(this.f_96547_, headerTitle, centerX + 8, winY + 7, 0xFFFFFFFF, false);

        renderCenterCards(graphics, pm, skinPreset, accPreset, capePreset, mouseX, mouseY);

        // Scroll thumb
        int tx = centerX + centerW - 3;
        // The thumb moves 25 px per scroll step, so offsets 0, 1 and 2 put it at winY + 24, 49 and
        // 74.
        int ty = winY + 24 + scrollRowOffset * 25;
        graphics.m_280509_(tx, ty, tx + 2, ty + 42, 0xFF787A7E);

        // Right Stage
        graphics.m_280509_(rightX, winY + 23, rightX + rightW, winY + winH, 0xFF181818);

        // The stage title follows currentOutfitIndex even when the equipped pieces came from other
        // cards.
        String name = OUTFITS[currentOutfitIndex].name();
        int rcx = rightX + rightW / 2 + 4;
        String clippedName = this.f_96547_.m_92834_(name, 46);
        graphics.m_280137_(this.f_96547_, clippedName, rcx - 6, winY + 7, 0xFFFFFFFF);

        int charCenterX = rightX + rightW / 2;
        int itemsBaseY = winY + winH - 36;

        // The character stage fills the right column, inset 8 px horizontally, below the control
        // buttons.
        NexusLogosAndSkinsRenderer.renderCharacterStage(graphics, rightX + 8, winY + 32, rightW - 16, winH - 44, skinPreset, logoPreset, false, mouseX, mouseY);

        // Feedback overlay
        if (!feedbackMsg.isBlank() && System.currentTimeMillis() < feedbackUntil) {
            // The isBlank check covers the empty initial message. The deadline hides the message
            // again after four seconds without any timer.
            graphics.m_280137_(this.f_96547_, "§a" + feedbackMsg, charCenterX, itemsBaseY + 20, 0xFF4ADE80);
        }

        // Runs after the custom drawing so buttons and edit boxes appear above the window panels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        NexusToastOverlay.render(graphics, this.f_96543_);
    }

    private void renderLeftCategorySidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // These two arrays run parallel to WardrobeCategory.values(); a new category needs an
        // entry in each, or the loop indexes past their end.
        String[] labels = {"Featured", "Outfits", "Skins", "Emotes", "Cosmetics"};
        int[] labelColors = {0xFF3B82F6, 0xFF00B4D8, 0xFF22C55E, 0xFFFACC15, 0xFFF59E0B};
        WardrobeCategory[] cats = WardrobeCategory.values();

        int startY = winY + 23;
        for (int i = 0; i < cats.length; i++) {
            int y = startY + i * 22;
            boolean isActive = activeCategory == cats[i];
            // The hover test matches the click rows in m_6375_, and the active fill takes
            // precedence over the hover fill.
            boolean isHov = mouseX >= winX && mouseX <= winX + sidebarW && mouseY >= y && mouseY < y + 22;

            if (isActive) {
                graphics.m_280509_(winX, y, winX + sidebarW, y + 22, 0xFF2E3032);
            } else if (isHov) {
                graphics.m_280509_(winX, y, winX + sidebarW, y + 22, 0xFF28292B);
            }
            graphics.m_280509_(winX, y + 21, winX + sidebarW, y + 22, 0xFF2E2E2E);

            int col = labelColors[i];
            graphics.m_280056_(this.f_96547_, labels[i], winX + 7, y + 7, col, false);

            // The icon is placed 3 px after the label's width as measured by m_92895_, so it
            // follows the text whatever its length.
            int w = this.f_96547_.m_92895_(labels[i]);
            int iconX = winX + 7 + w + 3;
            int iconY = y + 7;
            switch (cats[i]) {
                case FEATURED -> NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_MENU_NLO_STAR, iconX, iconY + 1, 5, 5, col);
                case OUTFITS -> NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_MENU_COSMETICS, iconX, iconY, 10, 7, col);
                // SKINS has no texture icon; two filled rectangles in the label colour stand in
                // its place.
                case SKINS -> {
                    graphics.m_280509_(iconX + 1, iconY, iconX + 4, iconY + 3, col);
                    graphics.m_280509_(iconX, iconY + 3, iconX + 5, iconY + 7, col);
                }
                case EMOTES -> NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_HEART_9X9, iconX, iconY, 7, 7, col);
                case COSMETICS -> NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_MENU_CROWN, iconX, iconY + 1, 7, 5, col);
            }
        }
    }

    private void renderCenterCards(GuiGraphics graphics, NexusProfileManager pm, SkinPreset skinPreset, CosmeticAccessory accPreset, CapePreset capePreset, int mouseX, int mouseY) {
        // Mirrors the layout in handleCenterGridClick. Any change to gx, gy, card size, gap or row
        // step here must be made there too, or clicks land on the wrong card.
        int gx = 8, gy = showAddSkinBar ? 42 : 26, gw = centerW - 16 - 4;
        int cardsPerRow = 4;
        int gap = 6;
        int cardW = (gw - gap * (cardsPerRow - 1)) / cardsPerRow;
        int cardH = 50;

        if (activeCategory == WardrobeCategory.EMOTES) {
            NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, winY + gy, centerW - 16 - 4, "Emotes (100% FREE)");
            EmotePreset[] emotes = EmotePreset.values();
            int bodyY = winY + gy + 12;
            for (int i = 0; i < emotes.length; i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = bodyY + row * (cardH + 14);
                // Leading emoji prefixes are removed from the card label only; the feedback
                // message on click still uses the full nameEn.
                String tag = emotes[i].nameEn.replace("👋 ", "").replace("🕺 ", "");
                renderSkinOrCosmeticCard(graphics, cx, cy, cardW, cardH, tag, skinPreset, CosmeticAccessory.NONE, CapePreset.NONE, emotes[i], false, true, false, mouseX, mouseY);
            }
            return;
        }

        if (activeCategory == WardrobeCategory.OUTFITS) {
            NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, winY + gy, centerW - 16 - 4, "Outfits (100% FREE)");
            int bodyY = winY + gy + 12;
            for (int i = 0; i < OUTFITS.length; i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = bodyY + row * (cardH + 14);
                OutfitPreset p = OUTFITS[i];
                boolean selected = i == currentOutfitIndex;
                // The first outfit is always drawn with the favourite heart.
                renderSkinOrCosmeticCard(graphics, cx, cy, cardW, cardH, p.name(), p.skin(), p.accessory(), p.cape(), null, selected, true, i == 0, mouseX, mouseY);
            }
            return;
        }

        if (activeCategory == WardrobeCategory.COSMETICS || activeCategory == WardrobeCategory.FEATURED) {
            CosmeticAccessory[] acc = CosmeticAccessory.values();
            int bodyY = winY + gy + 12;
            if (scrollRowOffset == 0) {
                // Accessories appear only at offset 0. The first four, plus any selected one, are
                // drawn as loaded, and the first three get the heart.
                NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, winY + gy, centerW - 16 - 4, "3D Wings & Halos (FREE)");
                for (int i = 0; i < acc.length; i++) {
                    int col = i % cardsPerRow;
                    int row = i / cardsPerRow;
                    int cx = centerX + gx + col * (cardW + gap);
                    int cy = bodyY + row * (cardH + 14);
                    boolean selected = acc[i] == accPreset;
                    renderSkinOrCosmeticCard(graphics, cx, cy, cardW, cardH, acc[i].nameEn, skinPreset, acc[i], capePreset, null, selected, selected || i < 4, i < 3, mouseX, mouseY);
                }
            }

            int capeStartRow = (acc.length + cardsPerRow - 1) / cardsPerRow;
            // Uses the same cape start as the click handler. The divider and cards are skipped
            // when fewer than 24 px remain above the window bottom.
            int csy = scrollRowOffset == 0 ? bodyY + capeStartRow * (cardH + 14) + 2 : winY + gy;
            if (csy + 24 < winY + winH) {
                NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, csy, centerW - 16 - 4, "3D Capes (FREE)");
                int capeBodyY = csy + 12;
                CapePreset[] capes = CapePreset.values();
                for (int i = 0; i < capes.length; i++) {
                    int col = i % cardsPerRow;
                    int row = i / cardsPerRow;
                    int cx = centerX + gx + col * (cardW + gap);
                    int cy = capeBodyY + row * (cardH + 14);
                    // Drawing stops once a card's top 18 px no longer fit, so the last row may be
                    // drawn only partly; renderSkinOrCosmeticCard then drops the mannequin and
                    // label that would overflow.
                    if (cy + 18 > winY + winH) break;
                    boolean selected = capes[i] == capePreset;
                    // Strips the listed emoji prefixes to form the short card label.
                    String tag = capes[i].nameEn.replace("👑 ", "").replace("🐉 ", "").replace("💎 ", "").replace("🔥 ", "").replace("💚 ", "").replace("🌌 ", "").replace("✖ ", "");
                    renderSkinOrCosmeticCard(graphics, cx, cy, cardW, cardH, tag, skinPreset, accPreset, capes[i], null, selected, selected, i == 1 || i == 2, mouseX, mouseY);
                }
            }
        } else {
            int bodyY = winY + gy + 12;
            if (scrollRowOffset == 0) {
                NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, winY + gy, centerW - 16 - 4, "Favorites");
                SkinPreset[] defaultSkins = {SkinPreset.KATIE, SkinPreset.MARCO, SkinPreset.LUCIA};
                for (int i = 0; i < defaultSkins.length; i++) {
                    int cx = centerX + gx + i * (cardW + gap);
                    boolean selected = defaultSkins[i] == skinPreset;
                    // The first favourite, and any selected one, shows the loaded badge; all three
                    // show the heart.
                    renderSkinOrCosmeticCard(graphics, cx, bodyY, cardW, cardH, defaultSkins[i].nameEn, defaultSkins[i], CosmeticAccessory.NONE, CapePreset.NONE, null, selected, i == 0 || selected, true, mouseX, mouseY);
                }
            }

            List<SkinPreset> libSkins = getFilteredLibrarySkins();
            // At offset 0 the Library divider sits one card-plus-label height below the
            // favourites; otherwise it takes the top of the grid.
            int libY = scrollRowOffset == 0 ? bodyY + cardH + 14 : winY + gy;
            NexusStudioWidgets.drawSectionDivider(graphics, this.f_96547_, centerX + gx, libY, centerW - 16 - 4, "Library");

            int libBodyY = libY + 12;
            int startIndex = scrollRowOffset > 0 ? (scrollRowOffset - 1) * cardsPerRow : 0;
            startIndex = Math.max(0, startIndex);

            for (int i = startIndex; i < libSkins.size(); i++) {
                int idx = i - startIndex;
                int col = idx % cardsPerRow;
                int row = idx / cardsPerRow;
                int cx = centerX + gx + col * (cardW + gap);
                int cy = libBodyY + row * (cardH + 14);

                if (cy + 18 > winY + winH) break;

                SkinPreset sp = libSkins.get(i);
                // The selection outline shows only in the first visible row of library cards,
                // where idx is below 4.
                boolean selected = sp == skinPreset && idx < 4;
                // The heart marks filtered-list positions 0, 1, 2 and 4 plus the selected skin, so
                // which skins get it shifts with the search filter.
                boolean isFav = i < 3 || i == 4 || selected;
                renderSkinOrCosmeticCard(graphics, cx, cy, cardW, cardH, sp.nameEn, sp, CosmeticAccessory.NONE, CapePreset.NONE, null, selected, isFav, false, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws one card: a background that changes on hover, a full outline when selected or a grey
     * bottom line otherwise, a green badge when loaded, and a pink heart when favourite. It also
     * draws a mini mannequin standing on the card's bottom edge and the label below the card.
     */
    private void renderSkinOrCosmeticCard(GuiGraphics graphics, int x, int y, int width, int height, String label, SkinPreset skinPreset, CosmeticAccessory accPreset, CapePreset capePreset, EmotePreset emotePreset, boolean isSelected, boolean loaded, boolean isFavorite, int mouseX, int mouseY) {
        boolean hov = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        graphics.m_280509_(x, y, x + width, y + height, hov ? 0xFF2D2E30 : 0xFF252525);

        if (isSelected) {
            graphics.m_280509_(x, y, x + width, y + 1, 0xFFB8B8B8);
            graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFFB8B8B8);
            graphics.m_280509_(x, y, x + 1, y + height, 0xFFB8B8B8);
            graphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFFB8B8B8);
        } else {
            graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFF707070);
        }

        if (loaded) {
            graphics.m_280509_(x + 2, y + 2, x + 10, y + 10, 0xFF2A7B3E);
            NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_MENU_COSMETICS, x + 3, y + 4, 6, 4, 0xFFFFFFFF);
        }

        if (isFavorite) {
            NexusStudioWidgets.drawNativeIcon(graphics, NexusStudioWidgets.TEX_HEART_9X9, x + width - 9, y + 3, 6, 6, 0xFFF472B6);
        }

        int manY = y + height - 5;
        // The mannequin and the label are each drawn only if they end inside the window, so cards
        // cut off by the bottom edge lose them instead of spilling past it.
        if (manY <= winY + winH - 2) {
            NexusLogosAndSkinsRenderer.renderMiniMannequin(graphics, x + width / 2, manY, skinPreset, capePreset, accPreset, emotePreset, false);
        }

        if (y + height + 9 <= winY + winH) {
            // The label is passed through m_92834_ with the card width, then drawn 2 px below the
            // card.
            String txt = this.f_96547_.m_92834_(label, width);
            graphics.m_280056_(this.f_96547_, txt, x, y + height + 2, 0xFFD4D4D4, false);
        }
    }
}
