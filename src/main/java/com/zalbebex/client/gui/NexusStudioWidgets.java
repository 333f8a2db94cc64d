/*
 * Draws the shared look of the studio screens: backdrops, beveled and chamfered boxes, tinted
 * texture icons, and a button subclass that picks an icon from a glyph at the start of its label.
 * Every texture draw goes through drawTintedTexture, which first registers the texture from the
 * classpath on the render thread and records it in a shared set, so an attempted load, whether it
 * worked or not, is not repeated. A screen paints its frame with drawWindowShell and then lays out
 * its header buttons with buildUnifiedTopBar. That method hands each button to the caller's
 * register callback instead of adding it itself.
 */
package com.zalbebex.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusI18n;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusNetworkManager;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared studio widget helpers, dock icons, and modern panel primitives.
 */
public final class NexusStudioWidgets {

    /**
     * Tells buildUnifiedTopBar which tab to highlight and which navigation click to skip. PICTURES
     * has no tab of its own and lights the Settings tab.
     */
    public enum NavSection { WORLDS, SOCIAL, WARDROBE, PICTURES, SETTINGS, ACCOUNT }

    /**
     * Chosen per button and mapped to a box-drawing routine and a text color by the switch in
     * ModernButton's render method.
     */
    public enum Style {
        PRIMARY_BLUE,
        SUCCESS_EMERALD,
        SURFACE_DARK,
        NAV_TAB,
        NAV_TAB_ACTIVE,
        DANGER_RED,
        GOLD_ACCENT
    }

    /**
     * Every constant has a case in drawDockIcon. There each one is mapped to a texture and a size
     * centred on the given point.
     */
    public enum DockIcon {
        GREEN_STAR_LOGO,
        GLOBE_WORLDS,
        FRIENDS_SOCIAL,
        WARDROBE_SHIRT,
        CAMERA_PICTURES,
        SLIDERS_SETTINGS,
        EMOTE_POSE,
        PLUS_ADD
    }

    /** Shared surface colors. */
    public static final int COL_BG_BACKDROP = 0xF2161616;
    /**
     * All colors are ARGB ints with alpha in the top byte, the layout drawTintedTexture unpacks.
     * The backdrop above is the only one with alpha below 0xFF, so the screen behind shows through
     * slightly.
     */
    public static final int COL_WINDOW_BG = 0xFF1D1D1D;
    public static final int COL_SIDEBAR_BG = 0xFF232323;
    public static final int COL_HEADER_BG = 0xFF232323;
    public static final int COL_CARD_BG = 0xFF262626;
    public static final int COL_CARD_HOVER = 0xFF313233;
    public static final int COL_CARD_HEADER = 0xFF232323;
    public static final int COL_BORDER = 0xFF363636;
    public static final int COL_ACCENT_GREEN = 0xFF10B981;
    public static final int COL_ACCENT_NEON = 0xFF22C55E;
    public static final int COL_ACCENT_BLUE = 0xFF1F5896;
    public static final int COL_ACCENT_AMBER = 0xFFF59E0B;
    public static final int COL_TEXT_WHITE = 0xFFFFFFFF;
    public static final int COL_TEXT_MUTED = 0xFF909296;

    /** Channel opened by the top bar's link button. */
    public static final String CREATOR_YOUTUBE_URL = "https://creator-channel.example/@nexus_creator";

