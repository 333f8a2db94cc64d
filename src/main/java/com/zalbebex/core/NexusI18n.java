/*
 * Translates short English UI strings into the player's chosen language, with the caller also
 * passing the Arabic text for the Arabic case. The active language code comes from the profile
 * setting, or from the running Minecraft client when that setting is AUTO or empty. The code is
 * then reduced to a family such as "fr" before any lookup. tForLocale strips leading § formatting
 * pairs, tries an exact case-insensitive match in the phrase table, and otherwise runs the
 * family's ordered glossary of substring replacements over the text. Both tables are filled once
 * by the static initializer and are only read afterwards.
 */
package com.zalbebex.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

/**
 * Dynamic runtime Internationalization (i18n) Engine.
 * Provides a two-layered translation architecture:
 * 1. Exact Phrase Lookahead Table (Full-menu override layer): Translates button texts and UI labels to 17 language families.
 * 2. Glossary Replacement Map (Seamless fallback layer): Translates categories like [Open Worlds] -> [Mondes Ouverts] automatically within ANY dynamic string.
 *
 * Static UI phrases are mapped here so that dynamic UI texts
 * are translated as soon as they render in the screens.
 */
public final class NexusI18n {

    /**
     * Every member is static, so the private constructor keeps the class from ever being
     * instantiated.
     */
    private NexusI18n() {}

    // ─────────────────────────────────────────────────────────────────────────
    //  SUPPORTED LANGUAGES
    // ─────────────────────────────────────────────────────────────────────────

    /** A supported UI language — code + native label (with country flag emoji). */
    public record SupportedLang(String code, String nativeLabel) {}

    /**
     * List.of keeps this order and is unmodifiable. getCurrentLanguageDisplayLabel scans it with a
     * case-insensitive code match and returns the first hit. The AUTO entry is not a locale:
     * getActiveLanguageCode treats a stored AUTO as a request to follow the game language. Each
     * real code goes through resolveLanguageFamily, e.g. "pt_br" gives "pt" and "sv_se" gives
     * "sv".
     */
    public static final List<SupportedLang> SUPPORTED_LANGUAGES = List.of(
        new SupportedLang("AUTO",  "🌐 Auto (لغة ماينكرافت / Minecraft Game Language)"),
        new SupportedLang("ar_sa", "🇸🇦 العربية (Arabic)"),
        new SupportedLang("en_us", "🇺🇸 English (US/UK/Global)"),
        new SupportedLang("fr_fr", "🇫🇷 Français (French)"),
        new SupportedLang("es_es", "🇪🇸 Español (Spanish / LatAm)"),
        new SupportedLang("de_de", "🇩🇪 Deutsch (German)"),
        new SupportedLang("pt_br", "🇧🇷 Português (Brasil / Portugal)"),
        new SupportedLang("ru_ru", "🇷🇺 Русский (Russian / CIS)"),
        new SupportedLang("tr_tr", "🇹🇷 Türkçe (Turkish)"),
        new SupportedLang("zh_cn", "🇨🇳 中文 (Simplified & Traditional Chinese)"),
        new SupportedLang("ja_jp", "🇯🇵 日本語 (Japanese)"),
        new SupportedLang("ko_kr", "🇰🇷 한국어 (Korean)"),
        new SupportedLang("it_it", "🇮🇹 Italiano (Italian)"),
        new SupportedLang("pl_pl", "🇵🇱 Polski (Polish)"),
        new SupportedLang("nl_nl", "🇳🇱 Nederlands (Dutch)"),
        new SupportedLang("hi_in", "🇮🇳 हिन्दी (Hindi)"),
        new SupportedLang("id_id", "🇮🇩 Bahasa Indonesia (Indonesian / Malay)"),
        new SupportedLang("sv_se", "🇸🇪 Svenska / Nordiska (Nordic)"),
        new SupportedLang("vi_vn", "🇻🇳 Tiếng Việt (Vietnamese)")
    );

    // ─────────────────────────────────────────────────────────────────────────
    //  PHRASE TABLE  (exact phrase → per-language-family translation)
    //  Keys are lowercased phrases. Values are Map<familyCode, text>.
    //  familyCode ∈ { "ar", "fr", "es", "de", "pt", "ru", "tr", "zh", "ja", "ko",
    //                 "it", "pl", "nl", "hi", "id", "sv", "vi" }
    // ─────────────────────────────────────────────────────────────────────────

    private static final Map<String, Map<String, String>> PHRASE_TABLE = new HashMap<>();

    // Declared before the static block, which fills it through initGlossaries().
    private static final Map<String, Map<String, String>> GLOSSARY_TABLE = new HashMap<>();

