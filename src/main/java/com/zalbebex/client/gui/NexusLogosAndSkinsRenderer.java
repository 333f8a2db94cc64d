/*
 * Draws the menu's avatar, logo and world-preview graphics, and turns skin and cape presets into
 * registered textures that it also pushes into the client's online player list. Callers use
 * renderCharacterStage, renderFullBodyPreview and renderMiniMannequin, which all go through
 * renderMannequinInternal. That method first tries render3DPlayerModel and draws flat textured
 * rectangles only when the 3D path returns false. Textures come from
 * getOrCreateSkinResourceLocation and getOrCreateCapeResourceLocation, which cache locations by
 * lower-cased preset id and build them only on the render thread. applyLiveSkinsToOnlinePlayers
 * reuses those locations and writes them into each PlayerInfo by reflection, at most once a
 * second.
 */
package com.zalbebex.client.gui;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Holds only static state shared by every screen that draws through it: the two texture caches,
 * the back-view toggle, the lazily built model root and the reflected PlayerInfo field.
 */
public final class NexusLogosAndSkinsRenderer {

    /**
     * Maps a lower-cased skin preset id to its registered location; only presets without a vanilla
     * texture path get entries, and CUSTOM_PNG's entry is evicted whenever the custom-skin counter
     * moves.
     */
    private static final Map<String, ResourceLocation> REGISTERED_SKIN_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Maps a lower-cased cape preset id to its registered location; entries are never removed, so
     * each cape's pixels are generated at most once per run.
     */
    private static final Map<String, ResourceLocation> REGISTERED_CAPE_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Last custom-skin counter value seen; it starts at -1 so the first lookup runs the eviction
     * step, and it is also appended to every generated skin location name.
     */
    private static volatile long lastLoadedCustomSkinVersion = -1L;
    /**
     * Time of the last accepted live-skin sync, used to keep applyLiveSkinsToOnlinePlayers to once
     * per 1000 ms.
     */
    private static volatile long lastLiveSkinSyncEpochMs = 0L;
    /**
     * Read by renderCharacterStage for every stage draw; renderMiniMannequin takes its back-view
     * flag as an argument instead.
     */
    private static volatile boolean showBackView = false;

    /**
     * Built on the first 3D render and reused; its child parts are posed again on every call, so
     * each call must reset every pose value it relies on.
     */
    private static volatile ModelPart cachedPlayerModelRoot = null;
    /**
     * First Map-typed declared field of PlayerInfo, or null when none was found.
     */
    private static volatile Field cachedPlayerInfoTexturesField = null;
    /**
     * Set after one search attempt whether or not a field was found, so a failed search is never
     * repeated and injection then does nothing.
     */
    private static volatile boolean playerInfoFieldSearched = false;

    private NexusLogosAndSkinsRenderer() {
    }

    /**
     * Flips the shared flag, so every character stage drawn afterwards shows the model from the
     * other side.
     */
    public static void toggleCharacterViewRotation() {
        showBackView = !showBackView;
    }

    public static boolean isShowingBackView() {
        return showBackView;
    }

    /**
     * Draws a square badge with a 2x2 grid of tiles inside it. Sizes below 8 are raised to 8, and
     * a null logo is treated as DIAMOND_CROWN.
     */
    public static void renderBedrockLogo(GuiGraphics guiGraphics, int x, int y, int size, NexusSkinAndLogoManager.BedrockLogo logo) {
        NexusSkinAndLogoManager.BedrockLogo activeLogo = logo != null ? logo : NexusSkinAndLogoManager.BedrockLogo.DIAMOND_CROWN;
        // Traced for size 15: stroke = max(1, 15/8) = 1, pad = max(1, 15/7) = 2, and tile = max(2,
        // (max(6, 11) - 1) / 2) = 5. The tiles start at offsets 2 and 8, and the last tile ends at
        // 13, which leaves a 2-pixel margin.
        int safeSize = Math.max(8, size);
        int stroke = Math.max(1, safeSize / 8);
        int pad = Math.max(1, safeSize / 7);
        // The inner max(6, ...) keeps the tile span positive for small sizes; the outer max(2,
        // ...) keeps each tile at least two pixels wide.
        int tile = Math.max(2, (Math.max(6, safeSize - pad * 2) - stroke) / 2);
        int leftX = x + pad;
        int topY = y + pad;
        int rightX = leftX + tile + stroke;
        int bottomY = topY + tile + stroke;
        // The second rectangle is inset one pixel on every side, so only a one-pixel rim of
        // primaryArgb stays visible around bgArgb.
        guiGraphics.m_280509_(x, y, x + safeSize, y + safeSize, activeLogo.primaryArgb);
        guiGraphics.m_280509_(x + 1, y + 1, x + safeSize - 1, y + safeSize - 1, activeLogo.bgArgb);

        // DIAMOND_CROWN uses four fixed tile colours and returns early; every other logo
        // alternates primaryArgb and accentArgb along the diagonals.
        if (activeLogo == NexusSkinAndLogoManager.BedrockLogo.DIAMOND_CROWN) {
            guiGraphics.m_280509_(leftX, topY, leftX + tile, topY + tile, 0xFFF25022);
            guiGraphics.m_280509_(rightX, topY, rightX + tile, topY + tile, 0xFF7FBA00);
            guiGraphics.m_280509_(leftX, bottomY, leftX + tile, bottomY + tile, 0xFF00A4EF);
            guiGraphics.m_280509_(rightX, bottomY, rightX + tile, bottomY + tile, 0xFFFFB900);
            return;
        }

        guiGraphics.m_280509_(leftX, topY, leftX + tile, topY + tile, activeLogo.primaryArgb);
        guiGraphics.m_280509_(rightX, topY, rightX + tile, topY + tile, activeLogo.accentArgb);
        guiGraphics.m_280509_(leftX, bottomY, leftX + tile, bottomY + tile, activeLogo.accentArgb);
        guiGraphics.m_280509_(rightX, bottomY, rightX + tile, bottomY + tile, activeLogo.primaryArgb);
    }

    /**
     * Draws a small landscape scene (sky bands, sun, ground strips) framed by a border whose
     * colour, and whose corner icon, depend on lockedVisual.
     */
    public static void renderWorldThumbnail(GuiGraphics guiGraphics, int x, int y, int width, int height, boolean lockedVisual) {
        guiGraphics.m_280509_(x, y, x + width, y + height, lockedVisual ? 0xFFFFB300 : NexusStudioWidgets.COL_ACCENT_GREEN);
        // The sky takes three fifths of the inner height; for height 30 that gives topH = 28 * 3 /
        // 5 = 16, and the lighter lower sky band covers its bottom half, rows 9 to 17.
        int topH = ((height - 2) * 3) / 5;
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + 1 + topH, lockedVisual ? 0xFF1E1B4B : 0xFF0369A1);
        guiGraphics.m_280509_(x + 1, y + 1 + topH / 2, x + width - 1, y + 1 + topH, lockedVisual ? 0xFF312E81 : 0xFF38BDF8);
        // The sun is a square of a quarter of the height, clamped to between 4 and 8 pixels; a
        // height of 40 gives 8, and a height of 12 gives 4.
        int sunSize = Math.max(4, Math.min(8, height / 4));
        guiGraphics.m_280509_(x + width - sunSize - 4, y + 3, x + width - 4, y + 3 + sunSize, lockedVisual ? 0xFFFDE047 : 0xFFFEF08A);
        if (width >= 36) {
            guiGraphics.m_280509_(x + 5, y + 4, x + 15, y + 7, 0xCCFFFFFF);
        }

