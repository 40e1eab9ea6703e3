package com.elverel.core.localization;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * The language a message is to be shown in, taken from a client's locale.
 */
public class LanguageCode {

    private final Locale m_locale;

    /**
     * @param locale the locale the client asked for
     */
    public LanguageCode(Locale locale) {
        m_locale = Preconditions.checkNotNull(locale, "locale is null");
    }

    /**
     * @return the language tag of the locale, e.g. "de-DE"
     */
    public String getCode() {
        // The tag uses hyphens where Locale.toString uses underscores: Locale.GERMANY gives
        // "de-DE", not "de_DE".
        return m_locale.toLanguageTag();
    }

    /**
     * @return the locale this language code stands for
     */
    public Locale getLocale() {
        return m_locale;
    }

    @Override
    public String toString() {
        // String concatenation therefore shows the tag, e.g. "de-DE".
        return getCode();
    }
}
