/*
 * Checks how RootController picks a supported locale from a list of preferred ones, and where the
 * login and root paths forward a request.
 */
package com.elverel.tabadmin.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RootControllerTest {

    private final RootController m_controller = new RootController();

    @Test
    void selectsExactThenLanguageThenDefaultLocale() {
        // The unsupported "xx" is skipped and the next entry, FRANCE, matches exactly.
        assertEquals(Locale.FRANCE, m_controller.selectLocale(Arrays.asList(new Locale("xx"), Locale.FRANCE)));
        // en_AU has no exact match, so the language "en" alone decides, giving US English.
        assertEquals(Locale.US, m_controller.selectLocale(Arrays.asList(new Locale("en", "AU"))));
        // Nothing matches by country or by language, so the default, US English, is returned.
        assertEquals(Locale.US, m_controller.selectLocale(Arrays.asList(new Locale("xx", "YY"))));
    }

    @Test
    void chineseFallsBackByScriptAndRegion() {
        // Chinese is chosen by script: plain "zh" gives simplified, and zh_HK gives traditional.
        assertEquals(Locale.SIMPLIFIED_CHINESE, m_controller.selectLocale(Arrays.asList(Locale.CHINESE)));
        assertEquals(Locale.TRADITIONAL_CHINESE, m_controller.selectLocale(Arrays.asList(new Locale("zh", "HK"))));
    }

    @Test
    void loginForwardsToThePageOfTheLocale() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addPreferredLocale(Locale.GERMANY);
        // A German request gets the de_DE login page, and the root forwards to /login whatever the
        // locale.
        assertEquals("forward:/html/login-de_DE.html", m_controller.loginResource(request));
        assertEquals("forward:/login", m_controller.rootResource(request));
    }
}
