/*
 * Checks a username and password by logging the user on to Windows, and grants the cookie-session
 * authorities only when the resulting token belongs to an authorized group. authenticate gets a
 * logon token from WindowsRunAsUserService.getWindowsUserHandle, passes its handle to
 * isAuthorized, and closes the token when the try block ends. isAuthorized is public, and
 * WindowsPasswordLessLoginManager reuses it with a named-pipe client's token. The group
 * identifiers are held by the parent class, seeded with the built-in Administrators SID in the
 * production constructor or with an explicit set in the test constructor.
 */
package com.elverel.tabadmin.webapp.impl.windows;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.elverel.security.windows.AutoCloseableHandle;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.WindowsCondition;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationToken;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.impl.AbstractAuthenticationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WindowsAuthenticationManager extends AbstractAuthenticationManager {
    private static Logger s_logger = LoggerFactory.getLogger(WindowsAuthenticationManager.class);
    /**
     * Well-known SID of the local built-in Administrators group.
     */
    public static final String BUILTIN_ADMINISTRATORS_SID = "S-1-5-32-544";

    @Autowired
    public WindowsAuthenticationManager(IConfiguration config) {
        // Only this default SID is handed up; the parent builds m_authorizedGroupIdentifiers,
        // which is logged right after so the effective list is visible.
        super(config, Optional.of(BUILTIN_ADMINISTRATORS_SID));
        s_logger.debug("Authorized groups: " + m_authorizedGroupIdentifiers);
    }

    @VisibleForTesting
    public WindowsAuthenticationManager(IConfiguration config, Set<String> authorizedGroupSIDs) {
        super(config, authorizedGroupSIDs);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        // Read outside the try, so a null credential fails with NullPointerException instead of
        // the AuthenticationServiceException below.
        String password = authentication.getCredentials().toString();
        // Stays empty for a user who logs on but is in no authorized group; such a user still gets
        // a token back, with no authorities.
        List<GrantedAuthority> authorities = new ArrayList<>();

        // try-with-resources closes the Windows token after the group check, including when
        // isAuthorized throws.
        try(AutoCloseableHandle tokenHandle = WindowsRunAsUserService.getWindowsUserHandle(getUserIdentity(username), password)) {
            s_logger.debug("Checking authorization for user " + username);

            if (isAuthorized(tokenHandle.getHandle())) {
                s_logger.info("User " + username + " is authorized");
                authorities.addAll(CookieAuthenticationToken.AUTHORITIES);
            }
        }
        catch(ResourceConflictRestException ex) {
            // A failed LogonUser surfaces as ResourceConflictRestException, so a wrong password is
            // reported as bad credentials rather than a server error; this catch must precede the
            // general one.
            throw new BadCredentialsException("Error from Windows logon for user " + username, ex);
        }
        catch(Exception ex) {
            // Anything else, such as a failure reading the token's groups, is treated as a
            // server-side fault.
            String message = "Unexpected server error attempting to authenticate user " + username;
            s_logger.error(message, ex);

            throw new AuthenticationServiceException(message, ex);
        }

        return new UsernamePasswordAuthenticationToken(username, password, authorities);
    }

    /**
     * Lists every group in the token and compares each, ignoring case, to the SID string, short
     * name and fully qualified name, so configured identifiers may use any of these forms.
     * Example: an identifier "s-1-5-32-544" matches a group whose sidString is "S-1-5-32-544".
     */
    public boolean isAuthorized(WinNT.HANDLE userToken) {
        Advapi32Util.Account[] groups = Advapi32Util.getTokenGroups(userToken);

        for(Advapi32Util.Account group : groups) {
            if(m_authorizedGroupIdentifiers.stream().anyMatch(
                x -> (x.equalsIgnoreCase(group.sidString) || x.equalsIgnoreCase(group.name) || x.equalsIgnoreCase(group.fqn)))) {
                s_logger.debug(String.format("User is a member of authorized group '%s' (%s)", group.fqn, group.sidString));
                return true;
            }
        }

        // No group matched, including when the token lists no groups or the authorized set is
        // empty.
        return false;
    }
}