        // The ground begins directly under the sky: a 3-pixel top strip down to y + 4 + topH, then
        // the lower strip down to the inner bottom edge.
        int frontY = y + 1 + topH;
        guiGraphics.m_280509_(x + 1, frontY, x + width - 1, y + 4 + topH, 0xFF22C55E);
        guiGraphics.m_280509_(x + 1, y + 4 + topH, x + width - 1, y + height - 1, 0xFF78350F);
        // The tree is drawn above frontY and reaches up to 11 pixels above it, so it appears only
        // when the thumbnail is large enough to hold it.
        if (width >= 44 && height >= 28) {
            int treeX = x + 10;
            guiGraphics.m_280509_(treeX, frontY - 6, treeX + 2, frontY, 0xFF5C4033);
            guiGraphics.m_280509_(treeX - 3, frontY - 11, treeX + 5, frontY - 5, 0xFF15803D);
        }
        // The icon is placed inside the bottom-right corner, and its offset matches its size so it
        // sits just inside the border.
        if (lockedVisual) {
            NexusStudioWidgets.drawNativeIcon(guiGraphics, NexusStudioWidgets.TEX_LOCK_HOLLOW, x + width - 9, y + height - 11, 7, 9, 0xFFFDE047);
        } else {
            NexusStudioWidgets.drawNativeIcon(guiGraphics, NexusStudioWidgets.TEX_HOST_5X, x + width - 7, y + height - 7, 5, 5, 0xFF6EE7B7);
        }
    }

    /**
     * Draws only the face: the base head region and then the overlay region, both stretched to the
     * same square, with blending on so transparent overlay pixels let the base show through. Sizes
     * below 8 are raised to 8.
     */
    public static void renderPlayerSkinFace(GuiGraphics guiGraphics, int x, int y, int size, NexusSkinAndLogoManager.SkinPreset preset) {
        NexusSkinAndLogoManager.SkinPreset activePreset = preset != null ? preset : NexusSkinAndLogoManager.SkinPreset.BOB;
        int safeSize = Math.max(8, size);
        ResourceLocation skinTexture = getOrCreateSkinResourceLocation(activePreset);
        if (skinTexture != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Region (8,8) and region (40,8), each 8x8 of the 64x64 sheet, are the front of the
            // head and of the hat layer in the standard skin layout; a size of 16 scales them 2x.
            guiGraphics.m_280411_(skinTexture, x, y, safeSize, safeSize, 8, 8, 8, 8, 64, 64);
            guiGraphics.m_280411_(skinTexture, x, y, safeSize, safeSize, 40, 8, 8, 8, 64, 64);
        }
    }

    /**
     * Always draws the framed stage with the logo, and aims the look target at the horizontal
     * centre, a third of the way down.
     */
    public static void renderFullBodyPreview(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                             NexusSkinAndLogoManager.SkinPreset preset, NexusSkinAndLogoManager.BedrockLogo logo) {
        renderCharacterStage(guiGraphics, x, y, width, height, preset, logo, true, x + width / 2, y + height / 3);
    }

    public static void renderCharacterStage(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                            NexusSkinAndLogoManager.SkinPreset preset, NexusSkinAndLogoManager.BedrockLogo logo,
                                            boolean showLogo) {
        renderCharacterStage(guiGraphics, x, y, width, height, preset, logo, showLogo, x + width / 2, y + height / 3);
    }

    /**
     * Draws the framed stage when showLogo is true, otherwise only the mannequin. Null presets
     * fall back to BOB and DIAMOND_CROWN, and the cape and accessory are read from the profile.
     */
    public static void renderCharacterStage(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                            NexusSkinAndLogoManager.SkinPreset preset, NexusSkinAndLogoManager.BedrockLogo logo,
                                            boolean showLogo, int targetX, int targetY) {
        NexusSkinAndLogoManager.SkinPreset activePreset = preset != null ? preset : NexusSkinAndLogoManager.SkinPreset.BOB;
        NexusSkinAndLogoManager.BedrockLogo activeLogo = logo != null ? logo : NexusSkinAndLogoManager.BedrockLogo.DIAMOND_CROWN;
        NexusProfileManager profile = NexusProfileManager.getInstance();
        NexusSkinAndLogoManager.CapePreset capePreset = NexusSkinAndLogoManager.CapePreset.fromId(profile.getSelectedCapeId());
        // The accessory is hidden only when the logo frame is off and the profile has turned
        // self-cosmetics off; the framed preview always shows the selected accessory.
        NexusSkinAndLogoManager.CosmeticAccessory accessory = (!showLogo && !profile.isShowSelfCosmetics())
                ? NexusSkinAndLogoManager.CosmeticAccessory.NONE
                : NexusSkinAndLogoManager.CosmeticAccessory.fromId(profile.getSelectedAccessoryId());

        if (showLogo) {
            NexusStudioWidgets.drawChamferedRect(guiGraphics, x, y, width, height, 0xFF14161D, NexusStudioWidgets.COL_BORDER);
            guiGraphics.m_280509_(x + 2, y + 1, x + width - 2, y + 2, NexusStudioWidgets.COL_ACCENT_GREEN);
        }

        // The figure's feet rest on stageY: 28 pixels above the bottom inside the framed stage to
        // leave room for the platform, 4 pixels otherwise.
        int stageY = y + height - (showLogo ? 28 : 4);
        if (showLogo) {
            guiGraphics.m_280509_(x + 10, stageY - 2, x + width - 10, stageY + 6, 0x44000000);
            NexusStudioWidgets.drawChamferedRect(guiGraphics, x + 14, stageY, width - 28, 5, 0xFF1E2430, NexusStudioWidgets.COL_BORDER);
            guiGraphics.m_280509_(x + 22, stageY + 1, x + width - 22, stageY + 3, NexusStudioWidgets.COL_ACCENT_GREEN);
            renderBedrockLogo(guiGraphics, x + 6, y + 6, 15, activeLogo);
        }

        // The emote comes from the active emote state of the profile's own username, so only the
        // local player's emote animates this stage.
        NexusSkinAndLogoManager.ActiveEmoteState emoteState = NexusSkinAndLogoManager.getActiveEmoteState(profile.getUsername());
        NexusSkinAndLogoManager.EmotePreset activeEmote = emoteState != null ? emoteState.emote() : null;
        // Traced: a framed height of 200 gives (200 - 52) / 30 = 4, and a height of 100 gives 48 /
        // 30 = 1, which is raised to 2. The scale always lies between 2 and 4.
        int bodyScale = Math.max(2, Math.min(4, (height - (showLogo ? 52 : 12)) / 30));
        renderMannequinInternal(guiGraphics, x + width / 2, stageY, bodyScale, activePreset, capePreset, accessory, activeEmote, showBackView, targetX, targetY);
    }

    /**
     * Draws a 1x figure with no frame. Its look target sits straight above it, and at scale 1 the
     * head-tracking and idle-bob branches are all skipped.
     */
    public static void renderMiniMannequin(GuiGraphics guiGraphics, int x, int y, NexusSkinAndLogoManager.SkinPreset preset,
                                           NexusSkinAndLogoManager.CapePreset capePreset, NexusSkinAndLogoManager.CosmeticAccessory accessory,
                                           NexusSkinAndLogoManager.EmotePreset emote, boolean backView) {
        renderMannequinInternal(guiGraphics, x, y, 1, preset, capePreset, accessory, emote, backView, x, y - 20);
    }

    /**
     * Works out the emote offsets and draws any wings, then hands off to the 3D model. If that
     * fails, it draws the cape, body-part regions, halo and foot glow as flat rectangles from the
     * 2D layout computed here.
     */
    private static void renderMannequinInternal(GuiGraphics guiGraphics, int x, int y, int scale,
                                                NexusSkinAndLogoManager.SkinPreset preset,
                                                NexusSkinAndLogoManager.CapePreset capePreset,
                                                NexusSkinAndLogoManager.CosmeticAccessory accessory,
                                                NexusSkinAndLogoManager.EmotePreset emote, boolean backView,
                                                int targetX, int targetY) {
        // The time in seconds wraps every 60 s to stay in 0 to 60, which keeps the float argument
        // to the sine calls small; the animation jumps once at each wrap.
        float animTime = (System.currentTimeMillis() % 60000L) / 1000.0f;
        ResourceLocation skinTexture = getOrCreateSkinResourceLocation(preset);
        // NONE or null yields no cape texture; a cape whose texture cannot be built also yields
        // null, and then both paths skip the cape.
        ResourceLocation capeTexture = (capePreset != null && capePreset != NexusSkinAndLogoManager.CapePreset.NONE)
                ? getOrCreateCapeResourceLocation(capePreset) : null;

        int bodyOffsetY = 0;
        int rightArmOffsetY = 0;
        int leftArmOffsetY = 0;
        // A separate copy lets HERO_SPIN flip the view without changing the caller's flag.
        boolean isBackViewLocally = backView;

        // These offsets and the body offset move parts only in the flat fallback; the 3D path
        // receives only bodyOffsetY, the view flag and the emote.
        if (emote != null) {
            double swing = Math.sin(animTime * 10.0);
            switch (emote) {
                case WAVE -> leftArmOffsetY = -3 * scale + (int) (swing * scale);
                case VICTORY_DANCE -> {
                    bodyOffsetY = (int) (Math.abs(Math.sin(animTime * 9.0)) * -2.0 * scale);
                    rightArmOffsetY = -3 * scale + (int) (swing * scale);
                    leftArmOffsetY = -3 * scale - (int) (swing * scale);
                }
                case ROYAL_SALUTE -> leftArmOffsetY = -2 * scale;
                // Alternates front and back every quarter second: animTime 1.30 gives (int) 5.2 =
                // 5, which is odd, so that frame shows the back.
                case HERO_SPIN -> isBackViewLocally = ((int) (animTime * 4.0f)) % 2 == 1;
                case CHEER_JUMP -> {
                    bodyOffsetY = (int) (Math.abs(Math.sin(animTime * 11.0)) * -3.0 * scale);
                    rightArmOffsetY = -4 * scale;
                    leftArmOffsetY = -4 * scale;
                }
                case SUPER_DAB -> {
                    rightArmOffsetY = -3 * scale;
                    leftArmOffsetY = -1 * scale;
                }
                case HEAD_NOD -> bodyOffsetY = (int) (Math.sin(animTime * 8.0) * scale);
                case PARTY_CLAP -> {
                    rightArmOffsetY = -2 * scale;
                    leftArmOffsetY = -2 * scale;
                }
            }
        } else if (scale >= 2) {
            // With no emote, figures of scale 2 or more bob gently; the result is truncated to
            // whole pixels, so it only ever takes -1, 0 or 1.
            bodyOffsetY = (int) (Math.sin(animTime * 2.5) * 1.5);
        }

        int headSize = 8 * scale;
        int torsoW = 8 * scale;
        int torsoH = 12 * scale;
        int limbW = 4 * scale;
        int limbH = 12 * scale;

        // The figure's top edge: the full height of head, torso and leg above y, moved by the bob.
        // At scale 2 that is 16 + 24 + 24 = 64 pixels above y.
        int anchorY = y - (headSize + torsoH + limbH) + bodyOffsetY;
        int localHeadTurnX = 0;
        int localHeadTurnY = 0;

        // Head tracking in the flat fallback needs scale 2 or more; integer division truncates
        // toward zero, so a target 70 pixels to the right gives 70 / 35 = 2, which is already the
        // clamp limit.
        if (scale >= 2) {
            localHeadTurnX = Math.max(-2, Math.min(2, (targetX - x) / 35));
            int headCenterY = anchorY + (headSize / 2);
            localHeadTurnY = Math.max(-1, Math.min(1, (targetY - headCenterY) / 45));
        }

        // Wings are drawn before the model so the body covers their roots. Each side is five
        // rectangles in pixel units, stepping outward from the torso edge, and they rise and fall
        // with the sine term at scale 2 or more.
        if (accessory != null && accessory.hasWings) {
            int wingRootY = anchorY + headSize + scale + (scale >= 2 ? (int) (Math.sin(animTime * 3.8) * 1.5) : 0);
            int pixel = Math.max(1, scale);
            int edge = 0xFF94A3B8;
            int fill = accessory.primaryArgb;
            int glow = accessory.glowArgb;

            // The left wing grows leftward from the torso's left edge; the right wing below
            // mirrors it from the right edge with the same offsets.
            int leftRoot = x - (torsoW / 2);
            guiGraphics.m_280509_(leftRoot - 5 * pixel, wingRootY, leftRoot, wingRootY + 2 * pixel, fill);
            guiGraphics.m_280509_(leftRoot - 6 * pixel, wingRootY + 1 * pixel, leftRoot - 1 * pixel, wingRootY + 4 * pixel, glow);
            guiGraphics.m_280509_(leftRoot - 7 * pixel, wingRootY + 2 * pixel, leftRoot - 5 * pixel, wingRootY + 4 * pixel, edge);
            guiGraphics.m_280509_(leftRoot - 5 * pixel, wingRootY + 4 * pixel, leftRoot - 1 * pixel, wingRootY + 6 * pixel, fill);
            guiGraphics.m_280509_(leftRoot - 3 * pixel, wingRootY + 6 * pixel, leftRoot - 1 * pixel, wingRootY + 8 * pixel, edge);

            int rightRoot = x + (torsoW / 2);
            guiGraphics.m_280509_(rightRoot, wingRootY, rightRoot + 5 * pixel, wingRootY + 2 * pixel, fill);
            guiGraphics.m_280509_(rightRoot + 1 * pixel, wingRootY + 1 * pixel, rightRoot + 6 * pixel, wingRootY + 4 * pixel, glow);
            guiGraphics.m_280509_(rightRoot + 5 * pixel, wingRootY + 2 * pixel, rightRoot + 7 * pixel, wingRootY + 4 * pixel, edge);
            guiGraphics.m_280509_(rightRoot + 1 * pixel, wingRootY + 4 * pixel, rightRoot + 5 * pixel, wingRootY + 6 * pixel, fill);
            guiGraphics.m_280509_(rightRoot + 1 * pixel, wingRootY + 6 * pixel, rightRoot + 3 * pixel, wingRootY + 8 * pixel, edge);
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Prefer the 3D model; fall back to flat 2D blits if it cannot be rendered
        if (skinTexture != null && render3DPlayerModel(guiGraphics, x, y + bodyOffsetY, scale, skinTexture, capeTexture, accessory, emote, isBackViewLocally, targetX, targetY, animTime)) {
            return;
        }

        // In the flat path the cape is drawn first so the body covers it from the front. Its
        // texture region (1,1), size 10x16, is read from a 64x32 sheet, behind a translucent
        // rectangle one pixel larger on every side.
        if (capeTexture != null) {
            int capeW = 10 * scale;
            int capeH = 16 * scale;
            int flowOffsetX = (scale >= 2) ? (int) (Math.sin(animTime * 3.5) * 2.0) : 0;
            int capeX = x - (capeW / 2) + flowOffsetX;
            int capeY = anchorY + headSize;
            guiGraphics.m_280509_(capeX - 1, capeY - 1, capeX + capeW + 1, capeY + capeH + 1, 0x88000000);
            guiGraphics.m_280411_(capeTexture, capeX, capeY, capeW, capeH, 1, 1, 10, 16, 64, 32);
        }

        if (skinTexture != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // The head slides by the clamped tracking offsets from above; the back view uses
            // regions (24,8) and (56,8), the front view (8,8) and (40,8).
            int headX = x - (headSize / 2) + localHeadTurnX;
            int headY = anchorY + localHeadTurnY;

            if (isBackViewLocally) {
                guiGraphics.m_280411_(skinTexture, headX, headY, headSize, headSize, 24, 8, 8, 8, 64, 64);
                guiGraphics.m_280411_(skinTexture, headX, headY, headSize, headSize, 56, 8, 8, 8, 64, 64);
            } else {
                guiGraphics.m_280411_(skinTexture, headX, headY, headSize, headSize, 8, 8, 8, 8, 64, 64);
                guiGraphics.m_280411_(skinTexture, headX, headY, headSize, headSize, 40, 8, 8, 8, 64, 64);
            }

            // The flat halo sits scale*2 + 1 pixels above the head, is inset by one scale unit on
            // each side, and bobs only at scale 2 or more.
            if (accessory != null && accessory.hasHeadHaloOrCrown) {
                int bobYOffset = (scale >= 2) ? (int) (Math.sin(animTime * 5.0) * 1.0) : 0;
                int haloY = headY - (scale * 2 + 1) + bobYOffset;
                guiGraphics.m_280509_(headX + scale, haloY, headX + headSize - scale, haloY + Math.max(2, scale), accessory.primaryArgb);
                guiGraphics.m_280509_(headX + scale + 1, haloY, headX + headSize - scale - 1, haloY + Math.max(1, scale - 1), accessory.glowArgb);
            }

            int torsoX = x - (torsoW / 2);
            int torsoY = anchorY + headSize;
            guiGraphics.m_280411_(skinTexture, torsoX, torsoY, torsoW, torsoH, 20, 20, 8, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, torsoX, torsoY, torsoW, torsoH, 20, 36, 8, 12, 64, 64);

            // Each limb draws a base region and an overlay region: this screen-left arm uses
            // (44,20) and (44,36), and the arm on the other side uses (36,52) and (52,52). Their
            // vertical offsets come from the emote switch.
            int leftArmX = torsoX - limbW;
            int leftArmY = torsoY + leftArmOffsetY;
            guiGraphics.m_280411_(skinTexture, leftArmX, leftArmY, limbW, limbH, 44, 20, 4, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, leftArmX, leftArmY, limbW, limbH, 44, 36, 4, 12, 64, 64);

            int rightArmX = torsoX + torsoW;
            int rightArmY = torsoY + rightArmOffsetY;
            guiGraphics.m_280411_(skinTexture, rightArmX, rightArmY, limbW, limbH, 36, 52, 4, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, rightArmX, rightArmY, limbW, limbH, 52, 52, 4, 12, 64, 64);

            // The legs sit side by side directly under the torso, meeting at x, and reach down to
            // y minus the bob offset.
            int legY = torsoY + torsoH;
            guiGraphics.m_280411_(skinTexture, x - limbW, legY, limbW, limbH, 4, 20, 4, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, x - limbW, legY, limbW, limbH, 4, 36, 4, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, x, legY, limbW, limbH, 20, 52, 4, 12, 64, 64);
            guiGraphics.m_280411_(skinTexture, x, legY, limbW, limbH, 4, 52, 4, 12, 64, 64);

            // Any accessory other than NONE adds a two-colour glow strip across the bottom of both
            // legs.
            if (accessory != null && !accessory.equals(NexusSkinAndLogoManager.CosmeticAccessory.NONE)) {
                int glowY = legY + limbH - Math.max(2, scale * 2);
                guiGraphics.m_280509_(x - limbW - 1, glowY, x + limbW + 1, legY + limbH, accessory.primaryArgb);
                guiGraphics.m_280509_(x - limbW, glowY, x + limbW, glowY + Math.max(1, scale), accessory.glowArgb);
            }

            // In the back view the cape is drawn again over the torso, without the sway offset, so
            // it is not hidden behind the body.
            if (isBackViewLocally && capeTexture != null) {
                int capeW = 10 * scale;
                guiGraphics.m_280411_(capeTexture, x - (capeW / 2), torsoY, capeW, 16 * scale, 1, 1, 10, 16, 64, 32);
            }
        }
    }

    /**
     * Any failure to resolve the child name, not only a missing one, becomes null, so the caller
     * can treat missing and broken parts the same way.
     */
    private static ModelPart getChildSafe(ModelPart parent, String name) {
        if (parent == null || name == null) return null;
        try {
            return parent.m_171324_(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Poses the cached model parts for the emote and the look target, draws them through the GUI
     * buffer, then adds a screen-space crown. It returns false when a required part is missing or
     * anything throws, which sends the caller to the flat drawing.
     */
    private static boolean render3DPlayerModel(GuiGraphics guiGraphics, int x, int y, int scale,
                                               ResourceLocation skinTexture, ResourceLocation capeTexture,
                                               NexusSkinAndLogoManager.CosmeticAccessory accessory,
                                               NexusSkinAndLogoManager.EmotePreset emote, boolean backView,
                                               int targetX, int targetY, float animTime) {
        try {
            // The root is created only once, on first use; later calls reuse it and change its
            // parts' pose fields in place.
            if (cachedPlayerModelRoot == null) {
                cachedPlayerModelRoot = PlayerModel.m_170825_(CubeDeformation.f_171458_, false).m_171576_().m_171583_(64, 64);
            }
            ModelPart rootPart = cachedPlayerModelRoot;
            if (rootPart == null) return false;

            ModelPart head = getChildSafe(rootPart, "head");
            ModelPart hat = getChildSafe(rootPart, "hat");
            ModelPart body = getChildSafe(rootPart, "body");
            ModelPart jacket = getChildSafe(rootPart, "jacket");
            ModelPart rightArm = getChildSafe(rootPart, "right_arm");
            ModelPart rightSleeve = getChildSafe(rootPart, "right_sleeve");
            ModelPart leftArm = getChildSafe(rootPart, "left_arm");
            ModelPart leftSleeve = getChildSafe(rootPart, "left_sleeve");
            ModelPart rightLeg = getChildSafe(rootPart, "right_leg");
            ModelPart rightPants = getChildSafe(rootPart, "right_pants");
            ModelPart leftLeg = getChildSafe(rootPart, "left_leg");
            ModelPart leftPants = getChildSafe(rootPart, "left_pants");
            ModelPart cloak = getChildSafe(rootPart, "cloak");

            // Head, body, both arms and both legs are required; the overlay parts and the cloak
            // are optional and are skipped when null.
            if (head == null || body == null || rightArm == null || leftArm == null || rightLeg == null || leftLeg == null) {
                return false;
            }

            // dx is positive when the target lies left of the figure; dy is measured from a point
            // 22*scale above the feet.
            float dx = x - targetX;
            float dy = (y - (22 * scale)) - targetY;

            // Back view turns the model 180 degrees; otherwise it is angled 24 degrees at scale 1
            // or 18 degrees at larger scales.
            float modelYawDegrees = backView ? 180.0f : (scale == 1 ? -24.0f : -18.0f);
            if (scale >= 2) {
                // atan bounds the extra turn to about ±22 degrees; a target 45 pixels to the left
                // gives atan(1) * 14 ≈ 11 degrees.
                modelYawDegrees += (float) Math.atan(dx / 45.0f) * 14.0f;
            }

            float headYawRad = 0.0f;
            float headPitchRad = 0.0f;
            if (scale >= 2) {
                // Head values are in radians and stay small: at most about ±0.6 from dx and ±0.44
                // from dy, so the head never turns far.
                headYawRad = (float) Math.atan(dx / 38.0f) * 0.38f;
                headPitchRad = (float) -Math.atan(dy / 45.0f) * 0.28f;
            }

            // m_104315_ is called with head only after head's fields are set; the SUPER_DAB and
            // HEAD_NOD cases repeat that call because they change head.f_104203_ again afterwards.
            head.f_104204_ = headYawRad;
            head.f_104203_ = headPitchRad;
            if (hat != null) {
                hat.m_104315_(head);
            }

            // Because the parts are shared across calls, body, arms and legs are reset on every
            // frame; otherwise the previous emote's pose would persist.
            body.f_104203_ = 0.0f;
            body.f_104204_ = 0.0f;

            // The idle pose swings the arms a little in opposite directions with the same sine,
            // and the emote switch below overwrites these values.
            rightArm.f_104203_ = (float) Math.sin(animTime * 2.2f) * 0.06f;
            rightArm.f_104204_ = 0.0f;
            rightArm.f_104205_ = 0.05f;
            leftArm.f_104203_ = -(float) Math.sin(animTime * 2.2f) * 0.06f;
            leftArm.f_104204_ = 0.0f;
            leftArm.f_104205_ = -0.05f;
            rightLeg.f_104203_ = 0.0f;
            leftLeg.f_104203_ = 0.0f;

            // Values are radians written directly into the parts; HERO_SPIN adds a full turn per
            // second to the yaw instead of posing limbs.
            if (emote != null) {
                float swing = (float) Math.sin(animTime * 10.0f);
                switch (emote) {
                    case WAVE -> {
                        rightArm.f_104203_ = -2.4f;
                        rightArm.f_104205_ = 0.35f + (swing * 0.35f);
                    }
                    case VICTORY_DANCE -> {
                        rightArm.f_104203_ = -2.5f + (swing * 0.3f);
                        leftArm.f_104203_ = -2.5f - (swing * 0.3f);
                        rightLeg.f_104203_ = swing * 0.4f;
                        leftLeg.f_104203_ = -swing * 0.4f;
                    }
                    case ROYAL_SALUTE -> {
                        rightArm.f_104203_ = -1.9f;
                        rightArm.f_104204_ = -0.4f;
                    }
                    case HERO_SPIN -> {
                        modelYawDegrees += (animTime * 360.0f) % 360.0f;
                    }
                    case CHEER_JUMP -> {
                        rightArm.f_104203_ = -2.8f;
                        leftArm.f_104203_ = -2.8f;
                    }
                    case SUPER_DAB -> {
                        rightArm.f_104203_ = -1.6f;
                        rightArm.f_104204_ = -0.7f;
                        leftArm.f_104203_ = -2.2f;
                        leftArm.f_104205_ = -0.6f;
                        head.f_104203_ = 0.45f;
                        if (hat != null) {
                            hat.m_104315_(head);
                        }
                    }
                    case HEAD_NOD -> {
                        head.f_104203_ = (float) Math.sin(animTime * 9.0f) * 0.45f;
                        if (hat != null) {
                            hat.m_104315_(head);
                        }
                    }
                    case PARTY_CLAP -> {
                        rightArm.f_104203_ = -1.4f;
                        leftArm.f_104203_ = -1.4f;
                        rightArm.f_104204_ = -0.35f + (Math.abs(swing) * 0.35f);
                        leftArm.f_104204_ = 0.35f - (Math.abs(swing) * 0.35f);
                    }
                }
            }

            // The overlay parts are called with their base parts only after all posing, so that
            // they follow the final emote pose.
            if (jacket != null) jacket.m_104315_(body);
            if (rightSleeve != null) rightSleeve.m_104315_(rightArm);
            if (leftSleeve != null) leftSleeve.m_104315_(leftArm);
            if (rightPants != null) rightPants.m_104315_(rightLeg);
            if (leftPants != null) leftPants.m_104315_(leftLeg);

            // The outer m_85836_ is matched by the m_85849_ after m_280262_; the cape block has
            // its own matched pair, so its extra translation and rotation stay local to it.
            PoseStack poseStack = guiGraphics.m_280168_();
            poseStack.m_85836_();

            // Scale 1 uses fixed values (18.5, 28) rather than the linear formula; scale 2 gives
            // 31 and 48. The z factor is negated along with the scaling.
            float modelScale = (scale == 1) ? 18.5f : (15.5f * scale);
            int verticalOffset = (scale == 1) ? 28 : (24 * scale);
            poseStack.m_252880_(x, y - verticalOffset, 60.0F);
            poseStack.m_85841_(modelScale, modelScale, -modelScale);

            // 180 degrees is added to the yaw; in the back view the total is 360, and a small
            // fixed tilt is applied after it.
            Quaternionf rotation = new Quaternionf()
                    .rotateY((float) Math.toRadians(180.0f + modelYawDegrees))
                    .rotateX((float) Math.toRadians(-6.0));
            poseStack.m_252781_(rotation);

            Lighting.m_166384_();

            // Every skin part, base and overlay, goes through one consumer for the skin texture;
            // the cape gets its own consumer for its own texture.
            VertexConsumer vertexConsumer = guiGraphics.m_280091_().m_6299_(RenderType.m_110473_(skinTexture));
            int packedLight = 15728880;
            int packedOverlay = OverlayTexture.f_118083_;

            head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            rightArm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            leftArm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            rightLeg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            leftLeg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);

            if (hat != null) hat.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            if (jacket != null) jacket.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            if (rightSleeve != null) rightSleeve.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            if (leftSleeve != null) leftSleeve.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            if (rightPants != null) rightPants.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            if (leftPants != null) leftPants.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);

            // The cloak is drawn only when a cape texture exists and the model has a cloak part,
            // pushed slightly back and tilted by 10 degrees plus a sway of ±3 degrees.
            if (capeTexture != null && cloak != null) {
                poseStack.m_85836_();
                poseStack.m_252880_(0.0f, 0.0f, 0.125f);
                float capeSway = (float) Math.sin(animTime * 3.0f) * 3.0f;
                Quaternionf cloakRotation = new Quaternionf()
                        .rotateX((float) Math.toRadians(10.0f + capeSway))
                        .rotateY((float) Math.PI);
                poseStack.m_252781_(cloakRotation);
                VertexConsumer capeConsumer = guiGraphics.m_280091_().m_6299_(RenderType.m_110446_(capeTexture));
                cloak.m_104306_(poseStack, capeConsumer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
                poseStack.m_85849_();
            }

            // m_280262_ runs before the pose stack is popped and the lighting is switched back, so
            // the buffered model is drawn with the same transform and lighting it was posed with.
            guiGraphics.m_280262_();
            poseStack.m_85849_();
            Lighting.m_84931_();

            // The crown is drawn in screen space after the model, as five rectangles outlining a
            // band 8*pix wide, shifted sideways by the head yaw.
            if (accessory != null && accessory.hasHeadHaloOrCrown) {
                int pix = Math.max(1, scale);
                int haloW = 8 * pix;
                int haloH = Math.max(3, 2 * pix);
                int haloScreenX = x - (haloW / 2) + (int) (headYawRad * 6.0f * pix);
                // At scale 2 the crown's top is 69 pixels above the model's y, which is the y
                // already moved by the body bob.
                int verticalHeadOffset = (int) (34.5f * scale);
                int haloScreenY = y - verticalHeadOffset + (scale >= 2 ? (int) (Math.sin(animTime * 4.0) * 1.0) : 0);

                guiGraphics.m_280509_(haloScreenX + pix, haloScreenY, haloScreenX + haloW - pix, haloScreenY + Math.max(1, pix - 1), 0xFFD97706);
                guiGraphics.m_280509_(haloScreenX, haloScreenY + 1, haloScreenX + pix, haloScreenY + haloH - 1, 0xFFB45309);
                guiGraphics.m_280509_(haloScreenX + haloW - pix, haloScreenY + 1, haloScreenX + haloW, haloScreenY + haloH - 1, 0xFFF59E0B);
                guiGraphics.m_280509_(haloScreenX + pix, haloScreenY + haloH - pix, haloScreenX + haloW - pix, haloScreenY + haloH, 0xFFFACC15);
                guiGraphics.m_280509_(haloScreenX + (pix * 2), haloScreenY + haloH - pix, haloScreenX + haloW - (pix * 2), haloScreenY + haloH, 0xFFFEF08A);
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void renderWardrobeVisualCard(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                                boolean active, boolean hovered, Runnable preview) {

        NexusStudioWidgets.drawChamferedRect(guiGraphics, x, y, width, height,
                active ? 0xFF182A22 : (hovered ? 0xFF232733 : 0xFF191C24),
                active ? NexusStudioWidgets.COL_ACCENT_GREEN : (hovered ? 0xFF475569 : NexusStudioWidgets.COL_BORDER));

        guiGraphics.m_280509_(x + 8, y + height - 5, x + width - 8, y + height - 3,
                active ? NexusStudioWidgets.COL_ACCENT_GREEN : 0xFF262B38);

        if (preview != null) {
            preview.run();
        }

        if (active) {
            guiGraphics.m_280509_(x + width - 12, y + 2, x + width - 2, y + 11, NexusStudioWidgets.COL_ACCENT_GREEN);
            NexusStudioWidgets.drawNativeIcon(guiGraphics, NexusStudioWidgets.TEX_CHECKMARK_8X6, x + width - 11, y + 3, 8, 6, 0xFFFFFFFF);
        }
    }

    /**
     * Replaces the texture entries of every listed player that is either the local profile user or
     * matches a friend, provided a skin location can be built. Other players keep their textures.
     */
    public static void applyLiveSkinsToOnlinePlayers() {
        long now = System.currentTimeMillis();
        // The timestamp is stored before the thread and client checks, so even a call that then
        // returns early uses up the one-second slot; calls at 0, 400 and 1000 ms run at 0 and
        // 1000.
        if (now - lastLiveSkinSyncEpochMs < 1000L) {
            return;
        }
        lastLiveSkinSyncEpochMs = now;

        try {
            // Textures may be created during the loop, and those builders only upload on the
            // render thread, so the whole sync is skipped anywhere else.
            if (!RenderSystem.isOnRenderThread()) return;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.m_91097_() == null) return;
            ClientPacketListener networkListener = minecraft.m_91403_();
            if (networkListener == null) return;

            NexusProfileManager profile = NexusProfileManager.getInstance();
            String localPlayerName = profile.getUsername();

            for (PlayerInfo playerInfo : networkListener.m_105142_()) {
                if (playerInfo == null || playerInfo.m_105312_() == null || playerInfo.m_105312_().getName() == null) {
                    continue;
                }
                String playerName = playerInfo.m_105312_().getName();
                NexusSkinAndLogoManager.SkinPreset targetPreset = null;
                NexusSkinAndLogoManager.CapePreset targetCape = NexusSkinAndLogoManager.CapePreset.NONE;

                // The local player is matched by name ignoring case, and gets the profile's
                // selected skin and cape.
                if (playerName.equalsIgnoreCase(localPlayerName)) {
                    targetPreset = NexusSkinAndLogoManager.SkinPreset.fromId(profile.getSelectedSkinId());
                    targetCape = NexusSkinAndLogoManager.CapePreset.fromId(profile.getSelectedCapeId());
                } else {
                    // Friends get their stored skin id and always the ARIOS_ROYAL cape; players
                    // with no match are left unchanged.
                    FriendEntry friend = profile.findBestFriendMatch(playerName);
                    if (friend != null) {
                        targetPreset = NexusSkinAndLogoManager.SkinPreset.fromId(friend.getSkinId());
                        targetCape = NexusSkinAndLogoManager.CapePreset.ARIOS_ROYAL;
                    }
                }

                // A null skin location skips injection entirely, so a cape is never written
                // without a skin.
                if (targetPreset != null) {
                    ResourceLocation customizedSkin = getOrCreateSkinResourceLocation(targetPreset);
                    ResourceLocation customizedCape = (targetCape != NexusSkinAndLogoManager.CapePreset.NONE)
                            ? getOrCreateCapeResourceLocation(targetCape) : null;

                    if (customizedSkin != null) {
                        injectSkinAndCapeIntoPlayerInfo(playerInfo, customizedSkin, customizedCape);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the cached location, or builds a 64x32 texture from the generated ARGB pixels and
     * caches it. Failures return null and are not cached, so the next call tries again.
     */
    public static ResourceLocation getOrCreateCapeResourceLocation(NexusSkinAndLogoManager.CapePreset preset) {
        if (preset == null || preset == NexusSkinAndLogoManager.CapePreset.NONE) return null;
        // Keys are lower-cased ids, so ids differing only in case share one texture.
        String cacheKey = preset.id.toLowerCase();
        ResourceLocation cached = REGISTERED_CAPE_TEXTURES.get(cacheKey);
        if (cached != null) return cached;

        try {
            // Upload needs the render thread and a ready texture manager; callers elsewhere get
            // null and draw no cape.
            if (!RenderSystem.isOnRenderThread()) return null;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.m_91097_() == null) return null;

            // The generated array is read row-major as py*64 + px, so it must hold at least 64*32
            // = 2048 values.
            int[] capePixels = NexusSkinAndLogoManager.generateCapePixelsArgb(preset);
            NativeImage nativeImage = new NativeImage(64, 32, true);
            for (int py = 0; py < 32; py++) {
                for (int px = 0; px < 64; px++) {
                    nativeImage.m_84988_(px, py, argbToAbgr(capePixels[py * 64 + px]));
                }
            }

            DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
            ResourceLocation rl = new ResourceLocation("zalbebex", "capes/" + cacheKey);
            minecraft.m_91097_().m_118495_(rl, dynamicTexture);
            // Caching happens only after registration succeeds, so a throw above leaves no entry
            // behind.
            REGISTERED_CAPE_TEXTURES.put(cacheKey, rl);
            return rl;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves a preset to a drawable location. Vanilla presets map straight to their texture
     * path; all others are built from the custom PNG or from generated pixels and cached. Any
     * failure yields the wide Steve texture, which is not cached.
     */
    public static ResourceLocation getOrCreateSkinResourceLocation(NexusSkinAndLogoManager.SkinPreset preset) {
        // A null preset falls back to ARIOS_KING here, while the drawing methods above pass BOB
        // instead.
        NexusSkinAndLogoManager.SkinPreset activePreset = preset != null ? preset : NexusSkinAndLogoManager.SkinPreset.ARIOS_KING;
        // CUSTOM_PNG always takes the built path even if it has a texture path; other presets with
        // a path never touch the cache.
        if (activePreset != NexusSkinAndLogoManager.SkinPreset.CUSTOM_PNG && activePreset.mojangTexturePath != null) {
            return new ResourceLocation("minecraft", activePreset.mojangTexturePath);
        }

        // The counter is read on every non-vanilla lookup, so a changed custom skin is noticed on
        // the next draw of any such preset.
        String cacheKey = activePreset.id.toLowerCase();
        long currentCustomVersion = NexusSkinAndLogoManager.getCustomSkinModifyCounter();

        // A counter change evicts the CUSTOM_PNG entry, whichever key is asked for, so its texture
        // is rebuilt on its next lookup. The new name carries the version, so the rebuilt upload
        // gets a fresh location instead of replacing the old one.
        if (currentCustomVersion != lastLoadedCustomSkinVersion) {
            REGISTERED_SKIN_TEXTURES.remove(NexusSkinAndLogoManager.SkinPreset.CUSTOM_PNG.id.toLowerCase());
            lastLoadedCustomSkinVersion = currentCustomVersion;
        }

        // Looked up after the eviction, so a stale CUSTOM_PNG entry is never returned.
        ResourceLocation cachedTexture = REGISTERED_SKIN_TEXTURES.get(cacheKey);
        if (cachedTexture != null) {
            return cachedTexture;
        }

        try {
            // The off-thread and no-manager fallbacks return before anything is cached, so the
            // real texture is built on the next render-thread call.
            if (!RenderSystem.isOnRenderThread()) {
                return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
            }

            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.m_91097_() == null) {
                return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
            }

            NativeImage resultImage = null;

            // A missing or unreadable custom file leaves resultImage null, and CUSTOM_PNG then
            // gets generated pixels like the other presets.
            if (activePreset == NexusSkinAndLogoManager.SkinPreset.CUSTOM_PNG) {
                Path pngPath = NexusSkinAndLogoManager.getCustomSkinFilePath();
                if (Files.exists(pngPath)) {
                    try (InputStream stream = Files.newInputStream(pngPath)) {
                        resultImage = NativeImage.m_85058_(stream);
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Generated pixels go through the same ARGB reordering as capes; only loaded files get
            // the legacy conversion and the alpha clean-up.
            if (resultImage == null) {
                int[] generatedPixels = NexusSkinAndLogoManager.generateSkinPixelsArgb(activePreset);
                resultImage = new NativeImage(64, 64, true);
                for (int py = 0; py < 64; py++) {
                    for (int px = 0; px < 64; px++) {
                        resultImage.m_84988_(px, py, argbToAbgr(generatedPixels[py * 64 + px]));
                    }
                }
            } else {
                // A 64x32 file is widened to the 64x64 layout before clean-up; other sizes are
                // passed on unchanged.
                if (resultImage.m_84982_() == 64 && resultImage.m_85084_() == 32) {
                    resultImage = convertLegacy64x32To64x64(resultImage);
                }
                // Runs on the converted image, so a legacy file gets its base areas forced opaque
                // as well.
                sanitizeSkinAlphaLayers(resultImage);
            }

            DynamicTexture dynamicTexture = new DynamicTexture(resultImage);
            // The name ends in the current counter value for every preset, so a lookup with key k
            // after the counter reaches 5 registers at skins/k_5 rather than re-registering an old
            // name.
            ResourceLocation textureLoc = new ResourceLocation("zalbebex", "skins/" + cacheKey + "_" + Math.abs(lastLoadedCustomSkinVersion));
            minecraft.m_91097_().m_118495_(textureLoc, dynamicTexture);
            REGISTERED_SKIN_TEXTURES.put(cacheKey, textureLoc);
            return textureLoc;

        } catch (Throwable fallbackError) {
            return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
        }
    }

    /**
     * Returns a new 64x64 image: the top half is copied, the bottom half starts fully transparent,
     * and two 16x16 blocks from row 16 are copied down to row 48. It closes the source image, so
     * callers must not use it afterwards.
     */
    private static NativeImage convertLegacy64x32To64x64(NativeImage legacyImg) {
        NativeImage convertedImg = new NativeImage(64, 64, true);
        for (int py = 0; py < 32; py++) {
            for (int px = 0; px < 64; px++) {
                convertedImg.m_84988_(px, py, legacyImg.m_84985_(px, py));
            }
        }
        // Clearing first makes every lower area not filled by the copy below transparent.
        for (int py = 32; py < 64; py++) {
            for (int px = 0; px < 64; px++) {
                convertedImg.m_84988_(px, py, 0x00000000);
            }
        }
        // Copy the legacy leg and arm into the left leg / left arm slots of the 64x64 layout
        for (int py = 0; py < 16; py++) {
            for (int px = 0; px < 16; px++) {
                convertedImg.m_84988_(16 + px, 48 + py, legacyImg.m_84985_(px, 16 + py));
                convertedImg.m_84988_(32 + px, 48 + py, legacyImg.m_84985_(40 + px, 16 + py));
            }
        }
        // The input is closed here, which is why the caller reassigns its variable to the returned
        // image.
        legacyImg.close();
        return convertedImg;
    }

    /**
     * Forces the base skin areas opaque and, when the hat area looks like a solid paste, clears
     * that colour from it. Images smaller than 64x64 are left unchanged.
     */
    private static void sanitizeSkinAlphaLayers(NativeImage image) {
        // Only the top-left 64x64 is examined, so larger images get the same clean-up on that
        // corner.
        if (image.m_84982_() < 64 || image.m_85084_() < 64) return;

        // Covers the head base (0,0 32x16), the whole second row band (0,16 64x16) and the lower
        // block at (16,48, 32x16), which holds the left leg and left arm in the 64x64 layout.
        forceOpaqueRect(image, 0, 0, 32, 16);
        forceOpaqueRect(image, 0, 16, 64, 16);
        forceOpaqueRect(image, 16, 48, 32, 16);

        // An opaque, uniformly filled hat layer is treated as background and cleared
        int sampleTop = image.m_84985_(32, 0);
        // A translucent sample leaves the hat untouched, so an already transparent or partly
        // transparent hat layer is kept.
        int alpha = (sampleTop >>> 24) & 0xFF;
        if (alpha != 0xFF) return;

        // The hat counts as a paste only if every pixel in the 8x8 block at x 32–39, y 0–7 exactly
        // equals the sample.
        boolean legacyLikelyPaste = true;
        for (int y = 0; y < 8 && legacyLikelyPaste; y++) {
            for (int x = 32; x < 40; x++) {
                if (image.m_84985_(x, y) != sampleTop) {
                    legacyLikelyPaste = false;
                    break;
                }
            }
        }

        // Only pixels exactly equal to the sample colour are cleared across the 32x16 hat area, so
        // differently coloured detail drawn on the hat stays.
        if (legacyLikelyPaste) {
            for (int y = 0; y < 16; y++) {
                for (int x = 32; x < 64; x++) {
                    int color = image.m_84985_(x, y);
                    if (color == sampleTop) {
                        image.m_84988_(x, y, 0x00000000);
                    }
                }
            }
        }
    }

    /**
     * Sets the alpha byte to full and keeps the other channels, clipping rows and columns to the
     * image size, so an oversized rectangle is safe to pass.
     */
    private static void forceOpaqueRect(NativeImage image, int startX, int startY, int width, int height) {
        for (int py = startY; py < startY + height; py++) {
            if (py >= image.m_85084_()) break;
            for (int px = startX; px < startX + width; px++) {
                if (px >= image.m_84982_()) break;
                int color = image.m_84985_(px, py);
                image.m_84988_(px, py, color | 0xFF000000);
            }
        }
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green; 0xFF112233 becomes 0xFF332211. Both
     * image builders apply it to every generated pixel before m_84988_.
     */
    private static int argbToAbgr(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Writes the skin, and the cape for both CAPE and ELYTRA, into the texture map found by
     * reflection. A missing field, a null map or any exception leaves the player unchanged.
     */
    private static void injectSkinAndCapeIntoPlayerInfo(PlayerInfo playerInfo, ResourceLocation skinRL, ResourceLocation capeRL) {
        try {
            // The first Map-typed field of PlayerInfo is taken as its texture map
            if (!playerInfoFieldSearched) {
                // Only fields PlayerInfo itself declares are scanned, in the order reflection
                // returns them, and the first Map found is used.
                for (Field field : PlayerInfo.class.getDeclaredFields()) {
                    if (Map.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        cachedPlayerInfoTexturesField = field;
                        break;
                    }
                }
                // Marked as searched even if nothing matched, so the scan runs once per session.
                playerInfoFieldSearched = true;
            }

            // Read once into a local so the null check and the use see the same value.
            Field mapField = cachedPlayerInfoTexturesField;
            if (mapField != null) {
                @SuppressWarnings("unchecked")
                Map<MinecraftProfileTexture.Type, ResourceLocation> textureMap =
                        (Map<MinecraftProfileTexture.Type, ResourceLocation>) mapField.get(playerInfo);
                if (textureMap != null) {
                    // The skin is always replaced; cape and elytra entries are written only when a
                    // cape location exists, so players without one keep whatever they already had.
                    textureMap.put(MinecraftProfileTexture.Type.SKIN, skinRL);
                    if (capeRL != null) {
                        textureMap.put(MinecraftProfileTexture.Type.CAPE, capeRL);
                        textureMap.put(MinecraftProfileTexture.Type.ELYTRA, capeRL);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
