/*
 * Drives LoginController through standalone MockMvc with the real cookie and CSRF services built
 * from an empty configuration. GlobalExceptionHandler is installed as controller advice, so
 * refused logins come back as JSON errors. The authentication lambda decides by password first and
 * grants the admin role only to the name "admin". The tests check which cookies each client type
 * gets, that logout of all sessions makes earlier cookies undecodable, and which status and error
 * code each refusal maps to.
 */
package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.GlobalExceptionHandler;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.WebSecurityConfig;
import com.elverel.tabadmin.webapp.auth.AuthCookiePayload;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationService;
import com.elverel.tabadmin.webapp.auth.CsrfCookieService;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationServiceTimeoutException;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Login and logout with the real cookie services; the operating system's sign-in is replaced by a
 * manager that knows one administrator, one user without rights and one password that times out.
 */
class LoginControllerTest {

    private final CookieAuthenticationService m_cookies;
    private final MockMvc m_mvc;

    LoginControllerTest() throws Exception {
        IConfiguration config = IConfiguration.getIConfigurationFromProperties(new Properties());
        // The same cookie service is given to the controller and kept here, so the test can decode
        // the cookies the controller issues.
        m_cookies = new CookieAuthenticationService(config);
        LoginController controller = new LoginController(authentication -> {
            // The "slow" password is checked first, so it times out whatever the name.
            if ("slow".equals(authentication.getCredentials())) {
                throw new AuthenticationServiceTimeoutException("PAM did not answer");
            }
            // Any password other than "secret" is refused as bad credentials.
            if (!"secret".equals(authentication.getCredentials())) {
                throw new BadCredentialsException("wrong password");
            }
            // Other names authenticate but get no authority, which the controller answers with
            // 403.
            boolean admin = "admin".equals(authentication.getName());
            return new UsernamePasswordAuthenticationToken(authentication.getName(), null,
                    admin ? List.of(new SimpleGrantedAuthority("ROLE_ADMIN")) : List.of());
        }, m_cookies, new CsrfCookieService(config), new WebSecurityConfig());
        // An empty message source leaves error summaries as their keys, which the validation check
        // matches.
        LocalizedStrings strings = new LocalizedStrings(new StaticMessageSource());
        m_mvc = MockMvcBuilders.standaloneSetup(controller).setControllerAdvice(new GlobalExceptionHandler(strings)).build();
    }

    private ResultActions login(String query, String name, String password) throws Exception {
        // A null name leaves the name field out entirely; values are concatenated without
        // escaping, so they must not contain quotes.
        String body = name == null ? "{\"authentication\":{\"password\":\"" + password + "\"}}"
                : "{\"authentication\":{\"name\":\"" + name + "\",\"password\":\"" + password + "\"}}";
        return m_mvc.perform(post("/api/0.5/login" + query).contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void webUiLoginGetsAnAuthCookieBoundToItsCsrfTokenUntilLogoutAll() throws Exception {
        // The WebUI client gets 204 with no body, and both the auth cookie and a CSRF cookie.
        MockHttpServletResponse webUi = login("?client=WebUI", "admin", "secret")
                .andExpect(status().isNoContent()).andReturn().getResponse();
        assertEquals("no-store", webUi.getHeader("Cache-Control"));
        Cookie auth = webUi.getCookie("AUTH_COOKIE");
        // The payload decoded from the auth cookie carries the user and the value of the CSRF
        // cookie issued with it.
        AuthCookiePayload payload = m_cookies.extractPayload(new Cookie[] { auth });
        assertEquals("admin", payload.getAuthToken().getName());
        assertEquals(Optional.of(webUi.getCookie("TSM_XSRF_COOKIE").getValue()), payload.getOptCsrfToken());

        // Without the client parameter no CSRF cookie is set, and the auth payload has no CSRF
        // token.
        MockHttpServletResponse cli = login("", "admin", "secret").andReturn().getResponse();
        assertNull(cli.getCookie("TSM_XSRF_COOKIE"));
        assertEquals(Optional.empty(), m_cookies.extractPayload(cli.getCookies()).getOptCsrfToken());

        // Logout of all sessions answers 204; afterwards the earlier auth cookie fails to decode,
        // with an exception of any type.
        m_mvc.perform(post("/api/0.5/logout/all")).andExpect(status().isNoContent());
        assertThrows(Exception.class, () -> m_cookies.extractPayload(new Cookie[] { auth }));
    }

    @Test
    void refusedLoginsMapToTheirErrorCodes() throws Exception {
        // A wrong password gives 401 UNAUTHORIZED.
        login("", "admin", "wrong").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.UNAUTHORIZED.getValue()));
        // Correct credentials without the admin role give 403 FORBIDDEN.
        login("", "guest", "secret").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.FORBIDDEN.getValue()));
        // The timeout exception gives 408 REQUEST_TIMEOUT.
        login("", "admin", "slow").andExpect(status().isRequestTimeout())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.REQUEST_TIMEOUT.getValue()));
        // A missing name fails validation with 400, and its summary is the untranslated key.
        login("", null, "secret").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.summary").value("errors.validation.summary"));
    }
}