    /**
     * Every texture lives in the "zalbebex" namespace. ensureUiTextureRegistered turns each
     * location into a classpath path under /assets, so a new entry needs a matching file there.
     */
    public static final ResourceLocation TEX_GREEN_LOGO_128 = new ResourceLocation("zalbebex", "textures/pack_color_128x128.png");
    public static final ResourceLocation TEX_NLO_LOGO_FULL = new ResourceLocation("zalbebex", "textures/nlo_logo.png");
    public static final ResourceLocation TEX_MENU_LOGO = new ResourceLocation("zalbebex", "textures/menu/logo.png");
    public static final ResourceLocation TEX_MENU_NLO_STAR = new ResourceLocation("zalbebex", "textures/menu/nlo_logo.png");
    public static final ResourceLocation TEX_TAB_LIST_ICON = new ResourceLocation("zalbebex", "textures/tab_list_icon.png");
    public static final ResourceLocation TEX_MENU_WORLD = new ResourceLocation("zalbebex", "textures/menu/world_8x8.png");
    public static final ResourceLocation TEX_HOST_5X = new ResourceLocation("zalbebex", "textures/host_5x.png");
    public static final ResourceLocation TEX_MENU_FRIENDS = new ResourceLocation("zalbebex", "textures/menu/friends.png");
    public static final ResourceLocation TEX_MENU_SOCIAL = new ResourceLocation("zalbebex", "textures/menu/social.png");
    public static final ResourceLocation TEX_MENU_INVITE = new ResourceLocation("zalbebex", "textures/menu/invite.png");
    public static final ResourceLocation TEX_MENU_MESSAGES = new ResourceLocation("zalbebex", "textures/menu/messages.png");
    public static final ResourceLocation TEX_MENU_COSMETICS = new ResourceLocation("zalbebex", "textures/menu/cosmetics.png");
    public static final ResourceLocation TEX_MENU_COSMETICS_ON = new ResourceLocation("zalbebex", "textures/menu/cosmetics_on.png");
    public static final ResourceLocation TEX_MENU_PICTURES = new ResourceLocation("zalbebex", "textures/menu/pictures.png");
    public static final ResourceLocation TEX_MENU_PICTURES_SM = new ResourceLocation("zalbebex", "textures/menu/pictures_short.png");
    public static final ResourceLocation TEX_MENU_SETTINGS = new ResourceLocation("zalbebex", "textures/menu/settings.png");
    public static final ResourceLocation TEX_MENU_SETTINGS_9X8 = new ResourceLocation("zalbebex", "textures/menu/settings_9x8.png");
    public static final ResourceLocation TEX_MENU_EMOTES = new ResourceLocation("zalbebex", "textures/menu/emotes.png");
    public static final ResourceLocation TEX_MENU_CROWN = new ResourceLocation("zalbebex", "textures/menu/crown.png");
    public static final ResourceLocation TEX_MENU_BELL = new ResourceLocation("zalbebex", "textures/menu/bell.png");
    public static final ResourceLocation TEX_MENU_FOLDER = new ResourceLocation("zalbebex", "textures/menu/mc_folder.png");
    public static final ResourceLocation TEX_MENU_TRASH = new ResourceLocation("zalbebex", "textures/menu/trash.png");
    public static final ResourceLocation TEX_PLUS_7X7 = new ResourceLocation("zalbebex", "textures/plus_7x7.png");
    public static final ResourceLocation TEX_PLUS_5X5 = new ResourceLocation("zalbebex", "textures/plus_5x5.png");
    public static final ResourceLocation TEX_CHECKMARK_8X6 = new ResourceLocation("zalbebex", "textures/checkmark_8x6.png");
    public static final ResourceLocation TEX_CANCEL_7X7 = new ResourceLocation("zalbebex", "textures/cancel_7x7.png");
    public static final ResourceLocation TEX_ARROW_DOWN = new ResourceLocation("zalbebex", "textures/dropdown/arrow_down.png");
    public static final ResourceLocation TEX_JOIN_ARROW = new ResourceLocation("zalbebex", "textures/friends/join_arrow.png");
    public static final ResourceLocation TEX_RETRY_7X7 = new ResourceLocation("zalbebex", "textures/retry_7x7.png");
    public static final ResourceLocation TEX_DOWNLOAD_7X8 = new ResourceLocation("zalbebex", "textures/download_7x8.png");
    public static final ResourceLocation TEX_LOCK_HOLLOW = new ResourceLocation("zalbebex", "textures/lock_hollow_7x9.png");
    public static final ResourceLocation TEX_TURN_LEFT_18 = new ResourceLocation("zalbebex", "textures/turn_left_18x18.png");
    public static final ResourceLocation TEX_TURN_RIGHT_18 = new ResourceLocation("zalbebex", "textures/turn_right_18x18.png");
    public static final ResourceLocation TEX_SEARCH_7X = new ResourceLocation("zalbebex", "textures/search_7x.png");
    public static final ResourceLocation TEX_HEART_9X9 = new ResourceLocation("zalbebex", "textures/heart.png");

    /**
     * A concurrent set of locations whose load has already been attempted. Membership means "don't
     * try again", not "loaded successfully".
     */
    private static final Set<ResourceLocation> REGISTERED_UI_TEXTURES = ConcurrentHashMap.newKeySet();

    /**
     * Loads the PNG for a location straight from the jar and registers it with the texture manager
     * as a dynamic texture, before the first draw that uses it.
     */
    private static void ensureUiTextureRegistered(ResourceLocation location) {
        if (location == null || REGISTERED_UI_TEXTURES.contains(location)) return;
        // Called off the render thread, it returns without recording the location, so the next
        // call made on the render thread still performs the load.
        if (!RenderSystem.isOnRenderThread()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            var registry = mc.m_91097_();
            if (registry == null) return;

            // For example, namespace "zalbebex" and path "textures/plus_7x7.png" give
            // "/assets/zalbebex/textures/plus_7x7.png".
            String path = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
            try (InputStream stream = NexusStudioWidgets.class.getResourceAsStream(path)) {
                // A file absent from the classpath registers nothing, yet the location is still
                // added below, so it is never looked up again.
                if (stream != null) {
                    NativeImage img = NativeImage.m_85058_(stream);
                    registry.m_118495_(location, new DynamicTexture(img));
                }
            }
            REGISTERED_UI_TEXTURES.add(location);
        } catch (Throwable t) {
            // Any failure during decoding or registration also marks the location as done. Later
            // frames skip it instead of retrying the failing load every frame.
            REGISTERED_UI_TEXTURES.add(location);
        }
    }