    static {
        // ── Core Screen Titles ──────────────────────────────────────────────
        registerPhrase("geential Worlds", Map.ofEntries(
            Map.entry("ar", "🌍 عوالم geential"),
            Map.entry("fr", "🌍 Mondes NLO"),
            Map.entry("es", "🌍 Mundos NLO"),
            Map.entry("de", "🌍 NLO Welten"),
            Map.entry("pt", "🌍 Mundos NLO"),
            Map.entry("ru", "🌍 Миры NLO"),
            Map.entry("tr", "🌍 NLO Dünyalar"),
            Map.entry("zh", "🌍 NLO 世界"),
            Map.entry("ja", "🌍 NLO ワールド"),
            Map.entry("ko", "🌍 NLO 월드"),
            Map.entry("it", "🌍 Mondi NLO"),
            Map.entry("pl", "🌍 Światy NLO"),
            Map.entry("nl", "🌍 NLO Werelden"),
            Map.entry("hi", "🌍 NLO दुनिया"),
            Map.entry("id", "🌍 Dunia NLO"),
            Map.entry("sv", "🌍 NLO Världar"),
            Map.entry("vi", "🌍 Thế giới NLO")
        ));
        // The key is stored as "geential invites". A label matches only when its text, after any §
        // prefix is removed and it is trimmed and lowercased, equals that string exactly. Any
        // extra character sends it to the glossary instead. This entry lists all seventeen family
        // codes, so tForLocale's containsKey check succeeds for each non-English family.
        registerPhrase("geential Invites", Map.ofEntries(
            Map.entry("ar", "📩 دعوات geential"),
            Map.entry("fr", "📩 Invitations NLO"),
            Map.entry("es", "📩 Invitaciones NLO"),
            Map.entry("de", "📩 NLO Einladungen"),
            Map.entry("pt", "📩 Convites NLO"),
            Map.entry("ru", "📩 Приглашения NLO"),
            Map.entry("tr", "📩 NLO Davetler"),
            Map.entry("zh", "📩 NLO 邀请"),
            Map.entry("ja", "📩 NLO 招待"),
            Map.entry("ko", "📩 NLO 초대"),
            Map.entry("it", "📩 Inviti NLO"),
            Map.entry("pl", "📩 Zaproszenia NLO"),
            Map.entry("nl", "📩 NLO Uitnodigingen"),
            Map.entry("hi", "📩 NLO निमंत्रण"),
            Map.entry("id", "📩 Undangan NLO"),
            Map.entry("sv", "📩 NLO Inbjudningar"),
            Map.entry("vi", "📩 Lời mời NLO")
        ));

        // ── Common Button Labels ────────────────────────────────────────────
        registerPhrase("✖ Back", Map.ofEntries(
            Map.entry("ar", "✖ رجوع"),
            Map.entry("fr", "✖ Retour"),
            Map.entry("es", "✖ Volver"),
            Map.entry("de", "✖ Zurück"),
            Map.entry("pt", "✖ Voltar"),
            Map.entry("ru", "✖ Назад"),
            Map.entry("tr", "✖ Geri"),
            Map.entry("zh", "✖ 返回"),
            Map.entry("ja", "✖ 戻る"),
            Map.entry("ko", "✖ 뒤로"),
            Map.entry("it", "✖ Indietro"),
            Map.entry("pl", "✖ Wstecz"),
            Map.entry("nl", "✖ Terug"),
            Map.entry("hi", "✖ वापस"),
            Map.entry("id", "✖ Kembali"),
            Map.entry("sv", "✖ Tillbaka"),
            Map.entry("vi", "✖ Quay lại")
        ));
        // The emoji is part of the key. So "👤 Account" hits this entry, while a bare "Account"
        // misses it and is rewritten for fr by the glossary to "Compte", with no emoji.
        registerPhrase("👤 Account", Map.ofEntries(
            Map.entry("ar", "👤 الحساب"),
            Map.entry("fr", "👤 Compte"),
            Map.entry("es", "👤 Cuenta"),
            Map.entry("de", "👤 Konto"),
            Map.entry("pt", "👤 Conta"),
            Map.entry("ru", "👤 Аккаунт"),
            Map.entry("tr", "👤 Hesap"),
            Map.entry("zh", "👤 账户"),
            Map.entry("ja", "👤 アカウント"),
            Map.entry("ko", "👤 계정"),
            Map.entry("it", "👤 Account"),
            Map.entry("pl", "👤 Konto"),
            Map.entry("nl", "👤 Account"),
            Map.entry("hi", "👤 खाता"),
            Map.entry("id", "👤 Akun"),
            Map.entry("sv", "👤 Konto"),
            Map.entry("vi", "👤 Tài khoản")
        ));
        // Lookup compares whole strings, not prefixes. So "📩 Invites" and the next entry, "📩
        // Invites & Friends", never shadow each other even though one starts with the other.
        registerPhrase("📩 Invites", Map.ofEntries(
            Map.entry("ar", "📩 الدعوات"),
            Map.entry("fr", "📩 Invitations"),
            Map.entry("es", "📩 Invitaciones"),
            Map.entry("de", "📩 Einladungen"),
            Map.entry("pt", "📩 Convites"),
            Map.entry("ru", "📩 Приглашения"),
            Map.entry("tr", "📩 Davetler"),
            Map.entry("zh", "📩 邀请"),
            Map.entry("ja", "📩 招待"),
            Map.entry("ko", "📩 초대"),
            Map.entry("it", "📩 Inviti"),
            Map.entry("pl", "📩 Zaproszenia"),
            Map.entry("nl", "📩 Uitnodigingen"),
            Map.entry("hi", "📩 निमंत्रण"),
            Map.entry("id", "📩 Undangan"),
            Map.entry("sv", "📩 Inbjudningar"),
            Map.entry("vi", "📩 Lời mời")
        ));
        // If the label arrives with anything extra, such as "📩 Invites & Friends (3)", this entry
        // is skipped. The de glossary then gives "📩 Einladungen & Freunde (3)" through its Invites
        // and Friends replacements. No later key matches inside those German words.
        registerPhrase("📩 Invites & Friends", Map.ofEntries(
            Map.entry("ar", "📩 الدعوات والأصدقاء"),
            Map.entry("fr", "📩 Invitations & Amis"),
            Map.entry("es", "📩 Invitaciones y Amigos"),
            Map.entry("de", "📩 Einladungen & Freunde"),
            Map.entry("pt", "📩 Convites e Amigos"),
            Map.entry("ru", "📩 Приглашения и Друзья"),
            Map.entry("tr", "📩 Davetler ve Arkadaşlar"),
            Map.entry("zh", "📩 邀请与好友"),
            Map.entry("ja", "📩 招待とフレンド"),
            Map.entry("ko", "📩 초대 및 친구"),
            Map.entry("it", "📩 Inviti e Amici"),
            Map.entry("pl", "📩 Zaproszenia i Znajomi"),
            Map.entry("nl", "📩 Uitnodigingen & Vrienden"),
            Map.entry("hi", "📩 निमंत्रण और मित्र"),
            Map.entry("id", "📩 Undangan & Teman"),
            Map.entry("sv", "📩 Inbjudningar & Vänner"),
            Map.entry("vi", "📩 Lời mời & Bạn bè")
        ));
        // Several families keep the English word here, e.g. fr "👕 Skins". An output that looks
        // unchanged does not by itself mean the lookup missed.
        registerPhrase("👕 Skins", Map.ofEntries(
            Map.entry("ar", "👕 السكنات"),
            Map.entry("fr", "👕 Skins"),
            Map.entry("es", "👕 Aspectos"),
            Map.entry("de", "👕 Skins"),
            Map.entry("pt", "👕 Skins"),
            Map.entry("ru", "👕 Скины"),
            Map.entry("tr", "👕 Kostümler"),
            Map.entry("zh", "👕 皮肤"),
            Map.entry("ja", "👕 スキン"),
            Map.entry("ko", "👕 스킨"),
            Map.entry("it", "👕 Skin"),
            Map.entry("pl", "👕 Skórki"),
            Map.entry("nl", "👕 Skins"),
            Map.entry("hi", "👕 स्किन्स"),
            Map.entry("id", "👕 Skin"),
            Map.entry("sv", "👕 Skins"),
            Map.entry("vi", "👕 Trang phục")
        ));
        // This is a separate key from "👕 Skins". The two labels are looked up independently even
        // where a family gives them the same text.
        registerPhrase("👕 Wardrobe", Map.ofEntries(
            Map.entry("ar", "👕 السكنات"),
            Map.entry("fr", "👕 Garde-robe"),
            Map.entry("es", "👕 Vestidor"),
            Map.entry("de", "👕 Garderobe"),
            Map.entry("pt", "👕 Vestiário"),
            Map.entry("ru", "👕 Гардероб"),
            Map.entry("tr", "👕 Gardırop"),
            Map.entry("zh", "👕 衣柜"),
            Map.entry("ja", "👕 ワードローブ"),
            Map.entry("ko", "👕 옷장"),
            Map.entry("it", "👕 Guardaroba"),
            Map.entry("pl", "👕 Garderoba"),
            Map.entry("nl", "👕 Garderobe"),
            Map.entry("hi", "👕 वार्डरोब"),
            Map.entry("id", "👕 Lemari"),
            Map.entry("sv", "👕 Garderob"),
            Map.entry("vi", "👕 Tủ đồ")
        ));
        // Worked case for fr: enText "§6§l⚙ Settings" loses the prefix "§6§l", and the key becomes
        // "⚙ settings". This entry gives "⚙ Options", and the prefix is put back, so the result is
        // "§6§l⚙ Options".
        registerPhrase("⚙ Settings", Map.ofEntries(
            Map.entry("ar", "⚙ إعدادات"),
            Map.entry("fr", "⚙ Options"),
            Map.entry("es", "⚙ Ajustes"),
            Map.entry("de", "⚙ Optionen"),
            Map.entry("pt", "⚙ Opções"),
            Map.entry("ru", "⚙ Настройки"),
            Map.entry("tr", "⚙ Ayarlar"),
            Map.entry("zh", "⚙ 设置"),
            Map.entry("ja", "⚙ 設定"),
            Map.entry("ko", "⚙ 설정"),
            Map.entry("it", "⚙ Opzioni"),
            Map.entry("pl", "⚙ Ustawienia"),
            Map.entry("nl", "⚙ Instellingen"),
            Map.entry("hi", "⚙ सेटिंग्स"),
            Map.entry("id", "⚙ Pengaturan"),
            Map.entry("sv", "⚙ Inställningar"),
            Map.entry("vi", "⚙ Cài đặt")
        ));
        registerPhrase("🔄 Reload", Map.ofEntries(
            Map.entry("ar", "🔄 تحديث"),
            Map.entry("fr", "🔄 Actualiser"),
            Map.entry("es", "🔄 Recargar"),
            Map.entry("de", "🔄 Neu laden"),
            Map.entry("pt", "🔄 Atualizar"),
            Map.entry("ru", "🔄 Обновить"),
            Map.entry("tr", "🔄 Yenile"),
            Map.entry("zh", "🔄 刷新"),
            Map.entry("ja", "🔄 更新"),
            Map.entry("ko", "🔄 새로고침"),
            Map.entry("it", "🔄 Ricarica"),
            Map.entry("pl", "🔄 Odśwież"),
            Map.entry("nl", "🔄 Herladen"),
            Map.entry("hi", "🔄 रीलोड"),
            Map.entry("id", "🔄 Muat Ulang"),
            Map.entry("sv", "🔄 Ladda om"),
            Map.entry("vi", "🔄 Tải lại")
        ));
        // A plain "Worlds" without the globe misses this entry. The glossary then gives e.g.
        // "Mondes" for fr, since "Worlds" is listed before "World".
        registerPhrase("🌍 Worlds", Map.ofEntries(
            Map.entry("ar", "🌍 العوالم"),
            Map.entry("fr", "🌍 Mondes"),
            Map.entry("es", "🌍 Mundos"),
            Map.entry("de", "🌍 Welten"),
            Map.entry("pt", "🌍 Mundos"),
            Map.entry("ru", "🌍 Миры"),
            Map.entry("tr", "🌍 Dünyalar"),
            Map.entry("zh", "🌍 世界"),
            Map.entry("ja", "🌍 ワールド"),
            Map.entry("ko", "🌍 월드"),
            Map.entry("it", "🌍 Mondi"),
            Map.entry("pl", "🌍 Światy"),
            Map.entry("nl", "🌍 Werelden"),
            Map.entry("hi", "🌍 दुनिया"),
            Map.entry("id", "🌍 Dunia"),
            Map.entry("sv", "🌍 Världar"),
            Map.entry("vi", "🌍 Thế giới")
        ));
        // Uppercase labels still match, because both the stored key and the lookup key are
        // lowercased. The glossary is case-sensitive, though. A variant such as "▶ JOIN WORLD NOW"
        // misses this entry and comes out of Tier 2 unchanged, because every glossary key is in
        // title case.
        registerPhrase("▶ JOIN WORLD", Map.ofEntries(
            Map.entry("ar", "▶ JOIN (دخول للعالم)"),
            Map.entry("fr", "▶ REJOINDRE"),
            Map.entry("es", "▶ UNIRSE AL MUNDO"),
            Map.entry("de", "▶ WELT BEITRETEN"),
            Map.entry("pt", "▶ ENTRAR NO MUNDO"),
            Map.entry("ru", "▶ ВОЙТИ В МИР"),
            Map.entry("tr", "▶ DÜNYAYA KATIL"),
            Map.entry("zh", "▶ 加入世界"),
            Map.entry("ja", "▶ ワールドに参加"),
            Map.entry("ko", "▶ 월드 참가"),
            Map.entry("it", "▶ ENTRA NEL MONDO"),
            Map.entry("pl", "▶ DOŁĄCZ"),
            Map.entry("nl", "▶ DEELNEMEN"),
            Map.entry("hi", "▶ दुनिया में शामिल हों"),
            Map.entry("id", "▶ GABUNG DUNIA"),
            Map.entry("sv", "▶ GÅ MED"),
            Map.entry("vi", "▶ VÀO THẾ GIỚI")
        ));
        // The same words in another order, e.g. "🔒 Password World Join" for de, fall to the
        // glossary. That is translated word by word in list order: World becomes Welt, then Join
        // becomes Beitreten, then Password becomes Passwort, giving "🔒 Passwort Welt Beitreten".
        registerPhrase("🔒 Join World with Password", Map.ofEntries(
            Map.entry("ar", "🔒 دخول عالم فيه Password (Join Password World)"),
            Map.entry("fr", "🔒 Rejoindre un monde avec mot de passe"),
            Map.entry("es", "🔒 Unirse a mundo con contraseña"),
            Map.entry("de", "🔒 Welt mit Passwort beitreten"),
            Map.entry("pt", "🔒 Entrar em mundo com senha"),
            Map.entry("ru", "🔒 Войти в мир по паролю"),
            Map.entry("tr", "🔒 Şifreli Dünyaya Katıl"),
            Map.entry("zh", "🔒 加入密码世界"),
            Map.entry("ja", "🔒 パスワード付きワールドに参加"),
            Map.entry("ko", "🔒 비밀번호 월드 참가"),
            Map.entry("it", "🔒 Entra in mondo con password"),
            Map.entry("pl", "🔒 Dołącz do świata z hasłem"),
            Map.entry("nl", "🔒 Wereld met wachtwoord"),
            Map.entry("hi", "🔒 पासवर्ड वाली दुनिया में जुड़ें"),
            Map.entry("id", "🔒 Gabung Dunia Berpassword"),
            Map.entry("sv", "🔒 Gå med i lösenordsskyddad värld"),
            Map.entry("vi", "🔒 Vào thế giới có mật khẩu")
        ));
        // Spaces and the slash are part of the key. "➕ Create/Host World" written without spaces
        // is therefore a different string, misses this entry, and only has "World" rewritten by
        // the glossary.
        registerPhrase("➕ Create / Host World", Map.ofEntries(
            Map.entry("ar", "➕ صناعة / فتح عالم (Create / Host World)"),
            Map.entry("fr", "➕ Créer / Héberger un monde"),
            Map.entry("es", "➕ Crear / Alojar mundo"),
            Map.entry("de", "➕ Welt erstellen / hosten"),
            Map.entry("pt", "➕ Criar / Hospedar mundo"),
            Map.entry("ru", "➕ Создать / Открыть мир"),
            Map.entry("tr", "➕ Dünya Oluştur / Aç"),
            Map.entry("zh", "➕ 创建 / 托管世界"),
            Map.entry("ja", "➕ ワールド作成 / ホスト"),
            Map.entry("ko", "➕ 월드 생성 / 호스트"),
            Map.entry("it", "➕ Crea / Ospita mondo"),
            Map.entry("pl", "➕ Stwórz / Hostuj świat"),
            Map.entry("nl", "➕ Wereld maken / hosten"),
            Map.entry("hi", "➕ दुनिया बनाएं / होस्ट करें"),
            Map.entry("id", "➕ Buat / Host Dunia"),
            Map.entry("sv", "➕ Skapa / Värd för värld"),
            Map.entry("vi", "➕ Tạo / Mở thế giới")
        ));
        // Surrounding whitespace does not matter here, because the lookup key is trimmed. So "✔
        // ACCEPT  " still maps to this entry. The translation replaces the whole text, which drops
        // those trailing spaces.
        registerPhrase("✔ ACCEPT", Map.ofEntries(
            Map.entry("ar", "✔ قبول (Accept)"),
            Map.entry("fr", "✔ ACCEPTER"),
            Map.entry("es", "✔ ACEPTAR"),
            Map.entry("de", "✔ ANNEHMEN"),
            Map.entry("pt", "✔ ACEITAR"),
            Map.entry("ru", "✔ ПРИНЯТЬ"),
            Map.entry("tr", "✔ KABUL ET"),
            Map.entry("zh", "✔ 接受"),
            Map.entry("ja", "✔ 承認"),
            Map.entry("ko", "✔ 수락"),
            Map.entry("it", "✔ ACCETTA"),
            Map.entry("pl", "✔ AKCEPTUJ"),
            Map.entry("nl", "✔ ACCEPTEREN"),
            Map.entry("hi", "✔ स्वीकार करें"),
            Map.entry("id", "✔ TERIMA"),
            Map.entry("sv", "✔ ACCEPTERA"),
            Map.entry("vi", "✔ CHẤP NHẬN")
        ));
        // Tier 1 returns the phrase as a unit. The glossary matches this by listing "Accept All"
        // before "Accept". So a longer label like "✔ Accept All (2)" in fr becomes "✔ Tout
        // accepter (2)" rather than "✔ Accepter All (2)". The lowercase "accepter" it produces is
        // not matched again by the case-sensitive "Accept" key.
        registerPhrase("✔ Accept All", Map.ofEntries(
            Map.entry("ar", "✔ قبول الكل"),
            Map.entry("fr", "✔ Tout accepter"),
            Map.entry("es", "✔ Aceptar todo"),
            Map.entry("de", "✔ Alle annehmen"),
            Map.entry("pt", "✔ Aceitar tudo"),
            Map.entry("ru", "✔ Принять все"),
            Map.entry("tr", "✔ Tümünü Kabul Et"),
            Map.entry("zh", "✔ 全部接受"),
            Map.entry("ja", "✔ すべて承認"),
            Map.entry("ko", "✔ 모두 수락"),
            Map.entry("it", "✔ Accetta tutto"),
            Map.entry("pl", "✔ Akceptuj wszystko"),
            Map.entry("nl", "✔ Alles accepteren"),
            Map.entry("hi", "✔ सभी स्वीकारें"),
            Map.entry("id", "✔ Terima Semua"),
            Map.entry("sv", "✔ Acceptera alla"),
            Map.entry("vi", "✔ Chấp nhận tất cả")
        ));
        // Bedrock has no glossary entry. If this label misses the table, e.g. "📩 Send Bedrock
        // Invite!" in fr, Tier 2 first turns Invite into Inviter and then Send into Envoyer,
        // giving "📩 Envoyer Bedrock Inviter!".
        registerPhrase("📩 Send Bedrock Invite", Map.ofEntries(
            Map.entry("ar", "📩 إرسال دعوة (Send Invite)"),
            Map.entry("fr", "📩 Envoyer une invitation"),
            Map.entry("es", "📩 Enviar invitación"),
            Map.entry("de", "📩 Einladung senden"),
            Map.entry("pt", "📩 Enviar convite"),
            Map.entry("ru", "📩 Отправить приглашение"),
            Map.entry("tr", "📩 Davet Gönder"),
            Map.entry("zh", "📩 发送邀请"),
            Map.entry("ja", "📩 招待を送信"),
            Map.entry("ko", "📩 초대 보내기"),
            Map.entry("it", "📩 Invia invito"),
            Map.entry("pl", "📩 Wyślij zaproszenie"),
            Map.entry("nl", "📩 Uitnodiging sturen"),
            Map.entry("hi", "📩 निमंत्रण भेजें"),
            Map.entry("id", "📩 Kirim Undangan"),
            Map.entry("sv", "📩 Skicka inbjudan"),
            Map.entry("vi", "📩 Gửi lời mời")
        ));
        // The key includes the speech-bubble emoji. Messenger is not a glossary word, so only this
        // exact label is translated.
        registerPhrase("💬 Messenger", Map.ofEntries(
            Map.entry("ar", "💬 الشات الفوري"),
            Map.entry("fr", "💬 Messagerie"),
            Map.entry("es", "💬 Mensajes"),
            Map.entry("de", "💬 Chat"),
            Map.entry("pt", "💬 Mensagens"),
            Map.entry("ru", "💬 Чат"),
            Map.entry("tr", "💬 Sohbet"),
            Map.entry("zh", "💬 聊天"),
            Map.entry("ja", "💬 チャット"),
            Map.entry("ko", "💬 메신저"),
            Map.entry("it", "💬 Chat"),
            Map.entry("pl", "💬 Czat"),
            Map.entry("nl", "💬 Chat"),
            Map.entry("hi", "💬 चैट"),
            Map.entry("id", "💬 Obrolan"),
            Map.entry("sv", "💬 Chatt"),
            Map.entry("vi", "💬 Trò chuyện")
        ));
        // Capes, Logos, Emotes, Engine, Mods, Host, Controls and Screenshots are not glossary
        // keys. A variant of the labels registered from here on therefore passes through Tier 2
        // unchanged, unless it also contains a listed word such as World or Friends.
        registerPhrase("🧣 Capes & Logos", Map.ofEntries(
            Map.entry("ar", "🧣 العباءات والشعارات"),
            Map.entry("fr", "🧣 Capes & Logos"),
            Map.entry("es", "🧣 Capas y Logos"),
            Map.entry("de", "🧣 Umhänge & Logos"),
            Map.entry("pt", "🧣 Capas e Logos"),
            Map.entry("ru", "🧣 Плащи и Лого"),
            Map.entry("tr", "🧣 Pelerinler & Logolar"),
            Map.entry("zh", "🧣 披风与标志"),
            Map.entry("ja", "🧣 マント＆ロゴ"),
            Map.entry("ko", "🧣 망토 및 로고"),
            Map.entry("it", "🧣 Mantelli & Logo"),
            Map.entry("pl", "🧣 Peleryny i Logo"),
            Map.entry("nl", "🧣 Capes & Logo's"),
            Map.entry("hi", "🧣 केप्स और लोगो"),
            Map.entry("id", "🧣 Jubah & Logo"),
            Map.entry("sv", "🧣 Mantlar & Loggor"),
            Map.entry("vi", "🧣 Áo choàng & Logo")
        ));
        registerPhrase("🕺 Free Emotes", Map.ofEntries(
            Map.entry("ar", "🕺 الرقصات (Emotes)"),
            Map.entry("fr", "🕺 Emotes Gratuites"),
            Map.entry("es", "🕺 Gestos Gratis"),
            Map.entry("de", "🕺 Gratis Emotes"),
            Map.entry("pt", "🕺 Emotes Grátis"),
            Map.entry("ru", "🕺 Эмоции"),
            Map.entry("tr", "🕺 Ücretsiz Danslar"),
            Map.entry("zh", "🕺 免费表情动作"),
            Map.entry("ja", "🕺 無料エモート"),
            Map.entry("ko", "🕺 무료 이모트"),
            Map.entry("it", "🕺 Emote Gratis"),
            Map.entry("pl", "🕺 Darmowe Emotki"),
            Map.entry("nl", "🕺 Gratis Emotes"),
            Map.entry("hi", "🕺 फ्री इमोट्स"),
            Map.entry("id", "🕺 Emote Gratis"),
            Map.entry("sv", "🕺 Gratis Emotes"),
            Map.entry("vi", "🕺 Biểu cảm miễn phí")
        ));
        registerPhrase("⚙ Engine & Mods", Map.ofEntries(
            Map.entry("ar", "⚙ المحرك والمودات"),
            Map.entry("fr", "⚙ Moteur & Mods"),
            Map.entry("es", "⚙ Motor y Mods"),
            Map.entry("de", "⚙ Engine & Mods"),
            Map.entry("pt", "⚙ Motor e Mods"),
            Map.entry("ru", "⚙ Движок и Моды"),
            Map.entry("tr", "⚙ Motor ve Modlar"),
            Map.entry("zh", "⚙ 引擎与模组"),
            Map.entry("ja", "⚙ エンジンとMOD"),
            Map.entry("ko", "⚙ 엔진 및 모드"),
            Map.entry("it", "⚙ Motore e Mod"),
            Map.entry("pl", "⚙ Silnik i Mody"),
            Map.entry("nl", "⚙ Engine & Mods"),
            Map.entry("hi", "⚙ इंजन और मोड्स"),
            Map.entry("id", "⚙ Mesin & Mod"),
            Map.entry("sv", "⚙ Motor & Moddar"),
            Map.entry("vi", "⚙ Hệ thống & Mod")
        ));
        registerPhrase("👑 Host Controls", Map.ofEntries(
            Map.entry("ar", "👑 تحكم صاحب العالم"),
            Map.entry("fr", "👑 Contrôles Hôte"),
            Map.entry("es", "👑 Controles del Anfitrión"),
            Map.entry("de", "👑 Host-Steuerung"),
            Map.entry("pt", "👑 Controles do Host"),
            Map.entry("ru", "👑 Управление миром"),
            Map.entry("tr", "👑 Kurucu Kontrolleri"),
            Map.entry("zh", "👑 房主控制"),
            Map.entry("ja", "👑 ホスト管理"),
            Map.entry("ko", "👑 호스트 제어"),
            Map.entry("it", "👑 Controlli Host"),
            Map.entry("pl", "👑 Kontrola Hosta"),
            Map.entry("nl", "👑 Hostbediening"),
            Map.entry("hi", "👑 होस्ट नियंत्रण"),
            Map.entry("id", "👑 Kontrol Host"),
            Map.entry("sv", "👑 Värdkontroller"),
            Map.entry("vi", "👑 Quyền chủ phòng")
        ));
        // This is the last phrase. initGlossaries runs after it inside the same static block, so
        // both tables are complete once class initialization finishes.
        registerPhrase("📸 Screenshots", Map.ofEntries(
            Map.entry("ar", "📸 معرض الصور"),
            Map.entry("fr", "📸 Captures"),
            Map.entry("es", "📸 Capturas"),
            Map.entry("de", "📸 Screenshots"),
            Map.entry("pt", "📸 Capturas"),
            Map.entry("ru", "📸 Скриншоты"),
            Map.entry("tr", "📸 Ekran Görüntüleri"),
            Map.entry("zh", "📸 截图画廊"),
            Map.entry("ja", "📸 スクリーンショット"),
            Map.entry("ko", "📸 스크린샷"),
            Map.entry("it", "📸 Screenshot"),
            Map.entry("pl", "📸 Zrzuty ekranu"),
            Map.entry("nl", "📸 Screenshots"),
            Map.entry("hi", "📸 स्क्रीनशॉट"),
            Map.entry("id", "📸 Tangkapan Layar"),
            Map.entry("sv", "📸 Skärmbilder"),
            Map.entry("vi", "📸 Ảnh chụp")
        ));

        // ── Init glossary replacements ───────────────────────────────────────
        initGlossaries();
    }

