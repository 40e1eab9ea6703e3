/*
 * Spring Security filter that stops unauthenticated REST calls before they reach the rest of the
 * chain. For each request, doFilter asks uriRequiresAuthWithNoRedirect whether the URI is a
 * non-public api URI. If it is and the security context holds no authentication, the filter sends
 * a 401 with a message localized to the request's locale and ends the chain. Otherwise it forwards
 * the request unchanged.
 */
package com.elverel.tabadmin.webapp.auth;

import com.google.common.collect.ImmutableSet;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * This filter is used to determine if REST api urls need authentication.
 *
 * Requests to non-public api urls that have no authentication object in the
 * security context holder are answered with a 401 instead of being passed on.
 */
public class RestAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    /**
     * Matched case-insensitively against the last path segment only, so "/api/0.5/login" and
     * "/api/LOGIN" are both public.
     */
    public static final Set<String> PUBLIC_API_URI_SET = ImmutableSet.of("login", "serverInfo");
    private static Logger s_logger = LoggerFactory.getLogger(RestAuthenticationFilter.class);

    private ILocalizedStrings m_localizedStrings;

    /**
     * Constructor
     * @param localizedStrings the localized strings
     */
    public RestAuthenticationFilter(ILocalizedStrings localizedStrings)
    {
        m_localizedStrings = localizedStrings;
    }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        if (uriRequiresAuthWithNoRedirect(request.getRequestURI())) {
            // Reject with 401 when there's no authentication set.
            if (SecurityContextHolder.getContext().getAuthentication() == null) {
                s_logger.info("Detected an unauthorized REST api request at {}.  Sending 401.", request.getRequestURI());
                String message = m_localizedStrings.get("errors.login.required", resolveLanguage(request));
                // sendError commits the response, and returning right after keeps the chain from
                // running for this request.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
                return;
            }
        }
        chain.doFilter(request, resp);
    }

    private LanguageCode resolveLanguage(HttpServletRequest request)
    {
        Locale requestLocale = request.getLocale();

        return new LanguageCode(requestLocale);
    }

    private boolean uriRequiresAuthWithNoRedirect(final String uri) {
        // Lowercasing only serves the "api" test. Any URI holding those letters anywhere counts as
        // an api URI, such as "/rapid/x".
        String lowerUri = uri.toLowerCase();
        // Only api urls are handled here.
        if (!lowerUri.contains("api")) {
            return false;
        }

        // Public api urls need no authentication.
        String lastSegment = lastPathSegment(uri);
        return PUBLIC_API_URI_SET.stream().noneMatch(s -> s.equalsIgnoreCase(lastSegment));
    }

    /**
     * Walks segments from the end, skipping the empty ones that leading or doubled slashes
     * produce, and cuts off ";" path parameters, so "/api/login;jsessionid=1" gives "login". A URI
     * of "/" splits to no segments and gives "", which matches no public name.
     */
    private static String lastPathSegment(final String uri) {
        String[] segments = uri.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            String segment = segments[i];
            if (segment.isEmpty()) {
                continue;
            }
            int paramStart = segment.indexOf(';');
            return paramStart >= 0 ? segment.substring(0, paramStart) : segment;
        }
        return "";
    }
}
