package com.elverel.tabadmin.webapp.auth;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

/**
 * GenericFilterBean that authenticates requests carrying a valid auth cookie and refreshes the auth and CSRF cookies
 * once they are over half way to expiration. Requests are always passed on down the filter chain.
 */
public class CookieAuthenticationFilter extends GenericFilterBean {

    private static Logger s_logger = LoggerFactory.getLogger(CookieAuthenticationFilter.class);

    private final CookieAuthenticationService m_authCookieService;
    private final CsrfCookieService m_csrfCookieService;

    public CookieAuthenticationFilter(CookieAuthenticationService authCookieService, CsrfCookieService csrfCookieService) {
        m_authCookieService = authCookieService;
        m_csrfCookieService = csrfCookieService;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest hreq = (HttpServletRequest)req;
        HttpServletResponse hresp = (HttpServletResponse)resp;

        AuthCookiePayload authCookiePayload = null;
        try {
            // A null Cookie array from the request becomes a null payload here, so an anonymous
            // request simply passes through.
            authCookiePayload = m_authCookieService.extractPayload(hreq.getCookies());
        }
        catch (Exception e) {
            // Only the message is logged and the request still continues without authentication,
            // so a bad or foreign-key cookie never blocks the chain.
            s_logger.warn("Exception loading authentication cookie payload: {}", e.getMessage());
        }

        // If we successfully loaded cookie payload, set the security context and refresh the cookies if we are over half-way to expiration
        if (authCookiePayload != null) {
            // The context is set before the refresh, and an exception thrown by the refresh leaves
            // the authentication in place but stops the chain.
            setSecurityContext(hreq, authCookiePayload.getAuthToken());
            refreshCookiesIfNecessary(hreq, hresp, authCookiePayload);

        }

        // This runs whether or not a cookie was found, because deciding whether to reject a
        // request is left to later filters.
        chain.doFilter(req, resp);


    }

    /**
     * Set user's security context appropriately
     */
    @VisibleForTesting
    public void setSecurityContext(HttpServletRequest hreq, CookieAuthenticationToken cookieAuthToken) {

        // Perform some initial logging of authenticated requests so that our logs are not entirely filled with "..we found a cookie.." messages:
        String query = hreq.getQueryString();
        // The name is read from the token, which takes it from the JWT subject claim.
        String name = cookieAuthToken.getName();
        String pathAndQuery = hreq.getRequestURI();
        String method = hreq.getMethod();

        if (null != query) {
            pathAndQuery += "?" + query;
        }

        // Heavily reduce the chattiness of requests to jobs and other polling endpoints
        if (isChattyRequest(hreq)) {
            s_logger.trace("Request method {} for path {}. Found authentication cookie for user {}", method, pathAndQuery, name);
        }
        else {
            s_logger.debug("Request method {} for path {}. Found authentication cookie for user {}", method, pathAndQuery, name);
        }
        // Replaces any authentication already in the context for this thread.
        SecurityContextHolder.getContext().setAuthentication(cookieAuthToken);
    }

    /**
     * This is true only for GETs to asyncJobs, polling or static asset URIs, and those are logged
     * at trace instead of debug.
     */
    private boolean isChattyRequest(HttpServletRequest hreq) {
        // We don't need to excessively log the GETs to jobs, since they happen often. But everything else we will log at debug level and above:
        if (!"GET".equalsIgnoreCase(hreq.getMethod())) {
            return false;
        }
        // The match is a substring match, so for example "/jsonApi" or "/statusReport" also counts
        // as chatty.
        if (!hreq.getRequestURI().contains("/asyncJobs") && !isWebUIPollingRequest(hreq) && !isWebUISecondaryStaticAsset(hreq)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the given request is a GET for a status, serverInfo, nodes or snapshots endpoint, which the Web UI
     * requests repeatedly.
     */
    private boolean isWebUIPollingRequest(HttpServletRequest hreq) {
        // The URI checks below are substring matches, so any GET path containing these segments
        // anywhere is treated as polling.
        if (!"GET".equalsIgnoreCase(hreq.getMethod())) {
            return false;
        }
        if (hreq.getRequestURI().contains("/status")) {
            return true;
        }
        if (hreq.getRequestURI().contains("/nodes")) {
            return true;
        }
        if (hreq.getRequestURI().contains("/serverInfo")) {
            return true;
        }
        if (hreq.getRequestURI().contains("/snapshots")) {
            return true;
        }
        return false;
    }

    private boolean isWebUISecondaryStaticAsset(HttpServletRequest hreq) {
        if (!"GET".equalsIgnoreCase(hreq.getMethod())) {
            return false;
        }
        // "/js" matches any URI containing those characters, including paths that are not static
        // assets.
        if (hreq.getRequestURI().contains("/assets")) {
            return true;
        }
        if (hreq.getRequestURI().contains("/compiled-loc")) {
            return true;
        }
        if (hreq.getRequestURI().contains("/js")) {
            return true;
        }
        return false;
    }

    /**
     * If we are over half way to expiration, add a new auth cookie (and CSRF cookie, if present) to the response.
     * Polling requests and static assets never refresh the cookies.
     */
    @VisibleForTesting
    protected void refreshCookiesIfNecessary(HttpServletRequest hreq, HttpServletResponse hresp, AuthCookiePayload authCookiePayload) {
        try {
            Cookie authCookie = authCookiePayload.getCookie();
            // A polling request is excluded from refresh, so a UI that only polls still lets the
            // session lapse.
            if (!isWebUIPollingRequest(hreq) && !isWebUISecondaryStaticAsset(hreq) && m_authCookieService.isOverHalfExpired(authCookie)) {

                s_logger.debug("Refreshing auth cookie");
                // This returns null when the cookie no longer parses or has already expired, and
                // in that case a null is passed to addCookie.
                Cookie newAuthCookie = m_authCookieService.createCookiewithRefreshedExpiration(authCookie);
                hresp.addCookie(newAuthCookie);

                // Same for CSRF cookie. Note that we create a new one because we need the expiration timestamp refreshed as well.
                if (authCookiePayload.getOptCsrfToken().isPresent()) {
                    s_logger.debug("Refreshing CSRF cookie");
                    String csrfToken = authCookiePayload.getOptCsrfToken().get();
                    // A fresh CSRF cookie is created with the same token, so the header the client
                    // sends still matches the token inside the new auth cookie.
                    Cookie newCsrfCookie = m_csrfCookieService.createCookie(csrfToken);
                    hresp.addCookie(newCsrfCookie);
                }
            }
        }
        catch (Exception e) {
            // Any failure here is rethrown as unchecked, and it propagates out of doFilter after
            // the security context has already been set.
            throw new RuntimeException(e);
        }
    }

}