    private NexusStudioWidgets() {}

    /**
     * Draws the whole texture scaled into w×h, tinted by the ARGB color. texW and texH give both
     * the source region and the full texture size, so a 0..texW, 0..texH region covers the full
     * image.
     */
    public static void drawTintedTexture(GuiGraphics gfx, ResourceLocation tex, int x, int y, int w, int h, int texW, int texH, int color) {
        ensureUiTextureRegistered(tex);
        float a = ((color >> 24) & 0xFF) / 255f;
        // An alpha byte of 0 would hide the icon, so it is read as fully opaque. This lets callers
        // pass plain RGB values such as 0x22C55E.
        if (a <= 0.01f) {
            a = 1f;
        }
        // For example, 0xFF22C55E unpacks to r = 34/255 ≈ 0.13, g = 197/255 ≈ 0.77, b = 94/255 ≈
        // 0.37, a = 1.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gfx.m_280246_(r, g, b, a);
        gfx.m_280411_(tex, x, y, w, h, 0f, 0f, texW, texH, texW, texH);
        gfx.m_280262_();
        // The shader color is reset to white after the blit, so fills and text drawn afterwards
        // are not tinted by this call.
        gfx.m_280246_(1f, 1f, 1f, 1f);
    }

    /**
     * Shorthand for textures whose file size equals the drawn size, so no scaling takes place.
     */
    public static void drawNativeIcon(GuiGraphics gfx, ResourceLocation tex, int x, int y, int w, int h, int color) {
        drawTintedTexture(gfx, tex, x, y, w, h, w, h, color);
    }

    /**
     * Sizes below 7 are raised to 7. From 16 up, the full 128×128 logo texture is scaled into
     * place. Smaller sizes draw a filled square with one-pixel cut corners and centre a small star
     * on it.
     */
    public static void drawGreenStarLogo(GuiGraphics gfx, int x, int y, int size) {
        int s = Math.max(7, size);
        if (s >= 16) {
            drawTintedTexture(gfx, TEX_NLO_LOGO_FULL, x, y, s, s, 128, 128, 0xFFFFFFFF);
            return;
        }
        // Two overlapping rectangles, one a pixel narrower and one a pixel shorter, leave the four
        // corner pixels unpainted. The third fills the inside in the accent green.
        gfx.m_280509_(x + 1, y, x + s - 1, y + s, 0xFF059669);
        gfx.m_280509_(x, y + 1, x + s, y + s - 1, 0xFF059669);
        gfx.m_280509_(x + 1, y + 1, x + s - 1, y + s - 1, COL_ACCENT_GREEN);
        // For example, size 15, used by drawWindowShell, takes this branch and centres the 7×7
        // star at offset (15 − 7) / 2 = 4.
        if (s >= 11) {
            drawNativeIcon(gfx, TEX_MENU_LOGO, x + (s - 7) / 2, y + (s - 7) / 2, 7, 7, 0xFFFFFFFF);
        } else {
            drawNativeIcon(gfx, TEX_MENU_NLO_STAR, x + (s - 5) / 2, y + (s - 5) / 2, 5, 5, 0xFFFFFFFF);
        }
    }

    /**
     * Draws a 2×2 grid of colored tiles on a dark backing one pixel larger on every side. For size
     * 9: gap = max(1, 9/9) = 1 and tile = max(3, (9 − 1)/2) = 4, so the right and bottom tiles
     * start at offset 5 and the backing spans x−1 to x+10.
     */
    public static void drawFourSquareAccountLogo(GuiGraphics gfx, int x, int y, int size) {
        int s = Math.max(7, size);
        int gap = Math.max(1, s / 9);
        // Integer division can leave the grid one pixel smaller than size. For example, size 10
        // gives tile 4 and gap 1, a 9-pixel grid.
        int tile = Math.max(3, (s - gap) / 2);
        int rx = x + tile + gap;
        int by = y + tile + gap;
        gfx.m_280509_(x - 1, y - 1, x + tile * 2 + gap + 1, y + tile * 2 + gap + 1, 0xCC0D0E12);
        gfx.m_280509_(x, y, x + tile, y + tile, 0xFFF25022);
        gfx.m_280509_(rx, y, rx + tile, y + tile, 0xFF7FBA00);
        gfx.m_280509_(x, by, x + tile, by + tile, 0xFF00A4EF);
        gfx.m_280509_(rx, by, rx + tile, by + tile, 0xFFFFB900);
    }

