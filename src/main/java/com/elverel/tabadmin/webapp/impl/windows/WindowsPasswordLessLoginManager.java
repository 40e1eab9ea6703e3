/*
 * Serves a Thrift named-pipe endpoint that logs a local Windows user in without a password,
 * identifying the user from the pipe client's token. The class acts as its own server transport
 * and its own handler: accept stores the newly connected client in m_lastClientTransport, and
 * login reads that client's token, resolves the account, checks membership through
 * WindowsAuthenticationManager.isAuthorized, and asks CookieAuthenticationService for a cookie
 * whose name, value and max age are returned in the result. Every login call leaves the shared
 * field null, so a login needs a preceding accept. listen also opens up the pipe's access after
 * creating it.
 */
package com.elverel.tabadmin.webapp.impl.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.elverel.service.thrift.win32.NamedPipeServerTransport;
import com.elverel.service.thrift.win32.Win32NamedPipeTransport;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.WindowsCondition;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationService;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginEndpoint;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginResult;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginReturnCode;
import com.elverel.tabadmin.webapp.login.IPasswordlessLoginManager;

import java.util.Optional;

import javax.servlet.http.Cookie;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WindowsPasswordLessLoginManager extends NamedPipeServerTransport implements
        PasswordLessLoginEndpoint.Iface,
        IPasswordlessLoginManager {

    private static Logger s_logger = LoggerFactory.getLogger(WindowsPasswordLessLoginManager.class);

    private final WindowsAuthenticationManager m_windowsAuthenticationManager;
    private final CookieAuthenticationService m_cookieAuthService;

    /**
     * Most recent connection returned by accept; login clears it so the same client token is not
     * used by a later login.
     */
    private Win32NamedPipeTransport m_lastClientTransport;

    @Autowired
    public WindowsPasswordLessLoginManager(
            IConfiguration config,
            WindowsAuthenticationManager authManager,
            CookieAuthenticationService cookieAuthService
    ) {
        // The pipe name comes from the configuration through the interface's static helper.
        super(IPasswordlessLoginManager.getTransportName(config));
        m_windowsAuthenticationManager = authManager;
        m_cookieAuthService = cookieAuthService;
    }

    @Override
    public PasswordLessLoginEndpoint.Iface getHandler() {
        // This object implements the Thrift interface, so it handles its own calls.
        return this;
    }

    @Override
    public TServerTransport getServerTransport() {
        return this;
    }

    public PasswordLessLoginResult login() throws TException {
        PasswordLessLoginResult result = new PasswordLessLoginResult();
        // No accepted client to identify: report ERROR instead of throwing.
        if (m_lastClientTransport == null) {
            s_logger.error("Couldn't find the last client connection. Can't continue");
            result.setReturnCode(PasswordLessLoginReturnCode.ERROR);
            return result;
        }

        // Starts empty so the catch block's log message has a value even when the token lookup
        // fails.
        String username = "";
        try {
            WinNT.HANDLE clientToken = m_lastClientTransport.getClientToken();
            Advapi32Util.Account user = Advapi32Util.getTokenAccount(clientToken);

            // The fully qualified account name is used as the username in the result, the log and
            // the cookie.
            username = user.fqn;
            s_logger.info(
                    "Password-less login request from user '{}' with SID '{}'",
                    username,
                    user.sidString
            );
            // Set before the authorization check so a NOT_AUTHORIZED result still names the user.
            result.setUsername(username);

            if (!m_windowsAuthenticationManager.isAuthorized(clientToken)) {
                s_logger.error("The user " + username + " is not authorized.");
                result.setReturnCode(PasswordLessLoginReturnCode.NOT_AUTHORIZED);
                return result;
            }

            s_logger.info("User with username '{}' is logged in via password-less auth", username);

            // The cookie is built here but not sent; its parts are copied into the result for the
            // pipe client to use.
            Cookie authCookie = m_cookieAuthService.createCookie(username, true, Optional.<String>empty());

            result.setReturnCode(PasswordLessLoginReturnCode.SUCCESS);
            result.setCookieName(authCookie.getName());
            result.setCookieValue(authCookie.getValue());
            result.setCookieMaxAge(authCookie.getMaxAge());
        } catch (Exception exc) {
            s_logger.error("Error in passwordless login for user '" + username + "'.", exc);
            result.setReturnCode(PasswordLessLoginReturnCode.ERROR);
        } finally {
            // Cleared on success, refusal and error alike, so each accepted connection serves at
            // most one login.
            m_lastClientTransport = null;
        }

        return result;
    }

    @Override
    public void listen() throws TTransportException {
        super.listen();

        // Runs after super.listen, so it acts on the pipe that listen has just set up.
        setTransportWorldAccessible();
    }

    @Override
    public TTransport accept() throws TTransportException {
        // The cast assumes the parent returns a Win32NamedPipeTransport; another transport type
        // would raise ClassCastException.
        m_lastClientTransport = (Win32NamedPipeTransport) super.accept();
        return m_lastClientTransport;
    }

}