    /** Registers an exact phrase into the lookup table, indexed by lowercased key. */
    private static void registerPhrase(String englishKey, Map<String, String> translations) {
        // Lowercasing with Locale.ROOT keeps keys independent of the JVM default locale; under a
        // Turkish default, "I" would lowercase to a dotless ı. tForLocale builds its lookup key
        // the same way, so the two must stay in step. A second registration of the same normalized
        // key replaces the earlier translations.
        PHRASE_TABLE.put(englishKey.trim().toLowerCase(Locale.ROOT), translations);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  GLOSSARY — per-language word-level replacements (case-sensitive pairs)
    //  Applied in insertion order for fallback translating
    //  any dynamic string that includes these category words.
    // ─────────────────────────────────────────────────────────────────────────

    private static void initGlossaries() {
        // ── French (fr) ─────────────────────────────────────────────────────
        addGlossary("fr",
            "Open Worlds", "Mondes Ouverts",
            "Worlds",      "Mondes",
            "World",       "Monde",
            "Invites",     "Invitations",
            "Invite",      "Inviter",
            "Friends",     "Amis",
            "Friend",      "Ami",
            "Accept All",  "Tout accepter",
            "Accept",      "Accepter",
            "Join",        "Rejoindre",
            "Password",    "Mot de passe",
            "Settings",    "Options",
            "Reload",      "Actualiser",
            "Back",        "Retour",
            "Account",     "Compte",
            "Skins",       "Skins",
            "Wardrobe",    "Garde-robe",
            "Send",        "Envoyer",
            "Cancel",      "Annuler",
            "Save",        "Enregistrer",
            "Open",        "Ouvrir",
            "Delete",      "Supprimer",
            "Online",      "En ligne",
            "Offline",     "Hors ligne"
        );

        // ── Spanish (es) ─────────────────────────────────────────────────────
        addGlossary("es",
            "Open Worlds", "Mundos Abiertos",
            "Worlds",      "Mundos",
            "World",       "Mundo",
            "Invites",     "Invitaciones",
            "Invite",      "Invitar",
            "Friends",     "Amigos",
            "Friend",      "Amigo",
            "Accept All",  "Aceptar todo",
            "Accept",      "Aceptar",
            "Join",        "Unirse",
            "Password",    "Contraseña",
            "Settings",    "Ajustes",
            "Reload",      "Recargar",
            "Back",        "Volver",
            "Account",     "Cuenta",
            "Skins",       "Aspectos",
            "Wardrobe",    "Vestidor",
            "Send",        "Enviar",
            "Cancel",      "Cancelar",
            "Save",        "Guardar",
            "Open",        "Abrir",
            "Delete",      "Eliminar",
            "Online",      "En línea",
            "Offline",     "Desconectado"
        );

        // ── German (de) ──────────────────────────────────────────────────────
        addGlossary("de",
            "Open Worlds", "Offene Welten",
            "Worlds",      "Welten",
            "World",       "Welt",
            "Invites",     "Einladungen",
            "Invite",      "Einladen",
            "Friends",     "Freunde",
            "Friend",      "Freund",
            "Accept All",  "Alle annehmen",
            "Accept",      "Annehmen",
            "Join",        "Beitreten",
            "Password",    "Passwort",
            "Settings",    "Optionen",
            "Reload",      "Neu laden",
            "Back",        "Zurück",
            "Account",     "Konto",
            "Skins",       "Skins",
            "Wardrobe",    "Garderobe",
            "Send",        "Senden",
            "Cancel",      "Abbrechen",
            "Save",        "Speichern",
            "Open",        "Öffnen",
            "Delete",      "Löschen",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Portuguese (pt) ──────────────────────────────────────────────────
        addGlossary("pt",
            "Open Worlds", "Mundos Abertos",
            "Worlds",      "Mundos",
            "World",       "Mundo",
            "Invites",     "Convites",
            "Invite",      "Convidar",
            "Friends",     "Amigos",
            "Friend",      "Amigo",
            "Accept All",  "Aceitar tudo",
            "Accept",      "Aceitar",
            "Join",        "Entrar",
            "Password",    "Senha",
            "Settings",    "Opções",
            "Reload",      "Atualizar",
            "Back",        "Voltar",
            "Account",     "Conta",
            "Skins",       "Skins",
            "Wardrobe",    "Vestiário",
            "Send",        "Enviar",
            "Cancel",      "Cancelar",
            "Save",        "Salvar",
            "Open",        "Abrir",
            "Delete",      "Excluir",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Russian (ru) ──────────────────────────────────────────────────────
        addGlossary("ru",
            "Open Worlds", "Открытые миры",
            "Worlds",      "Миры",
            "World",       "Мир",
            "Invites",     "Приглашения",
            "Invite",      "Пригласить",
            "Friends",     "Друзья",
            "Friend",      "Друг",
            "Accept All",  "Принять все",
            "Accept",      "Принять",
            "Join",        "Войти",
            "Password",    "Пароль",
            "Settings",    "Настройки",
            "Reload",      "Обновить",
            "Back",        "Назад",
            "Account",     "Аккаунт",
            "Skins",       "Скины",
            "Wardrobe",    "Гардероб",
            "Send",        "Отправить",
            "Cancel",      "Отмена",
            "Save",        "Сохранить",
            "Open",        "Открыть",
            "Delete",      "Удалить",
            "Online",      "В сети",
            "Offline",     "Не в сети"
        );

        // ── Turkish (tr) ──────────────────────────────────────────────────────
        addGlossary("tr",
            "Open Worlds", "Açık Dünyalar",
            "Worlds",      "Dünyalar",
            "World",       "Dünya",
            "Invites",     "Davetler",
            "Invite",      "Davet Et",
            "Friends",     "Arkadaşlar",
            "Friend",      "Arkadaş",
            "Accept All",  "Tümünü Kabul Et",
            "Accept",      "Kabul Et",
            "Join",        "Katıl",
            "Password",    "Şifre",
            "Settings",    "Ayarlar",
            "Reload",      "Yenile",
            "Back",        "Geri",
            "Account",     "Hesap",
            "Skins",       "Kostümler",
            "Wardrobe",    "Gardırop",
            "Send",        "Gönder",
            "Cancel",      "İptal",
            "Save",        "Kaydet",
            "Open",        "Aç",
            "Delete",      "Sil",
            "Online",      "Çevrimiçi",
            "Offline",     "Çevrimdışı"
        );

        // ── Chinese (zh) ──────────────────────────────────────────────────────
        addGlossary("zh",
            "Open Worlds", "开放世界",
            "Worlds",      "世界",
            "World",       "世界",
            "Invites",     "邀请",
            "Invite",      "邀请",
            "Friends",     "好友",
            "Friend",      "好友",
            "Accept All",  "全部接受",
            "Accept",      "接受",
            "Join",        "加入",
            "Password",    "密码",
            "Settings",    "设置",
            "Reload",      "刷新",
            "Back",        "返回",
            "Account",     "账户",
            "Skins",       "皮肤",
            "Wardrobe",    "衣柜",
            "Send",        "发送",
            "Cancel",      "取消",
            "Save",        "保存",
            "Open",        "打开",
            "Delete",      "删除",
            "Online",      "在线",
            "Offline",     "离线"
        );

        // ── Japanese (ja) ─────────────────────────────────────────────────────
        addGlossary("ja",
            "Open Worlds", "公開ワールド",
            "Worlds",      "ワールド",
            "World",       "ワールド",
            "Invites",     "招待",
            "Invite",      "招待",
            "Friends",     "フレンド",
            "Friend",      "フレンド",
            "Accept All",  "すべて承認",
            "Accept",      "承認",
            "Join",        "参加",
            "Password",    "パスワード",
            "Settings",    "設定",
            "Reload",      "更新",
            "Back",        "戻る",
            "Account",     "アカウント",
            "Skins",       "スキン",
            "Wardrobe",    "ワードローブ",
            "Send",        "送信",
            "Cancel",      "キャンセル",
            "Save",        "保存",
            "Open",        "開く",
            "Delete",      "削除",
            "Online",      "オンライン",
            "Offline",     "オフライン"
        );

        // ── Korean (ko) ───────────────────────────────────────────────────────
        addGlossary("ko",
            "Open Worlds", "공개 월드",
            "Worlds",      "월드",
            "World",       "월드",
            "Invites",     "초대",
            "Invite",      "초대",
            "Friends",     "친구",
            "Friend",      "친구",
            "Accept All",  "모두 수락",
            "Accept",      "수락",
            "Join",        "참가",
            "Password",    "비밀번호",
            "Settings",    "설정",
            "Reload",      "새로고침",
            "Back",        "뒤로",
            "Account",     "계정",
            "Skins",       "스킨",
            "Wardrobe",    "옷장",
            "Send",        "보내기",
            "Cancel",      "취소",
            "Save",        "저장",
            "Open",        "열기",
            "Delete",      "삭제",
            "Online",      "온라인",
            "Offline",     "오프라인"
        );

        // ── Italian (it) ──────────────────────────────────────────────────────
        addGlossary("it",
            "Open Worlds", "Mondi Aperti",
            "Worlds",      "Mondi",
            "World",       "Mondo",
            "Invites",     "Inviti",
            "Invite",      "Invita",
            "Friends",     "Amici",
            "Friend",      "Amico",
            "Accept All",  "Accetta tutto",
            "Accept",      "Accetta",
            "Join",        "Entra",
            "Password",    "Password",
            "Settings",    "Opzioni",
            "Reload",      "Ricarica",
            "Back",        "Indietro",
            "Account",     "Account",
            "Skins",       "Skin",
            "Wardrobe",    "Guardaroba",
            "Send",        "Invia",
            "Cancel",      "Annulla",
            "Save",        "Salva",
            "Open",        "Apri",
            "Delete",      "Elimina",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Polish (pl) ───────────────────────────────────────────────────────
        addGlossary("pl",
            "Open Worlds", "Otwarte Światy",
            "Worlds",      "Światy",
            "World",       "Świat",
            "Invites",     "Zaproszenia",
            "Invite",      "Zaproś",
            "Friends",     "Znajomi",
            "Friend",      "Znajomy",
            "Accept All",  "Akceptuj wszystko",
            "Accept",      "Akceptuj",
            "Join",        "Dołącz",
            "Password",    "Hasło",
            "Settings",    "Ustawienia",
            "Reload",      "Odśwież",
            "Back",        "Wstecz",
            "Account",     "Konto",
            "Skins",       "Skórki",
            "Wardrobe",    "Garderoba",
            "Send",        "Wyślij",
            "Cancel",      "Anuluj",
            "Save",        "Zapisz",
            "Open",        "Otwórz",
            "Delete",      "Usuń",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Dutch (nl) ────────────────────────────────────────────────────────
        addGlossary("nl",
            "Open Worlds", "Open Werelden",
            "Worlds",      "Werelden",
            "World",       "Wereld",
            "Invites",     "Uitnodigingen",
            "Invite",      "Uitnodigen",
            "Friends",     "Vrienden",
            "Friend",      "Vriend",
            "Accept All",  "Alles accepteren",
            "Accept",      "Accepteren",
            "Join",        "Deelnemen",
            "Password",    "Wachtwoord",
            "Settings",    "Instellingen",
            "Reload",      "Herladen",
            "Back",        "Terug",
            "Account",     "Account",
            "Skins",       "Skins",
            "Wardrobe",    "Garderobe",
            "Send",        "Sturen",
            "Cancel",      "Annuleren",
            "Save",        "Opslaan",
            "Open",        "Openen",
            "Delete",      "Verwijderen",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Hindi (hi) ────────────────────────────────────────────────────────
        addGlossary("hi",
            "Open Worlds", "खुली दुनिया",
            "Worlds",      "दुनिया",
            "World",       "दुनिया",
            "Invites",     "निमंत्रण",
            "Invite",      "आमंत्रित करें",
            "Friends",     "मित्र",
            "Friend",      "मित्र",
            "Accept All",  "सभी स्वीकारें",
            "Accept",      "स्वीकार करें",
            "Join",        "जुड़ें",
            "Password",    "पासवर्ड",
            "Settings",    "सेटिंग्स",
            "Reload",      "रीलोड",
            "Back",        "वापस",
            "Account",     "खाता",
            "Skins",       "स्किन्स",
            "Wardrobe",    "वार्डरोब",
            "Send",        "भेजें",
            "Cancel",      "रद्द करें",
            "Save",        "सहेजें",
            "Open",        "खोलें",
            "Delete",      "हटाएं",
            "Online",      "ऑनलाइन",
            "Offline",     "ऑफलाइन"
        );

        // ── Indonesian/Malay (id) ─────────────────────────────────────────────
        addGlossary("id",
            "Open Worlds", "Dunia Terbuka",
            "Worlds",      "Dunia",
            "World",       "Dunia",
            "Invites",     "Undangan",
            "Invite",      "Undang",
            "Friends",     "Teman",
            "Friend",      "Teman",
            "Accept All",  "Terima Semua",
            "Accept",      "Terima",
            "Join",        "Gabung",
            "Password",    "Kata Sandi",
            "Settings",    "Pengaturan",
            "Reload",      "Muat Ulang",
            "Back",        "Kembali",
            "Account",     "Akun",
            "Skins",       "Skin",
            "Wardrobe",    "Lemari",
            "Send",        "Kirim",
            "Cancel",      "Batal",
            "Save",        "Simpan",
            "Open",        "Buka",
            "Delete",      "Hapus",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Swedish/Nordic (sv) ───────────────────────────────────────────────
        addGlossary("sv",
            "Open Worlds", "Öppna Världar",
            "Worlds",      "Världar",
            "World",       "Värld",
            "Invites",     "Inbjudningar",
            "Invite",      "Bjud in",
            "Friends",     "Vänner",
            "Friend",      "Vän",
            "Accept All",  "Acceptera alla",
            "Accept",      "Acceptera",
            "Join",        "Gå med",
            "Password",    "Lösenord",
            "Settings",    "Inställningar",
            "Reload",      "Ladda om",
            "Back",        "Tillbaka",
            "Account",     "Konto",
            "Skins",       "Skins",
            "Wardrobe",    "Garderob",
            "Send",        "Skicka",
            "Cancel",      "Avbryt",
            "Save",        "Spara",
            "Open",        "Öppna",
            "Delete",      "Ta bort",
            "Online",      "Online",
            "Offline",     "Offline"
        );

        // ── Vietnamese (vi) ────────────────────────────────────────────────────
        addGlossary("vi",
            "Open Worlds", "Thế giới mở",
            "Worlds",      "Thế giới",
            "World",       "Thế giới",
            "Invites",     "Lời mời",
            "Invite",      "Mời",
            "Friends",     "Bạn bè",
            "Friend",      "Bạn",
            "Accept All",  "Chấp nhận tất cả",
            "Accept",      "Chấp nhận",
            "Join",        "Tham gia",
            "Password",    "Mật khẩu",
            "Settings",    "Cài đặt",
            "Reload",      "Tải lại",
            "Back",        "Quay lại",
            "Account",     "Tài khoản",
            "Skins",       "Trang phục",
            "Wardrobe",    "Tủ đồ",
            "Send",        "Gửi",
            "Cancel",      "Hủy",
            "Save",        "Lưu",
            "Open",        "Mở",
            "Delete",      "Xóa",
            "Online",      "Trực tuyến",
            "Offline",     "Ngoại tuyến"
        );
    }

    /**
     * Registers per-word glossary replacements for a language family.
     * Arguments: (familyCode, englishWord, localTranslation, …)
     * Even indices → English anchor; odd → translation. Applied case-sensitively.
     */
    private static void addGlossary(String familyCode, String... pairs) {
        // LinkedHashMap keeps the pairs in argument order, and tForLocale applies them in that
        // order. Longer keys are listed before the shorter keys they contain. For example,
        // "Worlds" comes before "World", so in de "Worlds" becomes "Welten" rather than "Welt"
        // followed by a stray "s".
        Map<String, String> map = new LinkedHashMap<>();
        // The index steps by two. With an odd number of strings, the last, unpaired one is ignored
        // because i + 1 < length fails for it. A repeated English key keeps the position of its
        // first appearance but takes the later translation.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        // This replaces any earlier map for the same family. GLOSSARY_TABLE must already exist
        // when the static block runs. Static initializers execute in textual order, so a
        // declaration placed after the block would still be null at this point.
        GLOSSARY_TABLE.put(familyCode, map);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  PUBLIC API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Resolves the active UI language code/locale.
     * If user has an explicit UI language set, returns it.
     * If user has "AUTO", reads Minecraft's selected game language.
     * Defaults to English/Arabic depending on preference.
     */
    public static String getActiveLanguageCode() {
        // Preferences are read on each call and nothing is cached here. A changed setting
        // therefore affects the next translated string.
        NexusProfileManager prefs = NexusProfileManager.getInstance();
        String uiLang = prefs.getUiLanguageCode();

        // A stored code that is neither blank nor AUTO (compared case-insensitively) wins
        // outright. It is only normalized, e.g. " FR_FR " becomes "fr_fr". It is not checked
        // against SUPPORTED_LANGUAGES, so any string is passed on and unknown ones later resolve
        // to the "en" family.
        if (uiLang != null && !uiLang.isBlank() && !"AUTO".equalsIgnoreCase(uiLang)) {
            return uiLang.trim().toLowerCase(Locale.ROOT);
        }

        // Read Minecraft's selected language safely
        try {
            // The surrounding catch takes Throwable, which includes errors as well as exceptions.
            // Any failure while reading the game language therefore drops to the default below
            // instead of reaching the caller.
            String mcLang = ClientLangBridge.getMinecraftSelectedLanguage();
            // A null or blank answer from the bridge also skips to the default below.
            if (mcLang != null && !mcLang.isBlank()) {
                String resolved = mcLang.trim().toLowerCase(Locale.ROOT);
                // If Minecraft's default language is being used but user prefers Raw Arabic for AUTO, honor it
                if ("en_us".equals(resolved)) {
                    // Only "en_us" is redirected. With the profile's isRawArabicUi() set, AUTO
                    // plus an English game gives "ar_sa", while a game set to e.g. "de_de" is
                    // returned as "de_de" regardless of that preference.
                    return prefs.isRawArabicUi() ? "ar_sa" : resolved;
                }
                return resolved;
            }
        } catch (Throwable ignored) {
            // Fall back to the preference-based default below
        }

        // This is reached when the bridge returned nothing usable or threw. The same preference
        // then chooses between "ar_sa" and "en_us".
        return prefs.isRawArabicUi() ? "ar_sa" : "en_us";
    }

    /**
     * Resolves a full language tag (e.g "fr_fr") into family code ("fr").
     */
    public static String resolveLanguageFamily(String code) {
        // Null or blank input maps to English, which tForLocale treats as pass-through.
        if (code == null || code.isBlank()) return "en";
        String normalized = code.trim().toLowerCase(Locale.ROOT);

        // Extract family code before underscore if present
        int underscoreIdx = normalized.indexOf('_');
        // The code is split only at an underscore after the first character. "pt_br" gives "pt"
        // and "fr" stays "fr". A leading "_x", or a hyphenated tag like "fr-fr", is kept whole and
        // so ends at the default "en".
        String family = underscoreIdx > 0 ? normalized.substring(0, underscoreIdx) : normalized;

        // Related and regional languages map onto the nearest supported family
        return switch (family) {
            // Some languages receive another family's text. "fa" and "ur" get the caller's arText,
            // "uk" and "bg" get Russian, and further down "fi" gets Swedish and "th" gets
            // Vietnamese.
            case "ar", "fa", "ur" -> "ar";
            case "fr", "br", "oc" -> "fr";
            case "es", "ast", "ca", "gl", "eu" -> "es";
            case "de", "nds", "bar", "swg", "ksh", "sxu" -> "de";
            case "pt" -> "pt";
            case "ru", "uk", "be", "bg", "kk", "mn", "sr", "mk" -> "ru";
            case "tr", "az" -> "tr";
            case "zh", "lzh" -> "zh";
            case "ja" -> "ja";
            case "ko" -> "ko";
            case "it", "vec", "scn", "lmo", "fur" -> "it";
            case "pl", "cs", "sk", "szl" -> "pl";
            case "nl", "li", "fy", "af" -> "nl";
            case "hi", "ta", "kn", "bn", "mr" -> "hi";
            case "id", "ms", "jv", "tl" -> "id";
            case "sv", "no", "nb", "nn", "da", "is", "fi" -> "sv";
            case "vi", "th" -> "vi";
            // Any unlisted family returns "en", including "en" itself. That makes tForLocale
            // return enText untouched.
            default -> "en";
        };
    }

    /**
     * Gets the resolved active language family code (e.g. "fr", "de", "ar", "en").
     */
    public static String getActiveLanguageFamily() {
        // The family is recomputed from the preferences and the game on every call.
        return resolveLanguageFamily(getActiveLanguageCode());
    }

    /**
     * Returns true if the active language family is Arabic.
     */
    public static boolean isArabicActive() {
        // This is true for any code in the ar, fa or ur families. It is also true for AUTO with
        // the raw-Arabic preference and an English game, since that resolves to "ar_sa".
        return "ar".equals(getActiveLanguageFamily());
    }

    /**
     * Translates a string fragment based on active language.
     * @param arText Arabic version of the text.
     * @param enText Main English (or default) text, translated for other languages.
     */
    public static String t(String arText, String enText) {
        // The target is whatever getActiveLanguageCode returns at the moment of the call. The same
        // arguments can therefore give different text after the profile or game language changes.
        return tForLocale(getActiveLanguageCode(), arText, enText);
    }

    /**
     * Returns Minecraft's own translation for the given key if the loaded language has it,
     * otherwise falls back to {@link #t(String, String)}.
     *
     * @param minecraftKey The translation key
     * @param arText Fallback Arabic text
     * @param enText Fallback English text
     */
    public static String trKey(String minecraftKey, String arText, String enText) {
        try {
            // The game's own table is tried first. The Language from m_128107_ is used only when
            // it is non-null and its m_6722_ returns true for the key, in which case m_6834_
            // supplies the returned text.
            Language lang = Language.m_128107_();
            if (lang != null && lang.m_6722_(minecraftKey)) {
                return lang.m_6834_(minecraftKey);
            }
        } catch (Throwable ignored) {}
        // Any throw in the game lookup, or a key the game table lacks, falls through to the
        // Arabic/English pair. That pair then goes through tForLocale for the active code.
        return t(arText, enText);
    }

    /**
     * Translates/localizes a dynamic string fragment for a specific language code.
     * @param langCode The explicit target language code (e.g. "ar_sa", "fr_fr"). If null/blank, English is assumed.
     * @param arText Arabic text.
     * @param enText Main English (or default) text.
     */
    public static String tForLocale(String langCode, String arText, String enText) {
        // Every branch below is driven by the family, not the full code, so "fr_ca" and "fr_fr"
        // give identical results. In the two short-circuits that follow, a null enText returns
        // arText and a blank enText is returned as it is.
        String family = resolveLanguageFamily(langCode);
        // Arabic context: preserve Arabic translation literally
        if ("ar".equals(family)) return arText;
        // English context: return default fallback
        if ("en".equals(family) || enText == null || enText.isBlank()) return enText != null ? enText : arText;

        // Normalization & Color Code prefix preservation (§ chat codes)
        String prefix = "";
        String cleanText = enText;
        int i = 0;
        // The loop consumes § plus the following character, in pairs, from the start of the text.
        // For example, "§a§lBack" gives i = 4, prefix "§a§l" and cleanText "Back". A lone final
        // "§" is kept in the text because i + 1 < length fails for it.
        while (i + 1 < cleanText.length() && cleanText.charAt(i) == '§') {
            i += 2;
        }
        // i stays 0 when the text has no leading §, and prefix stays empty. Otherwise the codes
        // are held aside so they cannot spoil the lookup, and they are put back in front of
        // whichever tier answers.
        if (i > 0) {
            prefix = cleanText.substring(0, i);
            cleanText = cleanText.substring(i);
        }

        // The key is built exactly as registerPhrase builds keys. Trimming applies only to this
        // key; Tier 2 below works on the untrimmed cleanText. Surrounding spaces therefore survive
        // a glossary result but not a Tier 1 result.
        String key = cleanText.trim().toLowerCase(Locale.ROOT);

        // Tier 1: Precise Phrase Table Lookup
        Map<String, String> translations = PHRASE_TABLE.get(key);
        // containsKey covers a phrase that has no text for the current family. Such a phrase falls
        // through to the glossary instead of returning prefix plus null.
        if (translations != null && translations.containsKey(family)) {
            return prefix + translations.get(family);
        }

        // Tier 2: Rich Glossary Segment Replacement
        Map<String, String> glossary = GLOSSARY_TABLE.get(family);
        // Families without a glossary skip Tier 2 and go to the final fallback.
        if (glossary != null) {
            String result = cleanText;
            for (Map.Entry<String, String> entry : glossary.entrySet()) {
                // Each replacement runs over the output of the previous ones and matches plain
                // substrings with no word boundaries, so a key inside a longer word is replaced
                // too. Worked case for es: "Open Worlds Online" becomes "Mundos Abiertos Online"
                // through the "Open Worlds" entry. The later "Open" entry finds nothing left to
                // match, and "Online" then gives "Mundos Abiertos En línea".
                result = result.replace(entry.getKey(), entry.getValue());
            }
            // The prefix is restored even when no key matched, so in that case the result equals
            // enText.
            return prefix + result;
        }

        // Tier 3: Safe Fallback
        return enText != null ? enText : arText;
    }

    /**
     * Returns a clean display label for the current active language config.
     */
    public static String getCurrentLanguageDisplayLabel() {
        NexusProfileManager prefs = NexusProfileManager.getInstance();
        // The stored setting, not the resolved code, picks the label. AUTO therefore shows the
        // AUTO entry rather than the entry for the game's language.
        String code = prefs.getUiLanguageCode();
        String actualCode = getActiveLanguageCode();

        for (SupportedLang entry : SUPPORTED_LANGUAGES) {
            // equalsIgnoreCase returns false for a null code, so an unset preference never matches
            // and reaches the final return.
            if (entry.code().equalsIgnoreCase(code)) {
                if ("AUTO".equalsIgnoreCase(code)) {
                    // Example: AUTO with the game on "de_de" gives the AUTO label followed by "
                    // [de_de]", which shows the code actually in effect.
                    return entry.nativeLabel() + " [" + actualCode + "]";
                }
                return entry.nativeLabel();
            }
        }
        
        // This covers null, blank and unlisted stored codes. A stored "cs_cz" gives "🌐 cs_cz". A
        // null setting shows whatever code the game or the default supplies.
        return "🌐 " + actualCode;
    }

    /**
     * Client-side bridge to extract the selected language
     * out of the loaded game instance.
     */
    private static final class ClientLangBridge {
        static String getMinecraftSelectedLanguage() {
            Minecraft mc = Minecraft.m_91087_();
            // With no client object there is nothing to read. getActiveLanguageCode treats this
            // null like a blank answer.
            if (mc == null) return null;

            // 1. Check the language manager's selected language
            if (mc.m_91102_() != null && mc.m_91102_().m_264236_() != null) {
                // Preferred source: the string from m_91102_().m_264236_(), used only when both
                // the object and the string are non-null.
                return mc.m_91102_().m_264236_();
            }

            // 2. Fall back to the language stored in the game options
            if (mc.f_91066_ != null && mc.f_91066_.f_92075_ != null) {
                // Second source, read only when the first is missing: the f_92075_ field of
                // f_91066_, again only when neither is null.
                return mc.f_91066_.f_92075_;
            }

            // Neither source had a value, so the caller falls back to its profile-based default.
            return null;
        }
    }
}
