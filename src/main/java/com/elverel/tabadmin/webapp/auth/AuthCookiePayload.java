/*
 * Holds the decoded contents of one auth cookie, so filters can set the security context from its
 * token and compare its CSRF token.
 */
package com.elverel.tabadmin.webapp.auth;

import java.util.Optional;

import javax.servlet.http.Cookie;

/**
 * Contains an auth cookie payload in object form.
 */
public class AuthCookiePayload {
    private CookieAuthenticationToken m_authToken;
    private Optional<String> m_optCsrfToken;
    private Cookie m_cookie;

    public AuthCookiePayload(String username, boolean isAdmin, Optional<String> optCsrfToken, Cookie c) {
        m_authToken = new CookieAuthenticationToken(username, isAdmin);
        m_optCsrfToken = optCsrfToken;
        m_cookie = c;
    }

    public CookieAuthenticationToken getAuthToken() {
        return m_authToken;
    }

    public Optional<String> getOptCsrfToken() {
        return m_optCsrfToken;
    }

    /**
     * The raw cookie is kept so its expiry can be re-read and a refreshed copy issued.
     */
    public Cookie getCookie() {
        return m_cookie;
    }
}
