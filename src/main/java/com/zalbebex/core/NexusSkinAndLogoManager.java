/*
 * Holds the cosmetic catalogue as enums whose lookups fall back to a fixed default, paints skin
 * (64x64) and cape (64x32) sheets as flat ARGB int arrays, times per-player emotes, and maintains
 * one custom.png skin file under the config directory. Emotes live in a concurrent map keyed by
 * the trimmed, lowercased name and expire lazily when read. Each successful skin write, whether a
 * copied file, a scanned one or a generated image, raises the modify counter and then selects
 * CUSTOM_PNG in the profile manager. The painters stack rectangles in order, so a later fill
 * overwrites an earlier one on shared pixels.
 */
package com.zalbebex.core;

import com.zalbebex.platform.NexusPlatform;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * 👑🟩 نظام التخصيص والتأثيرات ثلاثية الأبعاد / The Arios Cosmetic Vault
 * يدير هذا الكلاس إنتاج بكسلات السكن والعباءات، وحالات حركات الرقص والتحيات المتحركة (Emotes)،
 * بالإضافة إلى قوالب الشعارات والإكسسوارات واستيراد ملف السكن المخصص.
 */
public final class NexusSkinAndLogoManager
{
    /** 👑🟩 شعار كتلة أسطوري مصمم بعناية فائقة ينسجم مع هوية بدرك / Legendary Bedrock Emblem */
    public enum BedrockLogo
    {
        /**
         * Each constant passes id, Arabic name, English name, then background, primary and accent
         * colors as ARGB ints with alpha in the top byte.
         */
        DIAMOND_CROWN("DIAMOND_CROWN", "👑 تاج الألماس", "👑 Diamond Crown", 0xFF0B2B40, 0xFF00E5FF, 0xFFFFD700),
        CREEPER_ICON("CREEPER_ICON", "💚 كريبر", "💚 Creeper", 0xFF0E2F14, 0xFF2ECC71, 0xFF111111),
        REDSTONE_CORE("REDSTONE_CORE", "⚡ ريدستون", "⚡ Redstone", 0xFF3A0B0B, 0xFFFF3B30, 0xFFFFB300),
        ENDER_EYE("ENDER_EYE", "🟣 عين الإندر", "🟣 Ender Eye", 0xFF190A2E, 0xFF9B59B6, 0xFF00FFCC),
        NETHER_STAR("NETHER_STAR", "🌟 نجمة النذر", "🌟 Nether Star", 0xFF261C06, 0xFFFFE066, 0xFFFFFFFF),
        EMERALD_SHIELD("EMERALD_SHIELD", "🛡 درع الزمرد", "🛡 Emerald Shield", 0xFF062B1F, 0xFF00E676, 0xFFA7FFEB),
        GOLDEN_SWORD("GOLDEN_SWORD", "⚔ سيف البطولة", "⚔ Champion Sword", 0xFF2E1505, 0xFFFF9100, 0xFFFFF59D),
        BEDROCK_CUBE("BEDROCK_CUBE", "🧱 مكعب البدرك", "🧱 Bedrock Cube", 0xFF1C1F26, 0xFF7F8C8D, 0xFFBDC3C7);

        /**
         * This is the key fromId compares against, ignoring case; lookups use this field, not
         * name().
         */
        public final String id;
        public final String nameAr;
        public final String nameEn;
        public final int bgArgb;
        public final int primaryArgb;
        public final int accentArgb;

        BedrockLogo(String id, String nameAr, String nameEn, int bgArgb, int primaryArgb, int accentArgb)
        {
            this.id = id;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            this.bgArgb = bgArgb;
            this.primaryArgb = primaryArgb;
            this.accentArgb = accentArgb;
        }

        /**
         * Trims the input and compares it against each id ignoring case, so " creeper_icon "
         * returns CREEPER_ICON; null or any unmatched text returns DIAMOND_CROWN rather than null,
         * so callers never get null back.
         */
        public static BedrockLogo fromId(String id)
        {
            if (id != null) {
                for (BedrockLogo logo : values()) {
                    if (logo.id.equalsIgnoreCase(id.trim())) {
                        return logo;
                    }
                }
            }
            return DIAMOND_CROWN;
        }

        /**
         * Picks a stable logo from the hash of the trimmed, lowercased name modulo the eight
         * constants, so case and surrounding spaces do not change the result: "A" and " a " both
         * hash to 97, and 97 % 8 = 1 gives CREEPER_ICON. Null or blank names get DIAMOND_CROWN.
         */
        public static BedrockLogo forUsername(String username)
        {
            if (username == null || username.isBlank()) return DIAMOND_CROWN;
            String low = username.trim().toLowerCase(Locale.ROOT);
            BedrockLogo[] vals = values();
            return vals[Math.abs(low.hashCode()) % vals.length];
        }
    }

