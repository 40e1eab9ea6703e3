/*
 * Serves a Thrift PasswordLessLoginEndpoint over a Unix domain socket and logs in the local user
 * who owns the connecting process, with no password. One object is both the server transport and
 * the request handler. accept() stores the newest client connection in a field, and login() reads
 * the peer uid from that connection. It turns the uid into a username, checks authorization
 * through LinuxAuthenticationManager and returns a cookie from CookieAuthenticationService.
 * login() therefore depends on accept() having run for the same connection. listen() widens access
 * to the socket after opening it.
 */
package com.elverel.tabadmin.webapp.impl.linux;

import com.elverel.service.LinuxPosixUtils;
import com.elverel.service.thrift.linux.LinuxDomainSocketServerTransport;
import com.elverel.service.thrift.linux.LinuxDomainSocketTransport;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.LinuxCondition;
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
@Conditional(LinuxCondition.class)
public class LinuxPasswordLessLoginManager extends LinuxDomainSocketServerTransport
  implements PasswordLessLoginEndpoint.Iface, IPasswordlessLoginManager {
    private static Logger s_logger = LoggerFactory.getLogger(LinuxPasswordLessLoginManager.class);
    /**
     * Written by accept() and cleared by login(). While it is null, login() returns ERROR without
     * looking up any user.
     */
    private LinuxDomainSocketTransport m_lastClientTransport;
    private final LinuxAuthenticationManager m_linuxAuthenticationManager;
    private final CookieAuthenticationService m_cookieAuthService;

    @Autowired
    public LinuxPasswordLessLoginManager(IConfiguration config, 
                                         LinuxAuthenticationManager authManager,
                                         CookieAuthenticationService cookieAuthService){  
      // The socket transport name comes from the configuration through the
      // IPasswordlessLoginManager helper.
      super(IPasswordlessLoginManager.getTransportName(config));
      m_linuxAuthenticationManager = authManager;
      m_cookieAuthService = cookieAuthService;
    }

    @Override
    public PasswordLessLoginEndpoint.Iface getHandler() {
      // This object handles the endpoint calls itself, so getHandler and getServerTransport both
      // return it.
      return this;
    }

    @Override
    public TServerTransport getServerTransport() {
      return this;
    }

    /**
     * Creates a cookie for the user owning the process on the other end of the
     * last accepted unix domain socket connection, identified by its uid.
     * 
     * Root, the user running this service and members of the authorized groups
     * are logged in; other users are reported as not authorized.
     */
    @Override
    public PasswordLessLoginResult login() throws TException {
      PasswordLessLoginResult result = new PasswordLessLoginResult();
      if (m_lastClientTransport == null) {
        s_logger.error("Couldn't find the last client connection. Can't continue");
        result.setReturnCode(PasswordLessLoginReturnCode.ERROR);
        return result;
      }
      // Starts at -1 so the error log still shows a value if getClientUID throws.
      int uid = -1;
      try {
        uid = m_lastClientTransport.getClientUID();
        String username = LinuxPosixUtils.uidToUsername(uid);
        result.setUsername(username);
        s_logger.info("Password-less login request from user '{}' with uid '{}'", username, uid);
        // Root (uid 0) and the uid this service runs as skip the group check. Any other uid, say
        // 1001 mapped to a user name, gets in only if its group lookup reports AUTHORIZED. A
        // failed lookup (ERROR) also ends as NOT_AUTHORIZED here.
        if (uid != 0 && uid != LinuxPosixUtils.getEUID() && !m_linuxAuthenticationManager.isAuthorized(username)) {
          s_logger.error("The user " + username + " is not authorized.");
          result.setReturnCode(PasswordLessLoginReturnCode.NOT_AUTHORIZED);
        } else {
          s_logger.info("User with uid '{}' and username '{}' is logged in via password-less auth", uid, username);
          // The client receives the cookie's name, value and max age as separate result fields.
          Cookie authCookie = m_cookieAuthService.createCookie(username, true, Optional.empty());
          result.setReturnCode(PasswordLessLoginReturnCode.SUCCESS);
          result.setCookieName(authCookie.getName());
          result.setCookieValue(authCookie.getValue());
          result.setCookieMaxAge(authCookie.getMaxAge());
        }
      } catch (Exception exc) {
        s_logger.error("Error in passwordless login for uid: " + uid, exc);
        result.setReturnCode(PasswordLessLoginReturnCode.ERROR);
      } finally {
        // Clearing the connection here also runs after exceptions. Each accepted connection can
        // back at most one login, and a repeated call without a new accept returns ERROR.
        m_lastClientTransport = null;
      }
      return result;
    }
    
    /**
     * We override {@link LinuxDomainSocketServerTransport#listen()} to give the
     * socket "world access". This gives access to the unprivileged users that
     * will connect.
     */
    @Override
    public void listen() throws TTransportException {
      super.listen();
      setTransportWorldAccessible();
    }

    @Override
    public TTransport accept() throws TTransportException {
      // Each accept overwrites the stored connection. If two clients connect before login runs,
      // the uid comes from the later one. The cast fails with ClassCastException if super.accept()
      // returns another transport type.
      m_lastClientTransport = (LinuxDomainSocketTransport) super.accept();
      return m_lastClientTransport;
    }
}
