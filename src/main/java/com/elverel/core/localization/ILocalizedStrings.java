package com.elverel.core.localization;

/**
 * Looks up messages by key in the language a client asked for.
 */
public interface ILocalizedStrings {

    /**
     * @param key the message key
     * @param languageCode the language to show the message in
     * @param params values for the message's placeholders
     * @return the localized message; the key itself when no bundle holds it
     */
    String get(String key, LanguageCode languageCode, Object... params);
}
