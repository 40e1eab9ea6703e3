package com.elverel.tabadmin.webapp.auth;

import java.time.Duration;

/**
 * Constants used by authentication cookies.
 */
public class CookieConstants {
    /**
     * The name of the cookie containing the session identifier.
     */
    public static final String TSM_AUTH_COOKIE_NAME = "AUTH_COOKIE";
    /**
     * The name of the cookie containing the XSRF protection token.
     */
    public static final String TSM_CSRF_COOKIE_NAME = "TSM_XSRF_COOKIE";
    /**
     * Key for the configuration property containing session TTL (or "expiration") in minutes.
     */
    public static final String EXPIRATION_CONFIG = "tabadmincontroller.auth.expiration.minutes";
    /**
     * Default session length of 120 minutes.
     */
    public static final Duration DEFAULT_EXPIRATION = Duration.ofMinutes(120);
}
