/*
 * Tests the REST authentication filter. An API call with no authentication in the security context
 * gets 401 with a message localized for the request's locale, and it is not forwarded. The login
 * endpoint and authenticated calls are forwarded. The security context is cleared after each test.
 */
package com.elverel.tabadmin.webapp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.core.localization.service.LocalizedStrings;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class RestAuthenticationFilterTest {

    private final RestAuthenticationFilter m_filter;

    RestAuthenticationFilterTest() {
        // The message exists only for the German locale, so the expected text appears only if the
        // filter looks it up in the request's locale.
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("errors.login.required", Locale.GERMANY, "Anmeldung erforderlich");
        m_filter = new RestAuthenticationFilter(new LocalizedStrings(messages));
    }

    @AfterEach
    void clearContext() {
        // SecurityContextHolder is static state that outlives a test, so the authentication set in
        // one test must be cleared before the next.
        SecurityContextHolder.clearContext();
    }

    private MockHttpServletResponse run(String path, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // The request's preferred locale is the one the filter's error message is expected to use.
        request.addPreferredLocale(Locale.GERMANY);
        MockHttpServletResponse response = new MockHttpServletResponse();
        m_filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void unauthenticatedApiCallGets401WithLocalizedMessage() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = run("/api/0.5/nodes", chain);
        assertEquals(401, response.getStatus());
        // The error message is the German text, looked up through the key registered in the
        // constructor.
        assertEquals("Anmeldung erforderlich", response.getErrorMessage());
        assertNull(chain.getRequest());
    }

    @Test
    void publicAndAuthenticatedCallsPass() throws Exception {
        MockFilterChain publicChain = new MockFilterChain();
        // The login path is forwarded even though no authentication has been set yet.
        run("/api/0.5/login", publicChain);
        assertNotNull(publicChain.getRequest());

        // With an authenticated token in the context, the same API path that was refused above is
        // forwarded.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
        MockFilterChain chain = new MockFilterChain();
        run("/api/0.5/nodes", chain);
        assertNotNull(chain.getRequest());
    }
}