    /** 👤 قوالب الشخصيات الجاهزة وألوانها 👤 */
    public enum SkinPreset
    {
        /**
         * After the two names come an optional texture path (null where there is none), then skin,
         * hair, jacket, trim, pants and eye colors, and last the crown flag read by
         * generateSkinPixelsArgb. CUSTOM_PNG repeats BOB's colors, so painting it yields the same
         * sheet as BOB.
         */
        BOB("BOB", "Bob", "Bob", null, 0xFFE8B48A, 0xFF6B3E26, 0xFFD9822B, 0xFFB8651B, 0xFF2B4C7E, 0xFF2563EB, false),
        KATIE("KATIE", "Katie", "Katie", null, 0xFFF1C6A4, 0xFFD4A338, 0xFF2E78B8, 0xFFE2E8F0, 0xFF1F242D, 0xFF0EA5E9, false),
        MARCO("MARCO", "Marco", "Marco", null, 0xFFE6B18A, 0xFF1C1917, 0xFFB91C1C, 0xFFF8FAFC, 0xFF1E222A, 0xFF1E293B, false),
        LUCIA("LUCIA", "Lucia", "Lucia", null, 0xFFDFA67B, 0xFF5C3317, 0xFF4D9E34, 0xFF2E67A0, 0xFF2E67A0, 0xFF15803D, false),
        ARIOS_KING("ARIOS_KING", "Steve", "Steve", "textures/entity/player/wide/steve.png", 0xFFF2C29B, 0xFF231712, 0xFF00ACC1, 0xFFE5B822, 0xFF3949AB, 0xFF4F46E5, false),
        SKIN_25("SKIN_25", "Skin #25", "Skin #25", null, 0xFFCBD5E1, 0xFF94A3B8, 0xFF64748B, 0xFF334155, 0xFF475569, 0xFF0F172A, false),
        ENDER_IMP("ENDER_IMP", "Ender Imp", "Ender Imp", null, 0xFF141418, 0xFF0A0A0D, 0xFF18181F, 0xFF272732, 0xFF111116, 0xFFFFFFFF, false),
        DIAMOND_KNIGHT("DIAMOND_KNIGHT", "Alex", "Alex", "textures/entity/player/wide/alex.png", 0xFFEAC09E, 0xFFD97706, 0xFF4D7C0F, 0xFF22C55E, 0xFF57534E, 0xFF15803D, false),
        SHADOW_ASSASSIN("SHADOW_ASSASSIN", "Kai", "Kai", "textures/entity/player/wide/kai.png", 0xFFDDB493, 0xFFF59E0B, 0xFF1E293B, 0xFFFBBF24, 0xFF0F172A, 0xFF38BDF8, false),
        CRIMSON_SAMURAI("CRIMSON_SAMURAI", "Ari", "Ari", "textures/entity/player/wide/ari.png", 0xFFEBC19D, 0xFF9A3412, 0xFF0D9488, 0xFFF59E0B, 0xFF475569, 0xFF14B8A6, false),
        EMERALD_MAGE("EMERALD_MAGE", "Noor", "Noor", "textures/entity/player/wide/noor.png", 0xFFC68642, 0xFF1C1917, 0xFF991B1B, 0xFF10B981, 0xFF1E293B, 0xFF22C55E, false),
        NETHER_CYBER("NETHER_CYBER", "Efe", "Efe", "textures/entity/player/wide/efe.png", 0xFF8D5524, 0xFF581C87, 0xFF7E22CE, 0xFFC084FC, 0xFF1E1B4B, 0xFFA855F7, false),
        ARCTIC_EXPLORER("ARCTIC_EXPLORER", "Sunny", "Sunny", "textures/entity/player/wide/sunny.png", 0xFF8D5524, 0xFF111827, 0xFF15803D, 0xFF38BDF8, 0xFF1D4ED8, 0xFF22C55E, false),
        CUSTOM_PNG("CUSTOM_PNG", "Imported Skin", "Imported Skin", null, 0xFFE8B48A, 0xFF6B3E26, 0xFFD9822B, 0xFFB8651B, 0xFF2B4C7E, 0xFF2563EB, false);

        public final String id;
        public final String nameAr;
        public final String nameEn;
        /**
         * Holds a resource-style path for presets that name one and null for the rest; this file
         * only stores it.
         */
        public final String mojangTexturePath;
        /**
         * generateSkinPixelsArgb derives shaded and highlighted variants from skin, hair, jacket
         * and pants, and uses trim and eye directly for details.
         */
        public final int skinArgb, hairArgb, jacketArgb, trimArgb, pantsArgb, eyeArgb;
        public final boolean hasGoldCrown;

        SkinPreset(String id, String nameAr, String nameEn, String mojangTexturePath, int skinArgb, int hairArgb, int jacketArgb, int trimArgb, int pantsArgb, int eyeArgb, boolean hasGoldCrown)
        {
            this.id = id;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            this.mojangTexturePath = mojangTexturePath;
            this.skinArgb = skinArgb;
            this.hairArgb = hairArgb;
            this.jacketArgb = jacketArgb;
            this.trimArgb = trimArgb;
            this.pantsArgb = pantsArgb;
            this.eyeArgb = eyeArgb;
            this.hasGoldCrown = hasGoldCrown;
        }

        /**
         * Matches either the id or the English display name after trimming, ignoring case, so
         * "steve" resolves to ARIOS_KING and "imported skin" to CUSTOM_PNG; null or no match falls
         * back to BOB.
         */
        public static SkinPreset fromId(String id)
        {
            if (id != null) {
                for (SkinPreset preset : values()) {
                    if (preset.id.equalsIgnoreCase(id.trim()) || preset.nameEn.equalsIgnoreCase(id.trim())) {
                        return preset;
                    }
                }
            }
            return BOB;
        }

        /**
         * Keyword checks run in the order written and the first hit wins, so "bobkai" gives BOB
         * and "Kaiser" gives SHADOW_ASSASSIN; matching is on substrings of the lowercased name.
         * Names with no keyword fall through to the hash.
         */
        public static SkinPreset forUsername(String username)
        {
            if (username == null || username.isBlank()) {
                return BOB;
            }
            String low = username.trim().toLowerCase(Locale.ROOT);
            if (low.contains("bob")) return BOB;
            if (low.contains("katie") || low.contains("bella")) return KATIE;
            if (low.contains("marco") || low.contains("michael")) return MARCO;
            if (low.contains("lucia") || low.contains("mira")) return LUCIA;
            if (low.contains("kai")) return SHADOW_ASSASSIN;
            if (low.contains("steve")) return ARIOS_KING;

            // CUSTOM_PNG (last entry) is never picked by the hash
            SkinPreset[] vals = values();
            // With fourteen constants the modulus is 13, so the index runs from 0 to 12; for "a",
            // hash 97 gives 97 % 13 = 6, which is ENDER_IMP.
            return vals[Math.abs(low.hashCode()) % (vals.length - 1)];
        }
    }

