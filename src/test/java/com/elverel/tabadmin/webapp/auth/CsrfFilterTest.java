package com.elverel.tabadmin.webapp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

class CsrfFilterTest {

    private MockFilterChain run(String path, String header) throws Exception {
        CookieAuthenticationService cookies = mock(CookieAuthenticationService.class);
        when(cookies.extractPayload(any())).thenReturn(new AuthCookiePayload("admin", true, Optional.of("token"), null));
        CsrfFilter filter = new CsrfFilter(true, new AntPathRequestMatcher("/api/*/login"), cookies);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        request.setServletPath(path);
        if (header != null) {
            request.addHeader(CsrfFilter.CSRF_HEADER_NAME, header);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        if (chain.getRequest() == null) {
            assertEquals(403, response.getStatus());
        }
        return chain;
    }

    @Test
    void passesOnlyRequestsWhoseHeaderMatchesTheCookieToken() throws Exception {
        assertNotNull(run("/api/0.5/nodes", "token").getRequest());
        assertNull(run("/api/0.5/nodes", null).getRequest());
        assertNull(run("/api/0.5/nodes", "other").getRequest());
    }

    @Test
    void excludedPathsAreNotChecked() throws Exception {
        assertNotNull(run("/api/0.5/login", null).getRequest());
    }
}
