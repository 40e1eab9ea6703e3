/*
 * Handles login and global logout for the REST API. Login checks the name and password with the
 * authentication manager and succeeds only when the result carries at least one authority; it then
 * adds an auth cookie, plus a CSRF cookie when the client is "webui" and CSRF protection is
 * enabled, and the CSRF token is also passed into the auth cookie. Logout/all calls rotateKey on
 * the cookie service, which per the existing comment invalidates every earlier login cookie, not
 * just the caller's.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.WebSecurityConfig;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationService;
import com.elverel.tabadmin.webapp.auth.CsrfCookieService;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationServiceTimeoutException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.AuthenticationType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;

import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for the login REST API
 */

@RestController
@RequestMapping(
        value = "/api/0.5",
        produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE }
)
public class LoginController {

    private static Logger s_logger = LoggerFactory.getLogger(LoginController.class);

    // The authentication manager checks credentials, the two cookie services build the response
    // cookies, and the security config decides whether CSRF tokens are issued.
    private final AuthenticationManager m_authenticationManager;
    private final CookieAuthenticationService m_authCookieService;
    private final CsrfCookieService m_csrfCookieService;
    private final WebSecurityConfig m_webSecurityConfig;

    @Autowired
    public LoginController(AuthenticationManager authenticationManager,
                           CookieAuthenticationService cookieAuthenticationService,
                           CsrfCookieService csrfCookieService,
                           WebSecurityConfig webSecurityConfig) {
        m_authenticationManager = authenticationManager;
        m_authCookieService = cookieAuthenticationService;
        m_csrfCookieService = csrfCookieService;
        m_webSecurityConfig = webSecurityConfig;
    }

    // The client parameter defaults to "unspecified" when absent, and the request body is required
    // and validated before this method runs. Success is answered with 204 and the cookies.
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void login(@RequestParam(required=false, defaultValue="unspecified") String client, @Valid @RequestBody(required = true) TsmRequest requestBody, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AuthenticationType authInfo = requestBody.getAuthentication();

        // Logs the client, remote address and user name, but not the password.
        s_logger.info("Login request from client '{}' at '{}' for user '{}'", client, request.getRemoteAddr(), authInfo.getName());

        // don't allow caching of the login response
        response.setHeader("Cache-Control", "no-store");

        Authentication authentication = new UsernamePasswordAuthenticationToken(authInfo.getName(), authInfo.getPassword());
        try {
            // Only the timeout exception is mapped, to REQUEST_TIMEOUT; any other authentication
            // failure propagates as the manager threw it.
            authentication = m_authenticationManager.authenticate(authentication);
        } catch (AuthenticationServiceTimeoutException e) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_TIMEOUT,
                    "errors.request_timeout.summary", "errors.request_timeout.detail.auth");
        }

        // Null or empty authorities mean authenticated but not permitted, which ends in
        // AccessDeniedException with no cookies set.
        if (authentication.getAuthorities() != null && !authentication.getAuthorities().isEmpty()) {
            // User successfully authenticated and is allowed access
            Optional<String> maybeCsrfToken = Optional.empty();
            // The client match ignores case, so "WebUI" also qualifies; any other client gets no
            // CSRF cookie and an empty Optional is passed to the auth cookie.
            if (client.equalsIgnoreCase("webui") && m_webSecurityConfig.isCsrfProtectionEnabled()) {
                // Creates a CSRF token for the client of this session. This is returned in the response as a cookie
                String csrfToken = m_csrfCookieService.generateToken();

                Cookie csrfCookie = m_csrfCookieService.createCookie(csrfToken);

                response.addCookie(csrfCookie);
                maybeCsrfToken = Optional.of(csrfToken);
            }

            // Issue an auth cookie
            Cookie authCookie = m_authCookieService.createCookie(
                    authInfo.getName(),
                    !authentication.getAuthorities().isEmpty(),
                    maybeCsrfToken
            );

            // The second argument given to createCookie above is always true, because this branch
            // runs only when authorities are non-empty.
            response.addCookie(authCookie);
        } else {
            throw new AccessDeniedException("The user " + authInfo.getName() + " is not authorized.");
        }
    }

    // Takes no body and acts the same for every caller: each call rotates the key once and answers
    // 204.
    @RequestMapping(value = "/logout/all", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void logout(@PathVariable(required = false) String apiVersion) throws Exception {

        // Generate a new key, thus invalidating all old login tokens
        m_authCookieService.rotateKey();
    }
}