    /** 👑 أغطية الشخصية الخيالية 👑 */
    public enum CapePreset
    {
        /**
         * NONE carries zero colors; generateCapePixelsArgb returns before reading them, leaving a
         * fully transparent sheet.
         */
        NONE ("NONE",             "✖ بدون عباءة",          "✖ No Cape",            0, 0, 0),
        ARIOS_ROYAL   ("ARIOS_ROYAL",   "👑 عباءة أريوس الملكية", "👑 Arios Royal Cape",  0xFF141B2D, 0xFFFFD700, 0xFF00E5FF),
        DRAGON_WINGS  ("DRAGON_WINGS",  "🐉 عباءة التنين",       "🐉 Ender Dragon Cape",  0xFF170B2B, 0xFF9B59B6, 0xFF00FFCC),
        DIAMOND_GUARD ("DIAMOND_GUARD", "💎 عباءة الألماس",      "💎 Diamond Guard Cape", 0xFF0A2E3D, 0xFF00E5FF, 0xFFFFFFFF),
        CRIMSON_FLAME ("CRIMSON_FLAME", "🔥 عباءة اللهب",        "🔥 Crimson Flame Cape", 0xFF3B0A0A, 0xFFFF3B30, 0xFFFFB300),
        EMERALD_EMPIRE("EMERALD_EMPIRE","💚 عباءة الزمرد",       "💚 Emerald Empire Cape",0xFF082E1D, 0xFF2ECC71, 0xFFA7FFEB),
        VOID_GALAXY   ("VOID_GALAXY",   "🌌 عباءة المجرة",       "🌌 Void Galaxy Cape",   0xFF0D0D1A, 0xFF6C5CE7, 0xFFFD79A8);

        public final String id, nameAr, nameEn;
        public final int primaryArgb, emblemArgb, trimArgb;

        CapePreset(String id, String nameAr, String nameEn, int primaryArgb, int emblemArgb, int trimArgb)
        {
            this.id = id;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            this.primaryArgb = primaryArgb;
            this.emblemArgb = emblemArgb;
            this.trimArgb = trimArgb;
        }

        /**
         * A null or unknown id resolves to ARIOS_ROYAL, not NONE, so a bad id still shows a cape;
         * only the id "NONE" (in any case) turns the cape off.
         */
        public static CapePreset fromId(String id)
        {
            if (id != null) {
                for (CapePreset preset : values()) {
                    if (preset.id.equalsIgnoreCase(id.trim())) return preset;
                }
            }
            return ARIOS_ROYAL;
        }
    }

    /**
     * Timed gestures; durationMs sets how long an ActiveEmoteState for the emote counts as running
     * and is the denominator of its progress.
     */
    public enum EmotePreset
    {
        /**
         * The last argument is the duration in milliseconds, ranging from 3000 for SUPER_DAB to
         * 5000 for VICTORY_DANCE.
         */
        WAVE         ("WAVE",          "👋 تلويح ترحيبي",  "👋 Friendly Wave",   3500),
        VICTORY_DANCE("VICTORY_DANCE", "🕺 رقصة النصر",     "🕺 Victory Dance",   5000),
        ROYAL_SALUTE ("ROYAL_SALUTE",  "🫡 التحية الملكية", "🫡 Royal Salute",    3500),
        HERO_SPIN    ("HERO_SPIN",     "🌪 دوران البطل",     "🌪 Hero Spin",       4000),
        CHEER_JUMP   ("CHEER_JUMP",    "🎉 قفزة الحماس",     "🎉 Hype Jump",       4000),
        SUPER_DAB    ("SUPER_DAB",     "⚡ حركة الداب",      "⚡ Super Dab",      3000),
        HEAD_NOD     ("HEAD_NOD",      "🤝 إيماءة الاحترام", "🤝 Respect Bow",     3500),
        PARTY_CLAP   ("PARTY_CLAP",    "👏 تصفيق احتفالي",  "👏 Party Clap",      4500);

        public final String id;
        public final String nameAr;
        public final String nameEn;
        public final long durationMs;

        EmotePreset(String id, String nameAr, String nameEn, long durationMs)
        {
            this.id = id;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            this.durationMs = durationMs;
        }

        public String getId()
        {
            return this.id;
        }

        /**
         * true selects the Arabic name and false the English one.
         */
        public String getDisplayName(boolean arabic)
        {
            return arabic ? nameAr : nameEn;
        }

        /**
         * Trimmed, case-insensitive id match; a null or unknown id gives WAVE.
         */
        public static EmotePreset fromId(String id)
        {
            if (id != null) {
                for (EmotePreset e : values()) {
                    if (e.id.equalsIgnoreCase(id.trim())) return e;
                }
            }
            return WAVE;
        }
    }

