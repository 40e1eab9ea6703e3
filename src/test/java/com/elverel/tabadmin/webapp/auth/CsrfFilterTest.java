/*
 * Tests the CSRF filter. One set of tests uses a directly built filter whose exclusion pattern is
 * the login endpoint, and another uses the filter taken from the security chain of the web
 * security configuration. The mocked cookie service always returns a payload with the token
 * "token". Each request is a POST, and a request counts as passed when the filter hands it on to
 * the mock chain.
 */
package com.elverel.tabadmin.webapp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.tabadmin.webapp.WebSecurityConfig;

import java.util.Optional;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

class CsrfFilterTest {

    /**
     * Shared by both helpers and registered as a bean in the context test, so every filter
     * compares against the same stubbed token.
     */
    private final CookieAuthenticationService m_cookies = mock(CookieAuthenticationService.class);

    private MockFilterChain run(String path, String header) throws Exception {
        return run(new CsrfFilter(true, new AntPathRequestMatcher("/api/*/login"), m_cookies), path, header);
    }

    private MockFilterChain run(Filter filter, String path, String header) throws Exception {
        // Stubbed on every run so that any request's cookie yields user admin with token "token".
        when(m_cookies.extractPayload(any())).thenReturn(new AuthCookiePayload("admin", true, Optional.of("token"), null));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        // The servlet path is set to the whole path because the request matchers match against it,
        // not only against the request URI.
        request.setServletPath(path);
        if (header != null) {
            request.addHeader(CsrfFilter.CSRF_HEADER_NAME, header);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // A request the filter does not forward must have been refused with 403, so every blocked
        // case also checks the status code.
        if (chain.getRequest() == null) {
            assertEquals(403, response.getStatus());
        }
        return chain;
    }

    @Test
    void passesOnlyRequestsWhoseHeaderMatchesTheCookieToken() throws Exception {
        // Only a header equal to the cookie token passes. A missing header or a different value is
        // blocked.
        assertNotNull(run("/api/0.5/nodes", "token").getRequest());
        assertNull(run("/api/0.5/nodes", null).getRequest());
        assertNull(run("/api/0.5/nodes", "other").getRequest());
    }

    @Test
    void excludedPathsAreNotChecked() throws Exception {
        // The single-segment wildcard in the exclusion pattern matches "0.5", so the login POST
        // passes with no header.
        assertNotNull(run("/api/0.5/login", null).getRequest());
    }

    @Test
    void theControllersChainChecksTheApiButNotThePages() throws Exception {
        // The collaborators of the security configuration are registered as mocks before it is
        // registered and refreshed, so its filter chain can be built without the rest of the
        // application.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(CookieAuthenticationService.class, () -> m_cookies);
            context.registerBean(CsrfCookieService.class, () -> mock(CsrfCookieService.class));
            context.registerBean(ILocalizedStrings.class, () -> mock(ILocalizedStrings.class));
            context.register(WebSecurityConfig.class);
            context.refresh();
            // Takes the CSRF filter from the built chain. The get fails the test if the chain has
            // none.
            Filter filter = context.getBean(SecurityFilterChain.class).getFilters().stream()
                    .filter(CsrfFilter.class::isInstance).findAny().get();

            // Page and static resource paths pass without a header, while an API path on the same
            // filter is blocked.
            assertNotNull(run(filter, "/", null).getRequest());
            assertNotNull(run(filter, "/js/server-manager.js", null).getRequest());
            assertNull(run(filter, "/api/0.5/serverInfo", null).getRequest());
        }
    }
}
