package com.zalbebex.core;

/**
 * Each state carries an English label, an Arabic label and a badge colour packed into an int.
 */
public enum PresenceState {
    ONLINE("ONLINE", "متصل", 0xFF2ECC71),
    HOSTING_LAN("HOSTING LAN", "فاتح عالم LAN", 0xFF00E5FF),
    BUSY("BUSY", "مشغول", 0xFFF39C12),
    OFFLINE("OFFLINE", "غير متصل", 0xFF7F8C8D);

    private final String englishLabel;
    private final String arabicLabel;
    private final int badgeColor;

    PresenceState(String englishLabel, String arabicLabel, int badgeColor) {
        this.englishLabel = englishLabel;
        this.arabicLabel = arabicLabel;
        this.badgeColor = badgeColor;
    }

    public String getEnglishLabel() {
        return englishLabel;
    }

    public String getArabicLabel() {
        return arabicLabel;
    }

    /**
     * Arabic mode appends the English label in parentheses, e.g. ONLINE gives "متصل (ONLINE)".
     */
    public String getDisplayLabel(boolean arabic) {
        return arabic ? arabicLabel + " (" + englishLabel + ")" : englishLabel;
    }

    public int getBadgeColor() {
        return badgeColor;
    }
}