    /** 🟩 مقتنيات ملكية ثلاثية الأبعاد (أجنحة، هالات) فوق الشخصية 🟩 */
    public enum CosmeticAccessory
    {
        /**
         * The two flags say whether the accessory has wings and whether it has a head halo or
         * crown; NONE has neither and zero colors.
         */
        GOLDEN_HALO_WINGS("GOLDEN_HALO_WINGS", "Little Angel (Wings & Halo)", "Little Angel (Wings & Halo)", 0xFFCBD5E1, 0xFFF8FAFC, true, true),
        EMERALD_WINGS("EMERALD_WINGS",     "Emerald Wings",                  "Emerald Wings",                  0xFF10B981, 0xFF34D399, true, true),
        DRAGON_FIRE_WINGS("DRAGON_FIRE_WINGS", "Fire Dragon Wings",              "Fire Dragon Wings",              0xFFEF4444, 0xFFF97316, true, false),
        ENDER_VOID_WINGS("ENDER_VOID_WINGS",  "Ender Void Wings",                "Ender Void Wings",              0xFF8B5CF6, 0xFFC084FC, true, true),
        FROST_CRYSTAL_WINGS("FROST_CRYSTAL_WINGS","Frost Crystal Wings",             "Frost Crystal Wings",             0xFF06B6D4, 0xFF67E8F9, true, false),
        ROYAL_GOLD_CROWN("ROYAL_GOLD_CROWN",   "3D Golden Halo",                  "3D Golden Halo",                  0xFFEAB308, 0xFFFEF08A, false, true),
        NEON_GREEN_HALO("NEON_GREEN_HALO",    "Neon Emerald Halo",               "Neon Emerald Halo",              0xFF22C55E, 0xFF86EFAC, false, true),
        NONE("NONE",                  "No Accessory",                  "No Accessory",                   0, 0, false, false);

        public final String id, nameAr, nameEn;
        public final int primaryArgb, glowArgb;
        public final boolean hasWings;
        public final boolean hasHeadHaloOrCrown;

        CosmeticAccessory(String id, String nameAr, String nameEn, int primaryArgb, int glowArgb, boolean hasWings, boolean hasHeadHaloOrCrown)
        {
            this.id = id;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            this.primaryArgb = primaryArgb;
            this.glowArgb = glowArgb;
            this.hasWings = hasWings;
            this.hasHeadHaloOrCrown = hasHeadHaloOrCrown;
        }

        /**
         * The fallback for a null or unknown id is GOLDEN_HALO_WINGS, not NONE, so only the id
         * "NONE" yields no accessory.
         */
        public static CosmeticAccessory fromId(String id)
        {
            if (id != null) {
                for (CosmeticAccessory acc : values()) {
                    if (acc.id.equalsIgnoreCase(id.trim())) return acc;
                }
            }
            return GOLDEN_HALO_WINGS;
        }
    }

    /**
     * Maps a trimmed, lowercased username to its latest emote; a new trigger replaces the old
     * entry, and expired entries stay until getActiveEmoteState reads and removes them. Being a
     * ConcurrentHashMap, it tolerates puts and reads from different threads.
     */
    private static final Map<String, ActiveEmoteState> ACTIVE_EMOTES = new ConcurrentHashMap<>();
    /**
     * Atomic so that writes finishing together on other threads each raise it. It rises after each
     * successful skin write, so readers can tell that custom.png has changed.
     */
    private static final AtomicLong customSkinModifyCounter = new AtomicLong();

    /**
     * Only static members are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private NexusSkinAndLogoManager() {}

    /** 📡🟩 يستقبل تحديثات التزيين من الأصدقاء أونلاين */
    public static void recordRemotePlayerStyle(String username, String skinId, String logoId, String capeId)
    {
        // Null or blank names are ignored before the profile lookup.
        if (username == null || username.isBlank()) return;
        FriendEntry friend = NexusProfileManager.getInstance().findBestFriendMatch(username);
        // Nothing is stored when no friend matches; a null or blank id leaves that friend's
        // existing value in place, so a partial update keeps earlier choices.
        if (friend != null) {
            if (skinId != null && !skinId.isBlank()) friend.setSkinId(skinId);
            if (logoId != null && !logoId.isBlank()) friend.setLogoId(logoId);
        }
    }

    /** 🤝 إطلاق أنيميشن حركة الرقص / التحية (Emote) */
    public static void triggerEmote(String username, EmotePreset emote)
    {
        if (username == null || username.isBlank() || emote == null) return;
        // The key is normalized the same way as in getActiveEmoteState, so "Steve " and "steve"
        // share one slot; the start time is taken now, so a second trigger restarts the timer.
        ACTIVE_EMOTES.put(username.trim().toLowerCase(Locale.ROOT), new ActiveEmoteState(emote, System.currentTimeMillis()));
    }

    public static EmotePreset getActiveEmoteForPlayer(String username)
    {
        // Returns only the preset; callers that need progress should use getActiveEmoteState.
        ActiveEmoteState state = getActiveEmoteState(username);
        return state != null ? state.emote() : null;
    }

    public static ActiveEmoteState getActiveEmoteState(String username)
    {
        if (username == null || username.isBlank()) return null;
        String key = username.trim().toLowerCase(Locale.ROOT);
        ActiveEmoteState state = ACTIVE_EMOTES.get(key);
        if (state == null) return null;
        // An expired entry is removed on this read and reported as no emote.
        if (state.isExpired()) {
            ACTIVE_EMOTES.remove(key);
            return null;
        }
        return state;
    }

    public static Path getCustomSkinFilePath()
    {
        // Resolves <config>/skins on every call and tries to create it; a failure is swallowed, so
        // the returned path may point into a directory that does not exist, and the caller's write
        // then fails instead.
        Path dir = NexusPlatform.getConfigDirectory().resolve("skins");
        try {
            Files.createDirectories(dir);
        } catch (Exception ignored) {}
        // custom.png is the single shared target that import, scan and generation all overwrite.
        return dir.resolve("custom.png");
    }

    public static long getCustomSkinModifyCounter()
    {
        return customSkinModifyCounter.get();
    }

