package com.elverel.tabadmin.webapp;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.core.localization.service.InternationalizationService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RootController
{
    /**
     * Not final, but nothing in this class reassigns it.
     */
    private static Logger s_logger = LoggerFactory.getLogger(RootController.class);

    /**
     * The fallback when no requested locale matches, and also the first entry in the supported
     * list.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("en", "US");
    private static final List<Locale> SUPPORTED_LOCALES = ImmutableList.of(
       DEFAULT_LOCALE, new Locale("de", "DE"), new Locale("en", "GB"), new Locale("es", "ES"),
       new Locale("fr", "FR"), new Locale("it", "IT"), new Locale("ja", "JP"), new Locale("ko", "KR"),
       new Locale("pt", "BR"), new Locale("zh", "CN"), new Locale("zh", "TW")
    );

    /**
     * Only admins get the app page; everyone else is forwarded to the login page.
     */
    @RequestMapping(value = { "/" }, method = RequestMethod.GET)
    public String rootResource(HttpServletRequest request)
    {

        if(isAuthenticated())
        {
            Locale locale = selectLocale(Collections.list(request.getLocales()));
            s_logger.debug("Serving the server-manager.html page with locale: {}", locale.toString());
            // Locale.toString gives, e.g., "de_DE", so this forwards to
            // /html/server-manager-de_DE.html; one such file must exist for each supported locale.
            return String.format("forward:/html/server-manager-%s.html", locale.toString());
        }
        else
        {
            return "forward:/login";
        }
    }

    @RequestMapping(value = { "/login" }, method = RequestMethod.GET)
    public String loginResource(HttpServletRequest request)
    {
        Locale locale = selectLocale(Collections.list(request.getLocales()));
        s_logger.debug("Serving the login.html page with locale: {}", locale.toString());
        return String.format("forward:/html/login-%s.html", locale.toString());
    }

    @RequestMapping(value = { "/js/polyfill.js" }, method = RequestMethod.GET)
    public String browserSpecificPolyfillResource(HttpServletRequest request)
    {
        /*
        * Use this route to serve a polyfill.js that differs based on browser
        * For now, we use it for IE11.
        * For other browsers, we will always return an empty polyfill.js.
        */

        // detection for IE11
        String userAgent = request.getHeader("user-agent");
        // "Trident" appears in IE user agents; a missing header gets the blank polyfill.
        if (userAgent != null && userAgent.contains("Trident"))
        {
            s_logger.info("Detected IE11 serving a real polyfill");
            return "forward:/js/polyfill-ie11.js";
        }
        else
        {
            return "forward:/js/polyfill-blank.js";
        }
    }

    /**
     * Chooses a locale that the Web UI will use to render localized strings.
     */
    @VisibleForTesting
    protected Locale selectLocale(List<Locale> clientRequestedLocales)
    {
        // Takes the first locale from the list of client-requested locales that
        // the Web UI supports, otherwise defaults to en_US.
        for (Locale clientLocale : clientRequestedLocales)
        {
            // Best effort translation of locale code
            if (clientLocale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage()))
            {
                // Plain "zh" is mapped to a country variant first, so it can match zh_CN or zh_TW
                // exactly.
                clientLocale = InternationalizationService.getChineseFallbackLocale(clientLocale);
            }

            // The exact language and country match comes first, e.g. "fr_FR".
            if (SUPPORTED_LOCALES.contains(clientLocale))
            {
                return clientLocale;
            }

            // If we cannot find a matching locale for country, let's try and
            // find a matching locale for the language at least.
            for (Locale supportedLocale : SUPPORTED_LOCALES)
            {
                // Language-only fallback returns the first supported entry in list order; "en"
                // alone or "en_AU" becomes en_US, not en_GB.
                if (clientLocale.getLanguage().equalsIgnoreCase(supportedLocale.getLanguage()))
                {
                    return supportedLocale;
                }
            }

        }

        // Reached when none of the client's locales share a language with the supported list.
        s_logger.debug("Client didn't specify locale or no matching locale. Selecting default locale.");
        return DEFAULT_LOCALE;
    }

    /**
     * Package-private so tests can override it. Only ROLE_ADMIN, compared case-insensitively,
     * counts; any other authenticated user is treated as logged out.
     */
    boolean isAuthenticated()
    {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (null == authentication)
        {
            return false;
        }
        for (GrantedAuthority ga : authentication.getAuthorities())
        {
            if(ga.getAuthority().equalsIgnoreCase("ROLE_ADMIN")){
                return true;
            }
        }
        return false;
    }
}