    /**
     * Paints a dark one-pixel outline, then a base fill, a one-pixel highlight on the top and
     * left, and a shadow on the bottom and right. The shadow is drawn last, so it takes the
     * top-right and bottom-left corner pixels.
     */
    public static void drawBeveledStoneBox(GuiGraphics gfx, int x, int y, int w, int h, boolean active) {
        int base = active ? 0xFF3E4042 : 0xFF313233;
        int hi = active ? 0xFF56585B : 0xFF454648;
        int lo = active ? 0xFF252628 : 0xFF1E1F20;
        int edge = 0xFF0A0A0A;
        gfx.m_280509_(x, y, x + w, y + h, edge);
        // At 2 pixels or less in either direction, there is no room inside the outline, so only
        // the edge color is drawn.
        if (w <= 2 || h <= 2) return;
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, base);
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + 2, hi);
        gfx.m_280509_(x + 1, y + 1, x + 2, y + h - 1, hi);
        gfx.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, lo);
        gfx.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, lo);
    }

    /**
     * Same layering and size rule as drawBeveledStoneBox, with a blue palette. ModernButton uses
     * it for PRIMARY_BLUE.
     */
    public static void drawBeveledBlueBox(GuiGraphics gfx, int x, int y, int w, int h, boolean active) {
        int base = active ? 0xFF2563A6 : 0xFF1F538A;
        int hi = active ? 0xFF4A8FD9 : 0xFF3772B0;
        int lo = active ? 0xFF173D66 : 0xFF133355;
        int edge = 0xFF0A1420;
        gfx.m_280509_(x, y, x + w, y + h, edge);
        if (w <= 2 || h <= 2) return;
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, base);
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + 2, hi);
        gfx.m_280509_(x + 1, y + 1, x + 2, y + h - 1, hi);
        gfx.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, lo);
        gfx.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, lo);
    }

    /**
     * Centres the 7×7 star on (x, y), a 3-pixel offset each way, in a fixed green.
     */
    public static void drawGreenDiamondIcon(GuiGraphics gfx, int x, int y) {
        drawNativeIcon(gfx, TEX_MENU_LOGO, x - 3, y - 3, 7, 7, 0xFF22C55E);
    }

    /**
     * Centres the label across width and draws a one-pixel rule four pixels below y on each side,
     * leaving 6 pixels of space around the text. For x = 0, width = 200 and a 40-pixel label: cx =
     * 100, so the left rule runs 0..74 and the right rule 126..200.
     */
    public static void drawSectionDivider(GuiGraphics gfx, Font font, int x, int y, int width, String label) {
        int labelW = font.m_92895_(label);
        int cx = x + width / 2;
        int scanY = y + 4;
        int leftEnd = Math.max(x, cx - labelW / 2 - 6);
        int rightStart = Math.min(x + width, cx + labelW / 2 + 6);
        // With a label as wide as the area, the clamps make leftEnd equal x and rightStart equal x
        // + width. Both rules are then skipped and only the text is drawn.
        if (leftEnd > x) {
            gfx.m_280509_(x, scanY, leftEnd, scanY + 1, COL_BORDER);
        }
        if (rightStart < x + width) {
            gfx.m_280509_(rightStart, scanY, x + width, scanY + 1, COL_BORDER);
        }
        gfx.m_280056_(font, label, cx - labelW / 2, y, 0xFFA0A2A6, false);
    }

    /**
     * (cx, cy) is the centre of the icon. Each offset is roughly half the icon size, for example
     * −5 and −3 for a 10×7 icon. GREEN_STAR_LOGO ignores color and always uses the accent green.
     */
    public static void drawDockIcon(GuiGraphics gfx, int cx, int cy, DockIcon icon, int color) {
        switch (icon) {
            case GREEN_STAR_LOGO -> drawNativeIcon(gfx, TEX_MENU_LOGO, cx - 3, cy - 3, 7, 7, COL_ACCENT_GREEN);
            case GLOBE_WORLDS -> drawNativeIcon(gfx, TEX_MENU_WORLD, cx - 4, cy - 4, 8, 8, color);
            case FRIENDS_SOCIAL -> drawNativeIcon(gfx, TEX_MENU_FRIENDS, cx - 5, cy - 3, 10, 7, color);
            case WARDROBE_SHIRT -> drawNativeIcon(gfx, TEX_MENU_COSMETICS, cx - 5, cy - 3, 10, 7, color);
            case CAMERA_PICTURES -> drawNativeIcon(gfx, TEX_MENU_PICTURES, cx - 5, cy - 5, 10, 10, color);
            case SLIDERS_SETTINGS -> drawNativeIcon(gfx, TEX_MENU_SETTINGS, cx - 4, cy - 3, 9, 7, color);
            case EMOTE_POSE -> drawNativeIcon(gfx, TEX_MENU_EMOTES, cx - 3, cy - 3, 7, 7, color);
            case PLUS_ADD -> drawNativeIcon(gfx, TEX_PLUS_7X7, cx - 3, cy - 3, 7, 7, color);
        }
    }

    /**
     * A button that keeps the label it was given so it can match glyph prefixes at render time.
     * The Component passed to the superclass is built from that same string.
     */
    public static final class ModernButton extends Button {
        private final Style style;
        private final String rawLabel;

        public ModernButton(int x, int y, int width, int height, String label, Style style, OnPress onPress) {
            super(x, y, width, height, Component.m_237113_(label != null ? label : ""), onPress, Button.f_252438_);
            // A null style falls back to SURFACE_DARK and a null label to "", so render never has
            // to null-check either field.
            this.style = style != null ? style : Style.SURFACE_DARK;
            this.rawLabel = label != null ? label : "";
        }

        @Override
        public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
            // An invisible button draws nothing at all.
            if (!this.f_93624_) return;
            Font font = Minecraft.m_91087_().f_91062_;
            int x = this.m_252754_();
            int y = this.m_252907_();
            int w = this.m_5711_();
            int h = this.m_93694_();
            // The hover look needs both superclass flags, so a button that fails the second check
            // keeps its idle colors under the cursor.
            boolean hover = this.m_198029_() && this.f_93623_;
            int textColor = COL_TEXT_WHITE;

            switch (style) {
                case PRIMARY_BLUE -> drawBeveledBlueBox(gfx, x, y, w, h, hover);
                case SUCCESS_EMERALD -> drawChamferedRect(gfx, x, y, w, h,
                    hover ? 0xFF16A34A : 0xFF15803D,
                    hover ? 0xFF4ADE80 : 0xFF22C55E);
                case SURFACE_DARK -> drawBeveledStoneBox(gfx, x, y, w, h, hover);
                // The two tab styles fill a flat rectangle instead of a box and change the text
                // color: idle tabs are muted until hovered, and the active tab adds a one-pixel
                // blue underline on its bottom row.
                case NAV_TAB -> {
                    gfx.m_280509_(x, y, x + w, y + h, hover ? 0xFF2A2B2D : COL_HEADER_BG);
                    textColor = hover ? COL_TEXT_WHITE : COL_TEXT_MUTED;
                }
                case NAV_TAB_ACTIVE -> {
                    gfx.m_280509_(x, y, x + w, y + h, 0xFF2E3032);
                    gfx.m_280509_(x, y + h - 1, x + w, y + h, 0xFF3B82F6);
                    textColor = COL_TEXT_WHITE;
                }
                case GOLD_ACCENT -> drawChamferedRect(gfx, x, y, w, h,
                    hover ? 0xFFB45309 : 0xFF78350F,
                    hover ? 0xFFFBBF24 : 0xFFF59E0B);
                case DANGER_RED -> drawChamferedRect(gfx, x, y, w, h,
                    hover ? 0xFFDC2626 : 0xFF991B1B,
                    hover ? 0xFFF87171 : 0xFFEF4444);
            }

            // Labels made of exactly one of these four glyphs are icon-only buttons: the icon is
            // centred with the style's text color and no text is drawn. The turn arrows are scaled
            // down from 18×18 to 12×12.
            if ("🕺".equals(rawLabel)) {
                drawNativeIcon(gfx, TEX_MENU_EMOTES, x + (w - 7) / 2, y + (h - 7) / 2, 7, 7, textColor);
                return;
            }
            if ("🔄".equals(rawLabel)) {
                drawNativeIcon(gfx, TEX_RETRY_7X7, x + (w - 7) / 2, y + (h - 7) / 2, 7, 7, textColor);
                return;
            }
            if ("⟲".equals(rawLabel)) {
                drawTintedTexture(gfx, TEX_TURN_LEFT_18, x + (w - 12) / 2, y + (h - 12) / 2, 12, 12, 18, 18, textColor);
                return;
            }
            if ("⟳".equals(rawLabel)) {
                drawTintedTexture(gfx, TEX_TURN_RIGHT_18, x + (w - 12) / 2, y + (h - 12) / 2, 12, 12, 18, 18, textColor);
                return;
            }

            // Maps a leading glyph plus a space to an icon texture and its drawn size, and strips
            // that prefix from the text. Only the first matching prefix applies.
            ResourceLocation iconTex = null;
            int iconW = 0;
            int iconH = 0;
            String text = rawLabel;

            if (rawLabel.startsWith("🌍 ")) {
                iconTex = TEX_MENU_WORLD; iconW = 8; iconH = 8; text = rawLabel.substring("🌍 ".length());
            } else if (rawLabel.startsWith("👥 ")) {
                iconTex = TEX_MENU_FRIENDS; iconW = 10; iconH = 7; text = rawLabel.substring("👥 ".length());
            } else if (rawLabel.startsWith("👕 ")) {
                iconTex = TEX_MENU_COSMETICS; iconW = 10; iconH = 7; text = rawLabel.substring("👕 ".length());
            } else if (rawLabel.startsWith("⚙ ")) {
                iconTex = TEX_MENU_SETTINGS; iconW = 9; iconH = 7; text = rawLabel.substring("⚙ ".length());
            } else if (rawLabel.startsWith("📸 ")) {
                iconTex = TEX_MENU_PICTURES_SM; iconW = 9; iconH = 7; text = rawLabel.substring("📸 ".length());
            } else if (rawLabel.startsWith("📂 ")) {
                iconTex = TEX_MENU_FOLDER; iconW = 8; iconH = 7; text = rawLabel.substring("📂 ".length());
            } else if (rawLabel.startsWith("🗑 ")) {
                iconTex = TEX_MENU_TRASH; iconW = 9; iconH = 9; text = rawLabel.substring("🗑 ".length());
            } else if (rawLabel.startsWith("✦ ")) {
                iconTex = TEX_MENU_LOGO; iconW = 7; iconH = 7; text = rawLabel.substring("✦ ".length());
            } else if (rawLabel.startsWith("+ ")) {
                iconTex = TEX_PLUS_7X7; iconW = 7; iconH = 7; text = rawLabel.substring("+ ".length());
            } else if (rawLabel.startsWith("✔ ")) {
                iconTex = TEX_CHECKMARK_8X6; iconW = 8; iconH = 6; text = rawLabel.substring("✔ ".length());
            } else if (rawLabel.startsWith("✖ ")) {
                iconTex = TEX_CANCEL_7X7; iconW = 7; iconH = 7; text = rawLabel.substring("✖ ".length());
            } else if (rawLabel.startsWith("📨 ")) {
                iconTex = TEX_MENU_INVITE; iconW = 10; iconH = 6; text = rawLabel.substring("📨 ".length());
            } else if (rawLabel.startsWith("▶ ")) {
                iconTex = TEX_JOIN_ARROW; iconW = 5; iconH = 5; text = rawLabel.substring("▶ ".length());
            }

            // The account label is handled before the generic icon path and returns, so the star
            // texture chosen for this prefix above never reaches that path. The drawn four-tile
            // logo replaces it.
            if (rawLabel.startsWith("✦ ")) {
                String accountText = rawLabel.substring("✦ ".length());
                int logoSize = 9;
                int logoGap = 4;
                // The text is clipped to the width left after the logo, the gap and 8 pixels of
                // padding, with at least 10. For example, w = 72 leaves 72 − 9 − 4 − 8 = 51
                // pixels. The logo and text are then centred together.
                String clipped = font.m_92834_(accountText, Math.max(10, w - logoSize - logoGap - 8));
                int total = logoSize + logoGap + font.m_92895_(clipped);
                int startX = x + (w - total) / 2;
                drawFourSquareAccountLogo(gfx, startX, y + (h - logoSize) / 2, logoSize);
                // y + (h − 8) / 2 treats text as 8 pixels tall. For h = 19 the text starts 5
                // pixels down.
                gfx.m_280056_(font, clipped, startX + logoSize + logoGap, y + (h - 8) / 2, textColor, true);
                return;
            }

            // Icon and clipped text are centred together as one block. For an 8-pixel icon,
            // 4-pixel gap and 30-pixel text in a 60-pixel button, total = 42 and startX = x + 9.
            if (iconTex != null) {
                int gap = 4;
                String clipped = font.m_92834_(text, Math.max(10, w - iconW - gap - 8));
                int total = iconW + gap + font.m_92895_(clipped);
                int startX = x + (w - total) / 2;
                drawNativeIcon(gfx, iconTex, startX, y + (h - iconH) / 2, iconW, iconH, iconTex == TEX_MENU_LOGO ? 0xFF34D399 : textColor);
                gfx.m_280056_(font, clipped, startX + iconW + gap, y + (h - 8) / 2, textColor, true);
            } else {
                // Labels with no known prefix or exact glyph, such as the link button's, are drawn
                // as plain centred text clipped to w − 8, with at least 12.
                String clipped = font.m_92834_(rawLabel, Math.max(12, w - 8));
                gfx.m_280056_(font, clipped, x + (w - font.m_92895_(clipped)) / 2, y + (h - 8) / 2, textColor, true);
            }
        }
    }

    public static ModernButton btn(int x, int y, int w, int h, String label, Style style, Button.OnPress onPress) {
        return new ModernButton(x, y, w, h, label, style, onPress);
    }

    /**
     * Boxes under 4 pixels in either direction get a plain fill. Larger ones get a fill inset by
     * one pixel and one-pixel border strips along each side that stop short of the corners,
     * leaving the four corner pixels empty.
     */
    public static void drawChamferedRect(GuiGraphics gfx, int x, int y, int w, int h, int fillColor, int borderColor) {
        if (w < 4 || h < 4) { gfx.m_280509_(x, y, x + w, y + h, fillColor); return; }
        int inset = 1;
        gfx.m_280509_(x + inset, y + inset, x + w - inset, y + h - inset, fillColor);
        gfx.m_280509_(x + inset, y, x + w - inset, y + 1, borderColor);
        gfx.m_280509_(x + inset, y + h - 1, x + w - inset, y + h, borderColor);
        gfx.m_280509_(x, y + inset, x + 1, y + h - inset, borderColor);
        gfx.m_280509_(x + w - 1, y + inset, x + w, y + h - inset, borderColor);
    }

    /** Dark card with an optional titled header and a colored accent bar. */
    public static void drawStudioCard(GuiGraphics gfx, Font font, int x, int y, int w, int h, String title, int accentColor) {
        // A null or blank title returns after the body, giving a plain bordered card with no
        // header.
        drawChamferedRect(gfx, x, y, w, h, COL_CARD_BG, COL_BORDER);
        if (title == null || title.isBlank()) return;
        // The header band covers rows 1..19, with a border line at row 19. The 2×12 accent bar
        // sits at x+4..x+6, y+4..y+16. The title starts at x + 10 and is clipped to w − 18, with
        // at least 20.
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + 19, COL_CARD_HEADER);
        gfx.m_280509_(x + 1, y + 19, x + w - 1, y + 20, COL_BORDER);
        gfx.m_280509_(x + 4, y + 4, x + 6, y + 16, accentColor);
        gfx.m_280056_(font, font.m_92834_(title, Math.max(20, w - 18)), x + 10, y + 6, COL_TEXT_WHITE, true);
    }

    /**
     * Fills the whole screen with the translucent backdrop, then draws the window, a 28-pixel
     * header with a separator line at y + 28, and a green strip along its top row inset by 2
     * pixels. The logo goes at (x + 8, y + 7), and its size of 15 selects the drawn-square form.
     */
    public static void drawWindowShell(GuiGraphics gfx, Font font, int width, int height, int x, int y, int windowWidth, int windowHeight) {
        gfx.m_280509_(0, 0, width, height, COL_BG_BACKDROP);
        drawChamferedRect(gfx, x, y, windowWidth, windowHeight, COL_WINDOW_BG, COL_BORDER);
        gfx.m_280509_(x + 1, y + 1, x + windowWidth - 1, y + 28, COL_HEADER_BG);
        gfx.m_280509_(x + 1, y + 28, x + windowWidth - 1, y + 29, COL_BORDER);
        gfx.m_280509_(x + 2, y + 1, x + windowWidth - 2, y + 2, COL_ACCENT_GREEN);
        drawGreenStarLogo(gfx, x + 8, y + 7, 15);
    }

    /**
     * Builds the header buttons in this order and passes each to register: back, four section tabs
     * from the left, then emote, account, refresh and link from the right. Tabs for the active
     * section do nothing when clicked. Emote and account open with parent, while the tabs and back
     * use backScreen.
     */
    public static void buildUnifiedTopBar(
        Screen parent,
        Screen backScreen,
        NavSection active,
        int x,
        int y,
        int width,
        Consumer<ModernButton> register,
        Runnable onRefresh
    ) {
        Minecraft mc = Minecraft.m_91087_();
        NexusProfileManager profile = NexusProfileManager.getInstance();
        int h = 19;
        int btnY = y + 5;
        int gap = 4;
        // The left group starts at x + 26, just past the 15-pixel logo that drawWindowShell places
        // at x + 8.
        int cursor = x + 26;

        int backW = 42;
        register.accept(btn(cursor, btnY, backW, h, NexusI18n.t("← رجوع", "← Back"), Style.SURFACE_DARK,
            b -> mc.m_91152_(backScreen)));
        cursor += backW + gap;

        int emoteW = 24;
        int refreshW = 22;
        int youtubeW = 22;
        int accountW = Math.min(72, Math.max(50, width / 7));
        // The right group has a fixed width. For width = 420: accountW = min(72, max(50, 60)) =
        // 60, the group is 22+4+22+4+24+4+60 = 140 wide, and it starts at x + 420 − 6 − 140 = x +
        // 274.
        int rightStart = x + width - 6 - (youtubeW + gap + refreshW + gap + emoteW + gap + accountW);
        // Continuing the example, the cursor after back is x + 72, so leftSpan = max(150, 274 − 72
        // − 4) = 198 and tabW = min(84, (198 − 12)/4) = 46. The floor of 150 keeps each tab at
        // least (150 − 12)/4 = 34 wide on narrow windows.
        int leftSpan = Math.max(150, rightStart - cursor - gap);
        int tabCount = 4;
        int tabW = Math.min(84, (leftSpan - gap * (tabCount - 1)) / tabCount);

        register.accept(btn(cursor, btnY, tabW, h, NexusI18n.t("🌍 العوالم", "🌍 Worlds"),
            active == NavSection.WORLDS ? Style.NAV_TAB_ACTIVE : Style.NAV_TAB,
            b -> {
                if (active != NavSection.WORLDS) mc.m_91152_(new NexusMainScreen(backScreen));
            }));
        cursor += tabW + gap;

        // Pending friend requests and invites are shown as a count on the Social tab
        int social = profile.getIncomingInvites().size();
        for (FriendEntry friend : profile.getFriends()) {
            if (friend.isPendingIncomingRequest() || friend.isInvitedMe()) social++;
        }
        register.accept(btn(cursor, btnY, tabW, h, NexusI18n.t("👥 الأصدقاء", "👥 Social") + (social > 0 ? " (" + social + ")" : ""),
            active == NavSection.SOCIAL ? Style.NAV_TAB_ACTIVE : Style.NAV_TAB,
            b -> {
                if (active != NavSection.SOCIAL) mc.m_91152_(new NexusBedrockInvitesScreen(backScreen));
            }));
        cursor += tabW + gap;

        register.accept(btn(cursor, btnY, tabW, h, NexusI18n.t("👕 الخزانة", "👕 Wardrobe"),
            active == NavSection.WARDROBE ? Style.NAV_TAB_ACTIVE : Style.NAV_TAB,
            b -> {
                if (active != NavSection.WARDROBE) mc.m_91152_(new NexusSkinsAndLogosScreen(backScreen));
            }));
        cursor += tabW + gap;

        // The Settings tab is highlighted for both SETTINGS and PICTURES. Only SETTINGS skips the
        // click, so from Pictures it opens the settings screen.
        register.accept(btn(cursor, btnY, tabW, h, NexusI18n.t("⚙ الإعدادات", "⚙ Settings"),
            active == NavSection.SETTINGS || active == NavSection.PICTURES ? Style.NAV_TAB_ACTIVE : Style.NAV_TAB,
            b -> {
                if (active != NavSection.SETTINGS) mc.m_91152_(new NexusSettingsScreen(backScreen));
            }));

        // This recomputes the same start as rightStart. The right group is laid out left to right
        // from there.
        int rightCursor = x + width - 6 - (youtubeW + gap + refreshW + gap + emoteW + gap + accountW);
        register.accept(btn(rightCursor, btnY, emoteW, h, "🕺", Style.SURFACE_DARK,
            b -> mc.m_91152_(new NexusEmoteWheelScreen(parent))));
        rightCursor += emoteW + gap;

        // The account button shows the profile's username after the prefix that makes ModernButton
        // draw the four-tile logo. It is highlighted only when the active section is ACCOUNT.
        register.accept(btn(rightCursor, btnY, accountW, h, "✦ " + profile.getUsername(),
            active == NavSection.ACCOUNT ? Style.NAV_TAB_ACTIVE : Style.SURFACE_DARK,
            b -> mc.m_91152_(new NexusRegistrationScreen(parent))));
        rightCursor += accountW + gap;

        register.accept(btn(rightCursor, btnY, refreshW, h, "🔄", Style.SURFACE_DARK,
            b -> {
                // Discovery is reloaded first, and the caller's optional callback runs after it,
                // so that callback runs once the reload has been requested.
                NexusNetworkManager.getInstance().forceReloadDiscovery();
                if (onRefresh != null) onRefresh.run();
            }));
        rightCursor += refreshW + gap;

        register.accept(btn(rightCursor, btnY, youtubeW, h, "📺", Style.GOLD_ACCENT,
            b -> {
                // Any failure to parse the link or hand it to the platform opener is swallowed, so
                // the click then does nothing.
                try { Util.m_137581_().m_137648_(new URI(CREATOR_YOUTUBE_URL)); } catch (Exception ignored) {}
            }));
    }
}
