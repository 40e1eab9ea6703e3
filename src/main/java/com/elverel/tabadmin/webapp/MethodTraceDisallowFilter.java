/*
 * Answers any TRACE request itself with status 405 and a short text body, and passes every other
 * method down the chain untouched.
 */
package com.elverel.tabadmin.webapp;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.GenericFilterBean;

public class MethodTraceDisallowFilter extends GenericFilterBean
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodTraceDisallowFilter.class);

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
    {
        // Both casts assume an HTTP container; a non-HTTP request or response would throw
        // ClassCastException.
        HttpServletRequest hreq = (HttpServletRequest)req;
        HttpServletResponse hresp = (HttpServletResponse)resp;

        // No-one needs the TRACE method for anything.
        // It can help cross-site scripting attacks.
        if (hreq.getMethod().equalsIgnoreCase("trace"))
        {
            LOGGER.warn("Preventing method trace from executing");
            // Clearing the buffer keeps only the message in the body, flushBuffer then commits the
            // response, and the chain is never called.
            hresp.resetBuffer();
            hresp.setStatus(405);
            hresp.getWriter().print("Method TRACE not allowed");
            hresp.flushBuffer();
        }
        else
        {
            //not a trace, pass down the chain
            chain.doFilter(req, resp);
        }

    }
}
