package com.elverel.tabadmin.webapp;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Replaces the request method with the value of the X-HTTP-Method-Override header when that header is present.
 */
public class HttpMethodOverrideFilter extends OncePerRequestFilter
{
    /**
     * A null or empty header leaves the request unchanged. Any non-empty value becomes the method
     * as it stands, with no case change or check against known verbs.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException
    {

        HttpServletRequest requestToUse = request;

        String method = request.getHeader("X-HTTP-Method-Override");
        if ((method != null) && !method.isEmpty())
        {
            // Only getMethod is overridden, so headers, body and parameters still come from the
            // original request.
            requestToUse = new RequestMethodOverride(request, method);
        }

        // Filters and handlers later in the chain see the overridden method. The filter must run
        // before method-based routing or security matching for the override to take effect.
        filterChain.doFilter(requestToUse, response);
    }

    /**
     * A Wrapper class for request method
     */
    private static class RequestMethodOverride extends HttpServletRequestWrapper
    {
        private final String m_method;

        /**
         * Constructor.
         *
         * @param request the HttpServletRequest
         * @param method  the values for the getMethod method
         */
        public RequestMethodOverride(HttpServletRequest request, String method)
        {
            super(request);
            m_method = method;
        }

        @Override
        public String getMethod()
        {
            return m_method;
        }
    }
}
