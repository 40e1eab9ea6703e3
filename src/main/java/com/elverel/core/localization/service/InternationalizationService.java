package com.elverel.core.localization.service;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * Locale rules shared by the localized user interfaces.
 */
public final class InternationalizationService {

    /** Countries and scripts that write Chinese in traditional characters. */
    private static final Set<String> s_traditionalChineseCountries = ImmutableSet.of("TW", "HK", "MO");
    private static final String TRADITIONAL_SCRIPT = "Hant";

    private InternationalizationService() {
    }

    /**
     * Maps a Chinese locale to the country variant the interfaces ship: zh_TW for traditional
     * Chinese (Taiwan, Hong Kong, Macao or the Hant script), zh_CN for everything else.
     *
     * @param locale a locale whose language is Chinese
     * @return zh_TW or zh_CN
     */
    public static Locale getChineseFallbackLocale(Locale locale) {
        // Country wins over script, so "zh-Hans-HK" still gives zh_TW. Locale keeps countries
        // upper-case, and the script is compared ignoring case.
        if (s_traditionalChineseCountries.contains(locale.getCountry())
                || TRADITIONAL_SCRIPT.equalsIgnoreCase(locale.getScript())) {
            return Locale.TRADITIONAL_CHINESE;
        }
        // The language is never checked, so a locale such as fr_FR also gets zh_CN, as do zh_SG
        // and plain zh.
        return Locale.SIMPLIFIED_CHINESE;
    }
}
