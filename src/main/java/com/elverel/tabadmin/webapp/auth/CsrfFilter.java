package com.elverel.tabadmin.webapp.auth;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that protects against CSRF attacks.
 *
 * Whenever the auth cookie carries a CSRF token and the request path was not excluded, then the request needs to have the CSRF header matching that token to continue.
 */
public class CsrfFilter extends GenericFilterBean {
    public static final String CSRF_HEADER_NAME = "TSM_XSRF_TOKEN";

    private static Logger s_logger = LoggerFactory.getLogger(CsrfFilter.class);

    private final CookieAuthenticationService m_cookieAuthenticationService;
    private final boolean m_isCsrfProtectionEnabled;
    private final RequestMatcher m_csrfExcludePaths;

    public CsrfFilter(boolean isCsrfProtectionEnabled, RequestMatcher csrfExcludePaths, CookieAuthenticationService cookieAuthenticationService) {
        m_isCsrfProtectionEnabled = isCsrfProtectionEnabled;
        m_csrfExcludePaths = csrfExcludePaths;
        m_cookieAuthenticationService = cookieAuthenticationService;

        s_logger.debug("CSRF protection is {}", m_isCsrfProtectionEnabled ? "enabled" : "disabled");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        final HttpServletRequest hreq = (HttpServletRequest)request;
        final HttpServletResponse hresp = (HttpServletResponse)response;

        // Do not apply this filter if we did not enable CSRF protection
        if (!m_isCsrfProtectionEnabled) {
            chain.doFilter(request, response);
            return;
        }

        // Do not apply this filter for any of the paths for which a Csrf Exclusion was registered.
        if (m_csrfExcludePaths.matches(hreq)) {
            chain.doFilter(request, response);
            return;
        }

        // The token comes from inside the encrypted auth cookie, not from the readable CSRF
        // cookie, so the header is checked against a value that was signed.
        final Optional<String> maybeCookieCsrfToken = extractCookieCsrfToken(hreq);

        // If no valid auth cookie with a CSRF token was found, then CSRF does not apply and the request is left to
        // the next filters on the chain.
        if (!maybeCookieCsrfToken.isPresent()) {
            chain.doFilter(request, response);
            return;
        }

        // Else, if the CSRF token is actually present, then perform the usual CSRF verification:
        final String headerCsrfToken = hreq.getHeader(CSRF_HEADER_NAME);

        if (null == headerCsrfToken) {
            s_logger.warn("No CSRF header");
            hresp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            hresp.getWriter().write("No CSRF header");
            return;
        }

        final String cookieCsrfToken = maybeCookieCsrfToken.get();
        // getBytes uses the platform charset on both sides. Base64 tokens are ASCII, so the result
        // is the same under any common charset.
        if (!slowEquals(cookieCsrfToken.getBytes(), headerCsrfToken.getBytes())) {
            s_logger.error("Invalid CSRF token, possible CSRF attack attempt");
            hresp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            hresp.getWriter().write("Invalid CSRF token");
            return;
        }

        chain.doFilter(request, response);
    }

    // Compares in time independent of where the arrays first differ
    @VisibleForTesting
    protected boolean slowEquals(byte[] a, byte[] b) {
        // A length mismatch makes diff nonzero, and the loop still runs over the shorter length so
        // timing does not reveal the first differing byte.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Extract the CSRF token from the auth cookie of the HTTP request. Return empty if no valid cookie or token was found.
     */
    @VisibleForTesting
    protected Optional<String> extractCookieCsrfToken(HttpServletRequest hreq) {

        AuthCookiePayload cookiePayload;
        try {
            cookiePayload = m_cookieAuthenticationService.extractPayload(hreq.getCookies());
        }
        catch (Exception e) {
            // A cookie that cannot be parsed is treated as having no token, and the request passes
            // through unchecked.
            return Optional.empty();
        }

        if (null == cookiePayload) {
            return Optional.empty();
        }

        return cookiePayload.getOptCsrfToken();
    }

}
