/*
 * Turns a request's preferred locale into a LanguageCode. One overload takes Spring's WebRequest
 * and one takes a servlet request, and both log and return the result the same way.
 */
package com.elverel.tabadmin.webapp.util;

import com.elverel.core.localization.LanguageCode;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.WebRequest;

public class LocalizationUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalizationUtils.class);

    public static LanguageCode resolveLanguage(WebRequest request)
    {
        Locale requestLocale = request.getLocale();
        LanguageCode languageCode = new LanguageCode(requestLocale);
        LOGGER.debug("Resolved language code " + languageCode.getCode() + " from HTTP request headers");
        return languageCode;
    }

    public static LanguageCode resolveLanguage(HttpServletRequest request)
    {
        // For a servlet request, getLocale returns the first Accept-Language locale. When that
        // header is absent it returns the server default, so a locale is always present.
        Locale requestLocale = request.getLocale();
        LanguageCode languageCode = new LanguageCode(requestLocale);
        LOGGER.debug("Resolved language code " + languageCode.getCode() + " from HTTP request headers");
        return languageCode;
    }
}
