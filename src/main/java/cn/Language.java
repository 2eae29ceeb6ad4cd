package cn;

/**
 * The languages Translator knows.
 */
public class Language {
    /**
     * getAvailableLanguages hands out a copy, so callers cannot reorder this table; the Language
     * objects themselves are shared.
     */
    private static final Language[] LANGUAGES = {
        new Language("da", "Danish"),
        new Language("de", "German"),
        new Language("en", "English"),
        new Language("fr", "French"),
        new Language("tr", "Turkish")
    };

    public final String isoString;
    public final String title;

    private Language(String isoString, String title) {
        this.isoString = isoString;
        this.title = title;
    }

    /**
     * The language of the ISO code; the fallback language for null or an unknown code.
     */
    public static Language getLanguage(String iso) {
        Language language = find(iso);
        return language != null ? language : getFallbackLanguage();
    }

    private static Language find(String iso) {
        for (Language language : LANGUAGES) {
            // Case-insensitive; equalsIgnoreCase(null) is false, so null finds nothing.
            if (language.isoString.equalsIgnoreCase(iso)) {
                return language;
            }
        }
        return null;
    }

    public static Language[] getAvailableLanguages() {
        return LANGUAGES.clone();
    }

    public static boolean isLanguageAvailable(String iso) {
        // Answered by Translator, not by the LANGUAGES table.
        return Translator.isLanguageAvailable(iso);
    }

    /**
     * The language apm.ini names in l10n.fallback_language, English when it names none of these.
     */
    public static Language getFallbackLanguage() {
        Language language = find(Config.getFallbackLanguageISO());
        // "en" is in the table, so this never returns null.
        return language != null ? language : find("en");
    }

    /**
     * The ISO code.
     */
    @Override
    public String toString() {
        return isoString;
    }
}