    public static boolean importSkinFile(Path sourcePath)
    {
        // A null path or missing source fails at once without touching custom.png.
        if (sourcePath == null || !Files.exists(sourcePath)) return false;
        try {
            long size = Files.size(sourcePath);
            // Sizes from 64 bytes up to 10 * 1024 * 1024 = 10,485,760 bytes are accepted; 63 bytes
            // or 10,485,761 bytes return false.
            if (size < 64 || size > 10 * 1024 * 1024) return false; // 10MB Cap
            // REPLACE_EXISTING lets a new import overwrite the previous custom.png instead of
            // throwing.
            Files.copy(sourcePath, getCustomSkinFilePath(), StandardCopyOption.REPLACE_EXISTING);
            // The counter rises only after the copy succeeds; if the selection call then throws,
            // the counter has already risen but the method returns false.
            customSkinModifyCounter.incrementAndGet();
            NexusProfileManager.getInstance().setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static CompletableFuture<Boolean> openNativeSkinFileImporterAsync()
    {
        // Runs on the common ForkJoin pool, since supplyAsync gets no executor; every exception is
        // caught inside, so the future completes with false rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path skinsDir = getCustomSkinFilePath().getParent();
                if (skinsDir != null && Files.exists(skinsDir)) {
                    try (Stream<Path> s = Files.list(skinsDir)) {
                        // Takes the first .png in the skins directory other than custom.png
                        // itself; Files.list gives no fixed order, so with several candidates,
                        // which one is imported is not defined.
                        Path candidate = s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                                .filter(p -> !p.getFileName().toString().equalsIgnoreCase("custom.png"))
                                .findFirst().orElse(null);
                        // If the candidate fails importSkinFile, for example because it is under
                        // 64 bytes, control falls through to the check of the existing custom.png.
                        if (candidate != null && importSkinFile(candidate)) return true;
                    }
                }
                // Fallback: Check if already exists and updated
                Path defaultPath = getCustomSkinFilePath();
                // An existing custom.png larger than 64 bytes counts as success even though
                // nothing was copied: the counter still rises and CUSTOM_PNG is selected. The
                // bound here is strictly above 64, while importSkinFile accepts exactly 64.
                if (Files.exists(defaultPath) && Files.size(defaultPath) > 64) {
                    customSkinModifyCounter.incrementAndGet();
                    NexusProfileManager.getInstance().setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
                    return true;
                }
            } catch (Exception ignored) {}
            return false;
        });
    }

    public static CompletableFuture<Boolean> fetchSkinByMinecraftUsernameAsync(String usernameRaw)
    {
        return CompletableFuture.supplyAsync(() -> {
            if (usernameRaw == null || usernameRaw.isBlank()) return false;
            // Drops every character outside ASCII letters, digits and underscore, so " Ab-c! "
            // becomes "Abc"; fewer than two remaining characters returns false without writing
            // anything.
            String clean = usernameRaw.trim().replaceAll("[^a-zA-Z0-9_]", "");
            if (clean.length() < 2) return false;

            try {
                // The image is painted from the preset that forUsername picks for the cleaned
                // name, so the same name always produces the same file.
                SkinPreset matched = SkinPreset.forUsername(clean);
                int[] skinPixels = generateSkinPixelsArgb(matched);

                BufferedImage outImage = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                // Writes the whole 64x64 array with scansize 64, matching the row-major layout
                // where pixel (x, y) sits at y * 64 + x.
                outImage.setRGB(0, 0, 64, 64, skinPixels, 0, 64);

                Path target = getCustomSkinFilePath();
                // ImageIO.write overwrites custom.png; the size check that follows is the success
                // test, and only a file above 64 bytes counts.
                ImageIO.write(outImage, "PNG", target.toFile());

                if (Files.exists(target) && Files.size(target) > 64) {
                    customSkinModifyCounter.incrementAndGet();
                    NexusProfileManager.getInstance().setSelectedSkinId(SkinPreset.CUSTOM_PNG.id);
                    return true;
                }
            } catch (Exception ignored) {}
            return false;
        });
    }

    /** 👑 صناعة ثياب الأغطية بضوء الألماس والأنسجة الملكية (64x32 Cape Sheet) */
    public static int[] generateCapePixelsArgb(CapePreset preset)
    {
        // Flat row-major buffer: pixel (x, y) is at y * 64 + x, 2048 ints in all, each starting as
        // 0, which is fully transparent ARGB.
        int w = 64, h = 32;
        int[] layout = new int[w * h];
        // Both null and NONE return the blank sheet untouched.
        if (preset == null || preset == CapePreset.NONE) return layout;

        // خريطة الشريحة الخلفية الرئيسية للعباءة (الإطار 10x16 يبدأ عند u=1, v=1)
        fillRect(layout, w, 1, 1, 10, 16, preset.primaryArgb);
        // The 10x16 back panel at u=12 is the primary color scaled by 0.72, so a channel of 100
        // becomes 72.
        fillRect(layout, w, 12, 1, 10, 16, darken(preset.primaryArgb, 0.72f)); // الجانب الخلفي

        // الطرف العلوي
        fillRect(layout, w, 1, 0, 10, 1, preset.trimArgb);
        // الأطراف الجانبية
        fillRect(layout, w, 0, 1, 1, 16, darken(preset.primaryArgb, 0.85f));
        fillRect(layout, w, 11, 1, 1, 16, darken(preset.primaryArgb, 0.85f));

        // تظليل ناعم ثلاثي الأبعاد
        for (int y = 1; y < 17; y++) {
            // Shade falls 0.015 per row, from 1.0 at y=1 to 0.775 at y=16; this loop repaints the
            // whole front panel drawn above, so only its gradient survives there.
            float shade = 1.0f - (y - 1) * 0.015f;
            for (int x = 1; x < 11; x++) {
                layout[y * w + x] = darken(preset.primaryArgb, shade);
            }
        }

        // خطوط الحواف
        fillRect(layout, w, 1, 1, 10, 1, preset.trimArgb);
        // The trim lines are drawn after the gradient so they sit on top of it; the bottom trim
        // covers two rows, y=15 and y=16.
        fillRect(layout, w, 1, 15, 10, 2, preset.trimArgb);
        fillRect(layout, w, 1, 1, 1, 16, preset.trimArgb);
        fillRect(layout, w, 10, 1, 1, 16, preset.trimArgb);

        // رمز مدمج على قطعة القماش
        fillRect(layout, w, 3, 5, 6, 6, preset.emblemArgb);
        // Three nested squares (6x6, 4x4, 2x2) each start one pixel further in, centered inside
        // x=3..8, y=5..10 of the front panel.
        fillRect(layout, w, 4, 6, 4, 4, preset.trimArgb);
        fillRect(layout, w, 5, 7, 2, 2, 0xFFFFFFFF);

        return layout;
    }

    /** 👤 دمج بكسلات بشرة ثلاثية الأبعاد خطوة-بخطوة / 3D Skin Forge */
    public static int[] generateSkinPixelsArgb(SkinPreset preset)
    {
        // A null preset paints ARIOS_KING, not BOB, unlike the fallback in SkinPreset.fromId.
        SkinPreset p = preset != null ? preset : SkinPreset.ARIOS_KING;
        int w = 64, h = 64;
        int[] layout = new int[w * h];

        int body = p.skinArgb;
        // Factors below 1 darken, while brighten scales and then adds 10: a hair channel of 200
        // becomes 200 * 1.22 = 244, plus 10 = 254 for hairHi, and 200 * 0.75 = 150 for hairSh.
        int bodySh = darken(body, 0.88f);
        int bodyDk = darken(body, 0.78f);
        int hair = p.hairArgb;
        int hairHi = brighten(hair, 1.22f);
        int hairSh = darken(hair, 0.75f);
        int shirt = p.jacketArgb;
        int shirtSh = darken(shirt, 0.78f);
        int shirtHi = brighten(shirt, 1.18f);
        int pants = p.pantsArgb;
        int pantsSh = darken(pants, 0.78f);

        // 1. رأس اللاعب (الإحداثيات القياسية لسكن باستايل ثلاثي الأبعاد)
        // وجه الرأس (مربع 8x8: [8, 8])
        // --- إطار الرأس والشعر (Top Head Segment) ---
        fillShadedBox(layout, 8, 0, 8, 8, hair, hairHi, hairSh); // أعلى الرأس
        fillRect(layout, w, 16, 0, 8, 8, bodyDk); // أسفل الرأس

        // الشعر الجانبي والخلفي
        fillShadedBox(layout, 0, 8, 8, 8, hair, hairSh, hairHi); // أذن/جانب
        // Highlight and shadow are passed swapped relative to the top box, so in these three boxes
        // the first row takes hairSh and the last two rows take hairHi.
        fillShadedBox(layout, 16, 8, 8, 8, hair, hairSh, hairHi); // الجهة المقابلة
        fillShadedBox(layout, 24, 8, 8, 8, hair, hairSh, hairHi); // خلف الرأس

        // --- واجهة الوجه ---
        fillRect(layout, w, 8, 8, 8, 8, body); // البشرة الأساسية
        // Face details are drawn over the base fill at (8,8); each later rectangle replaces
        // whatever lies under it.
        fillRect(layout, w, 8, 14, 8, 2, bodySh); // ذقن/ظل تحت الذقن
        fillRect(layout, w, 8, 11, 1, 3, bodySh); // حافة الوجه الجانبية اليسرى
        fillRect(layout, w, 15, 11, 1, 3, bodySh); // حافة الوجه الجانبية اليمنى
        fillRect(layout, w, 11, 13, 2, 1, bodyDk); // الفم

        // تشكيل الشعر فوق الجبهة
        fillRect(layout, w, 8, 8, 8, 2, hair); // قمة الشعر
        // The hair rows at y=8..10 come after the chin and mouth but do not overlap them.
        fillRect(layout, w, 9, 8, 2, 1, hairHi); // لمعان الشعر
        fillRect(layout, w, 13, 8, 2, 1, hairHi); // لمعان الشعر
        fillRect(layout, w, 8, 10, 2, 1, hairSh); // حواف الشعر الجانبية اليسرى
        fillRect(layout, w, 14, 10, 2, 1, hairSh); // حواف الشعر الجانبية اليمنى

        // خصلة شعر وسط الجبهة
        fillRect(layout, w, 11, 9, 2, 2, hair);

        // العيون
        int eyeWhite = 0xFFFFFFFF;
        // The eye color is reused for the pupils, the crown gems and the chest button.
        int eyePupil = p.eyeArgb;
        fillRect(layout, w, 5, 11, 3, 5, bodySh); // حفرة عين اليسار
        fillRect(layout, w, 16, 11, 3, 5, bodySh); // حفرة عين اليمين
        fillRect(layout, w, 9, 11, 2, 1, hairSh); // حاجب يسار
        fillRect(layout, w, 13, 11, 2, 1, hairSh); // حاجب يمين

        // إضافة سطوع أبيض داخل العين لإعطاء الشكل نابضاً بالحياة
        layout[12 * w + 9] = eyeWhite;
        // Row 12 holds the eyes: white at x=9 and x=14, pupils at x=10 and x=13, one row below the
        // brows drawn at row 11.
        layout[12 * w + 10] = eyePupil;
        layout[12 * w + 13] = eyePupil;
        layout[12 * w + 14] = eyeWhite;

        // تاج ثلاثي الأبعاد إذا توفر
        if (p.hasGoldCrown) {
            int gold = 0xFFFFD700;
            int goldHi = 0xFFD4AC0D;
            // تغطية قطاعات التاج الملكي ثلاثي الأبعاد
            fillRect(layout, w, 40, 9, 8, 2, goldHi); // تيجان مثلثة
            fillRect(layout, w, 32, 9, 8, 2, goldHi);
            fillRect(layout, w, 48, 9, 8, 2, goldHi);
            fillRect(layout, w, 56, 9, 8, 2, goldHi);
            // تركيب رؤوس التاج فوق الجزء العلوي
            layout[8 * w + 40] = gold;
            layout[8 * w + 42] = gold;
            layout[8 * w + 43] = gold;
            layout[8 * w + 44] = gold;
            layout[8 * w + 45] = gold;
            layout[8 * w + 47] = gold;
            // الأحجار الكريمة والجواهر ثلاثية الأبعاد
            layout[9 * w + 43] = eyePupil;
            layout[9 * w + 44] = eyePupil;
        } else {
            // مغطية طبيعية تحاكي الجمجمة
            fillRect(layout, w, 40, 8, 8, 2, hairHi);
            // Without the crown flag, rows 8 and 9 at x=40..47 get hairHi, and the two end pixels
            // of row 10 take the plain hair color.
            layout[10 * w + 40] = hair;
            layout[10 * w + 47] = hair;
        }

        // 2. الجسم والقميص
        // القميص (8x12: Front at [20, 20], shiny gradients)
        fillRect(layout, w, 20, 16, 8, 4, shirtSh); // قمة الكتفين
        fillRect(layout, w, 28, 16, 8, 4, shirtSh);
        fillShadedBox(layout, 16, 20, 4, 12, shirtSh, shirt, shirtSh); // الكم الأيسر
        fillShadedBox(layout, 28, 20, 4, 12, shirtSh, shirt, shirtSh); // الكم الأيمن

        fillShadedBox(layout, 32, 20, 8, 12, shirt, shirtHi, shirtSh); // الظهر
        // The chest box is drawn after the back and the sleeves, and the detailing below comes
        // after it, so the collar, trim and buttons end up on top.
        fillShadedBox(layout, 20, 20, 8, 12, shirt, shirtHi, shirtSh); // الصدر

        // تصميم أزرار وتسريحة تطريزية على الصدر
        fillRect(layout, w, 22, 20, 4, 2, bodySh); // طوق الرقبة
        fillRect(layout, w, 23, 21, 2, 2, 0xFFEEEEEE); // قلادة
        // These two strips repaint the chest box's outer two columns on each side with the flat
        // shadow, hiding the box's own edge darkening there.
        fillRect(layout, w, 20, 20, 2, 12, shirtSh); // تدرج يمين
        fillRect(layout, w, 26, 20, 2, 12, shirtSh); // تدرج يسار
        fillRect(layout, w, 22, 23, 4, 4, p.trimArgb); // صدر/حزام أوسط
        fillRect(layout, w, 23, 24, 2, 2, p.eyeArgb); // زر الصدر اللمعان

        // البطن والأزرار الملكية (Belly buttons mapping)
        fillRect(layout, w, 20, 30, 8, 2, 0xFF151821); // حزام دقيق / قطعة أساسية
        // The buckle is drawn after the dark band on the same rows, so x=23..24 keep the trim
        // color.
        fillRect(layout, w, 23, 30, 2, 2, p.trimArgb); // إبزام البطن

        // الأذرع الأحادية والمرتبة (Right/Left Arms)
        // ذراع يمين (u=32, v=48) وذراع يسار (u=40, v=16)
        fillRect(layout, w, 20, 36, 1, 11, p.trimArgb); // حواف داخلية
        // These vertical trim strips at x=20 and x=27 span y=36..46, between the body and the
        // lower limb regions.
        fillRect(layout, w, 27, 36, 1, 11, p.trimArgb); // حواف خارجية

        // 3. ذراع يمين القديم (UV مصبوغ باستايل الجسم والقميص)
        buildArmUv(layout, 40, 16, shirt, shirtHi, shirtSh, p.trimArgb, body, bodySh);

        // 4. ذراع يسار الجديد (UV الأذرع الأحدث)
        buildArmUv(layout, 32, 48, shirt, shirtHi, shirtSh, p.trimArgb, body, bodySh);

        // 5. أرجل وأحذية ثلاثية الأبعاد (Legs/Boots mapping)
        // رجل يمين/يسار (u=0, v=16) & (u=16, v=48)
        buildLegUv(layout, 0, 16, pants, pantsSh, p.trimArgb);
        // Both legs use one painter with the same colors, so the two leg regions come out
        // identical.
        buildLegUv(layout, 16, 48, pants, pantsSh, p.trimArgb);

        return layout;
    }

    /**
     * Paints one 16x16 limb region at (ox, oy): two 4x4 end faces, an eight-row shaded sleeve from
     * oy+4, then a trim band at oy+11..12 that covers the sleeve's last row. The skin caller
     * passes the body color as skinLeft and its shadow as skinWrist.
     */
    private static void buildArmUv(int[] layout, int ox, int oy, int shirt, int shirtHi, int shirtSh, int crest, int skinLeft, int skinWrist)
    {
        int w = 64;
        // جزء الكم العلوي (Shirt)
        fillRect(layout, w, ox + 4, oy, 4, 4, shirtHi);
        fillRect(layout, w, ox + 8, oy, 4, 4, skinWrist);
        fillShadedBox(layout, ox, oy + 4, 16, 8, shirt, shirtHi, shirtSh);

        // زر وأورنية على الكم والرسغ (Cuffs & sleeves trim)
        fillRect(layout, w, ox, oy + 11, 16, 2, crest);
        // Rows oy+13 to oy+15 take skinLeft, then the next call repaints oy+15, leaving two skin
        // rows and one shadow row.
        fillRect(layout, w, ox, oy + 13, 16, 3, skinLeft); // الرسغ (Skin)
        fillRect(layout, w, ox, oy + 15, 16, 1, skinWrist); // كف اليد
    }

    /**
     * Paints one 16x16 leg region at (ox, oy) in the same layout as buildArmUv, using a slightly
     * brightened pants color as the sleeve highlight.
     */
    private static void buildLegUv(int[] layout, int ox, int oy, int pants, int pantsSh, int trim)
    {
        int w = 64;
        // القمة العلوية الأحذية والقطع الأفقية
        fillRect(layout, w, ox + 4, oy, 4, 4, pants);
        fillRect(layout, w, ox + 8, oy, 4, 4, 0xFF111116);

        // جسم الساق المفصّل
        fillShadedBox(layout, ox, oy + 4, 16, 8, pants, brighten(pants, 1.12f), pantsSh);

        // الحزام و shin guards
        fillRect(layout, w, ox + 4, oy + 7, 4, 2, trim); // حزام الفخذ
        // The bottom four rows use fixed dark colors that do not depend on the preset, so every
        // skin's legs end the same way.
        fillRect(layout, w, ox, oy + 12, 16, 3, 0xFF1D222B); // الجورب الجلدي أو الدرع
        fillRect(layout, w, ox, oy + 15, 16, 1, 0xFF0E1015); // الكعب الأسود
    }

    /** 🟩 رسم مربع مظلل بدقة (كأنه منحوت ثلاثي الابعاد ملكي) */
    private static void fillShadedBox(int[] buffer, int ox, int oy, int w, int h, int baseArgb, int hiArgb, int shArgb)
    {
        for (int y = 0; y < h; y++) {
            // The top row gets the highlight, the last two rows the shadow and the rest the base;
            // with h=8, row 0 is highlight, rows 1-5 are base and rows 6-7 are shadow. A box of
            // height 1 gets only the highlight because y == 0 is tested first.
            int rowBase = (y == 0) ? hiArgb : (y >= h - 2 ? shArgb : baseArgb);
            for (int x = 0; x < w; x++) {
                int cellColor = rowBase;
                // The leftmost and rightmost columns are scaled by 0.9 on top of the row color,
                // giving each box darker side edges.
                if (x == 0 || x == w - 1) cellColor = darken(cellColor, 0.9f);
                int ix = ox + x;
                int iy = oy + y;
                // Clips each axis against a fixed 64x64 grid, so cells off the sheet are skipped
                // rather than wrapping; the stride is fixed at 64, so this helper only fits
                // 64-wide buffers.
                if (ix >= 0 && ix < 64 && iy >= 0 && iy < 64) {
                    buffer[iy * 64 + ix] = cellColor;
                }
            }
        }
    }

    /**
     * Uses the given stride but checks only the flat index against the buffer length, skipping any
     * negative or past-the-end index.
     */
    private static void fillRect(int[] buffer, int stride, int ox, int oy, int w, int h, int argb)
    {
        for (int y = 0; y < h; y++) {
            int py = oy + y;
            int rowOff = py * stride;
            for (int x = 0; x < w; x++) {
                int px = ox + x;
                int idx = rowOff + px;
                if (idx >= 0 && idx < buffer.length) {
                    buffer[idx] = argb;
                }
            }
        }
    }

    /**
     * Scales each color channel by factor, truncates, and keeps alpha: 0xFF2B4C7E at 0.78 gives
     * channels 43 to 33, 76 to 59 and 126 to 98, that is 0xFF213B62. The clamp keeps results in
     * 0..255 if a factor above 1 is passed.
     */
    private static int darken(int argb, float factor)
    {
        int a = (argb >>> 24) & 0xFF;
        int r = (int) (((argb >>> 16) & 0xFF) * factor);
        int g = (int) (((argb >>> 8) & 0xFF) * factor);
        int b = (int) ((argb & 0xFF) * factor);
        return (a << 24) | (Math.max(0, Math.min(255, r)) << 16) | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, b));
    }

    /**
     * Works like darken but adds 10 after scaling and before clamping, so even a zero channel
     * rises to 10, and a channel of 250 at 1.22 (305 + 10) clamps to 255.
     */
    private static int brighten(int argb, float factor)
    {
        int a = (argb >>> 24) & 0xFF;
        int r = (int) (((argb >>> 16) & 0xFF) * factor) + 10;
        int g = (int) (((argb >>> 8) & 0xFF) * factor) + 10;
        int b = (int) ((argb & 0xFF) * factor) + 10;
        return (a << 24) | (Math.max(0, Math.min(255, r)) << 16) | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, b));
    }

    /**
     * The start time is wall-clock milliseconds, so both checks depend on System.currentTimeMillis
     * moving forward.
     */
    public record ActiveEmoteState(EmotePreset emote, long startedAtMs)
    {
        public boolean isExpired()
        {
            // The test is strictly greater, so the emote still counts as running at exactly
            // durationMs elapsed.
            return System.currentTimeMillis() - startedAtMs > emote.durationMs;
        }

        public float getProgress()
        {
            long elapsed = System.currentTimeMillis() - startedAtMs;
            // Elapsed time as a fraction of the duration, clamped to 0..1: 1750 ms into WAVE's
            // 3500 gives 0.5, and a clock set back yields 0 instead of a negative value.
            return Math.max(0f, Math.min(1f, (float) elapsed / emote.durationMs));
        }
    }
}
