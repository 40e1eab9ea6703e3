/*
 * Represents a user already authenticated by cookie: the admin flag decides whether the single
 * ROLE_ADMIN authority is granted, while credentials, details and principal are all null.
 */
package com.elverel.tabadmin.webapp.auth;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * This class represents an AuthenticationToken for a user that has already logged in via a cookie.
 */
public class CookieAuthenticationToken implements Authentication {

    public final static Collection<? extends GrantedAuthority> AUTHORITIES =
            Collections.singletonList(new SimpleGrantedAuthority("ROLE_ADMIN"));

    private final String m_name;
    /**
     * Starts true, so a newly built token counts as authenticated; setAuthenticated can later flip
     * it, and getAuthorities checks it.
     */
    private boolean m_isAuthenticated = true;
    private final Collection<? extends GrantedAuthority> m_authorities;

    public CookieAuthenticationToken(String name, boolean isAdmin) {
        m_name = name;

        if (isAdmin) {
            m_authorities = AUTHORITIES;
        }
        else {
            // A non-admin user gets an empty authority list, so any check for ROLE_ADMIN fails for
            // them.
            m_authorities = Collections.emptyList();
        }
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Once a token is marked unauthenticated, an empty list is returned. For example, an admin
        // token after setAuthenticated(false) reports no authorities.
        if (m_isAuthenticated) {
            return m_authorities;
        }
        else {
            return Collections.emptyList();
        }
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return m_isAuthenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        m_isAuthenticated = isAuthenticated;
    }

}
