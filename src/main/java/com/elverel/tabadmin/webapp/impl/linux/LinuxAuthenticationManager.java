package com.elverel.tabadmin.webapp.impl.linux;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.elverel.exec.ILineProcessor;
import com.elverel.exec.StringSinkProcessor;
import com.elverel.exec.TabProcessRunner;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.LinuxCondition;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationToken;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationServiceTimeoutException;
import com.elverel.tabadmin.webapp.impl.AbstractAuthenticationManager;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Check authentication/authorization for Linux.
 *
 */
@Component
@Conditional(LinuxCondition.class)
public class LinuxAuthenticationManager extends AbstractAuthenticationManager {
  private static Logger s_logger = LoggerFactory.getLogger(LinuxAuthenticationManager.class);

  /**
   * A relaxed Linux username regex. Allows usernames that go against p1003.1.
   */
  private static final Pattern POSIX_USERNAME = Pattern.compile("[a-zA-Z0-9._][\\\\a-zA-Z0-9._-]*"); // allow AD format DomainName

  /**
   * Bounds only the wait for the checkpasswd exit code; when it runs out the caller gets an
   * AuthenticationServiceTimeoutException rather than a false result.
   */
  private static final Duration AUTH_TIMEOUT = Duration.ofSeconds(60); // the time allowed for the authentication script to return

  /*
   * Location of the checkpasswd binary used as the fallback credential check.
   */
  private final Path m_checkpasswd;
  /**
   * Built on the first get() and reused after that, so the exit-code table is created once per
   * instance.
   */
  private final Supplier<ImmutableMap<Integer, String>> m_checkpasswdMap = Suppliers.memoize(this::addCheckpasswdMes);

  @Autowired
  public LinuxAuthenticationManager(IConfiguration config, ServiceEnvironment env) {
    // No group override is passed here, so the authorized groups come from the configuration
    // handled by the superclass.
    super(config, Optional.<String>absent());
    s_logger.debug("Authorized groups: " + m_authorizedGroupIdentifiers);
    // Only resolved here; whether the file is executable is checked on every authenticate call,
    // not at startup.
    m_checkpasswd = env.getServiceDir().resolve("tabadmincontroller").resolve("checkpasswd"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * This constructor allows the test class to configure the Linux specific
   * fields that can vary (groups and checkpasswd location).
   *
   * @param authorizedGroupNames
   *          the groups for authorized users.
   * @param checkpasswdPath
   *          the location of the checkpasswd script.
   */
  @VisibleForTesting
  public LinuxAuthenticationManager(final IConfiguration config, final Set<String> authorizedGroupNames, final Path checkpasswdPath) {
    // Lets the groups and the checkpasswd location be set directly, without a ServiceEnvironment.
    super(config, authorizedGroupNames);
    m_checkpasswd = checkpasswdPath;
  }

  /**
   * @param checkpasswdPath
   *          the path to validate
   * @return the path
   * @throws IllegalArgumentException
   *           if it does not exist or is not executable.
   */
  private static Path validateCheckpasswd(final Path checkpasswdPath) {
    // Checked on each call, so a missing or non-executable binary fails every login, even logins
    // that PAM alone would have accepted.
    if (!Files.isExecutable(checkpasswdPath)) {
      throw new IllegalArgumentException(checkpasswdPath + " does not exist or is not executable");
    }
    return checkpasswdPath;
  }

  /**
   * Authenticate a user using credentials.
   *
   * @param usernameAndPassword
   *          the username and password entered by the user.
   */
  @Override
  public Authentication authenticate(final Authentication usernameAndPassword) throws AuthenticationException {
    // Throws IllegalArgumentException, which is not an AuthenticationException, when checkpasswd
    // cannot be run.
    validateCheckpasswd(m_checkpasswd);

    final String username = usernameAndPassword.getName();
    final String password = usernameAndPassword.getCredentials().toString();
    // Runs before any credential check, so root and badly formed names never reach PAM or
    // checkpasswd.
    validateUsername(username);

    if (!areCredentialsValid(username, password)) {
      throw new BadCredentialsException("Authentication failure for user " + username);
    }
    // The group check runs only after the password check passes, so a bad password never starts
    // /usr/bin/id.
    GroupsResult groupsResult = getAuthorizedGroupMembership(username);
    final List<GrantedAuthority> authorities = new ArrayList<>();
    // NOT_AUTHORIZED still returns a token, just with an empty authority list; only ERROR rejects
    // the login.
    if (groupsResult == GroupsResult.ERROR) {
      throw new UsernameNotFoundException("Authorization failure for user " + username);
    } else if (groupsResult == GroupsResult.AUTHORIZED) {
      s_logger.info("User " + username + " is authorized");
      authorities.addAll(CookieAuthenticationToken.AUTHORITIES);
    }

    return new UsernamePasswordAuthenticationToken(username, password, authorities);
  }

  /**
   * @return true if the user is a member of an authorized group
   */
  public boolean isAuthorized(final String username) {
    return getAuthorizedGroupMembership(username) == GroupsResult.AUTHORIZED;
  }

  /**
   * Validate the username. Use a broad set of allowed characters.
   *
   * @param username
   * @throws UsernameNotFoundException
   *           if the username is invalid.
   */
  private void validateUsername(final String username) {
    if ("root".equals(username)) { //$NON-NLS-1$
      throw new DisabledException("Login as root is disabled.  Provide a different username and password");
    }
    if (!POSIX_USERNAME.matcher(username).matches()) {
      s_logger.warn("User '{}' contains invalid characters", username);
      throw new UsernameNotFoundException("Authentication failure for user " + username);
    }
  }

  /**
   * @return true if the username and password are valid
   * @throws AuthenticationServiceException
   *           if there is an internal error
   */
  private boolean areCredentialsValid(String username, String password) {
    // PAM is tried first; checkpasswd runs only when PAM returns false, that is when no usable PAM
    // config exists or the login service rejected the user.
    if (checkCredentialsWithPAM(username, password)) {
      return true;
    }

    return checkCredentialsWithSU(username, password);
  }

  private boolean checkCredentialsWithSU(String username, String password) {
    String checkpasswdMes = "Valid username and password";
    try {
      final TabProcessRunner runner = TabProcessRunner.newInstance().withCommands(m_checkpasswd.toString());
      Future<Integer> exitCode = runner.executeAsync();
      // Closing the writer closes the child's stdin, so the username and password each arrive as
      // one line followed by end of input.
      try (PrintWriter writer = new PrintWriter(runner.getProcess().getOutputStream())) {
        writer.println(username);
        writer.println(password);
        writer.flush();
      }
      // Only the exit code decides the result: 0 means valid, any other value means rejected.
      final int res = exitCode.get(AUTH_TIMEOUT.getSeconds(), TimeUnit.SECONDS);
      if (res != 0) {
        // The returned map is not used; the lookup below goes through the memoized supplier.
        addCheckpasswdMes();
        final ImmutableMap<Integer, String> checkpasswdErrorMap = m_checkpasswdMap.get();
        if (checkpasswdErrorMap.containsKey(res)) {
          checkpasswdMes = checkpasswdErrorMap.get(res);
        } else {
          checkpasswdMes = "unknown error";
        }
      }
      s_logger.info("checkpasswd for '{}' exited with code {}: {}", username, res, checkpasswdMes);
      return res == 0;
    } catch (TimeoutException te) {
      throw new AuthenticationServiceTimeoutException("Timed out trying to authenticate user");
    } catch (Exception e) {
      s_logger.error("Exception running checkpasswd", e);
      throw new AuthenticationServiceException("Internal error checking credentials", e);
    }
  }

  private boolean checkCredentialsWithPAM(String username, String password) {
    String serviceName = null;

    // A dedicated tableau PAM service takes priority over login; with neither file readable the
    // check is left to checkpasswd.
    if (Files.isReadable(Paths.get("/etc/pam.d/tableau"))) {
      serviceName = "tableau";
    } else if (Files.isReadable(Paths.get("/etc/pam.d/login"))) {
      serviceName = "login"; // login used as fallback if tableau pam config is not found
    } else {
      return false;
    }

    PAM pam = null;
    try {
      s_logger.info("Attempting to authenticate user '{}' with PAM service '{}'", username, serviceName);
      pam = new PAM(serviceName);
      pam.authenticate(username, password);
      s_logger.info("Authenticate success for user '{}' with PAM service '{}'", username, serviceName);
      return true;
    } catch (PAMException exc) {
      s_logger.info("Failed to authenticate user '{}' with PAM service '{}': {}", username, serviceName, exc.getMessage());
      // With the tableau service a PAM failure is final and throws here; with the login service it
      // returns false so checkpasswd can still accept the user.
      if (serviceName.equals("tableau")) { // no checkpasswd fallback when the tableau PAM service is configured
        throw new BadCredentialsException("Authentication failure for user " + username);
      }

      return false;
    } finally {
      // pam stays null when the PAM constructor throws, so dispose runs only on an instance that
      // was created.
      if (pam != null) {
        pam.dispose();
      }
    }
  }

  @VisibleForTesting
  public enum GroupsResult {
    /**
     * The request encountered an error.
     */
    ERROR,
    /**
     * The user is not permitted to access tableau resources.
     */
    NOT_AUTHORIZED,
    /**
     * The user can access tableau resources.
     */
    AUTHORIZED
  }

  /**
   * Uses the command /usr/bin/id to find the set of group ids a user belongs
   * to, then checks that this set intersects with the set of authorized group
   * ids.
   *
   * @param username
   *          the username to lookup
   * @return the authorization result (authorized, not authorized, error)
   */
  @VisibleForTesting
  public GroupsResult getAuthorizedGroupMembership(final String username) {
    s_logger.debug("Checking authorization for user '{}'", username);

    StringBuilder output = new StringBuilder();
    ILineProcessor processor = new StringSinkProcessor(output, false /* verbose */);
    final TabProcessRunner runner = TabProcessRunner.newInstance();

    // -G prints numeric group ids and -z separates them with NUL, so the output can be compared
    // with the gids returned by getent.
    runner.withCommands(ImmutableList.of("/usr/bin/id", "-Gz", username)).withLineProcessor(processor);

    int ret;
    try {
      ret = runner.execute(Duration.ofSeconds(120));
    } catch (Exception ex) {
      s_logger.warn("Error checking groups for user '{}'", username, ex);
      return GroupsResult.ERROR;
    }

    // A nonzero exit, for example for an unknown user, counts as ERROR rather than NOT_AUTHORIZED.
    if (ret != 0) {
      s_logger.warn("Non-zero return value {} checking groups for user '{}'", ret, username);
      return GroupsResult.ERROR;
    }

    // output is the group ids separated by \0
    Set<String> userGroups = new HashSet<>(Arrays.asList(output.toString().split("\0"))); //$NON-NLS-1$
    s_logger.debug("User gids: " + userGroups);

    // Compared as strings, so this works only because both sides hold decimal gids.
    Set<String> groups = Sets.intersection(userGroups, getAuthorizedGroupIds());
    if (groups.isEmpty()) {
      s_logger.debug("User '{}' is not a member of any authorized groups", username);
      return GroupsResult.NOT_AUTHORIZED;
    }

    s_logger.debug("User '{}' is a member of the authorized group(s): {}", username, groups);
    return GroupsResult.AUTHORIZED;
  }

  /**
   * Retrieves the group ids for all authorized groups that are present in the
   * system.
   *
   * @return the set of authorized group ids.
   */
  private Set<String> getAuthorizedGroupIds() {
    Set<String> groupIds = new HashSet<>();

    StringBuilder output = new StringBuilder();
    ILineProcessor processor = new StringSinkProcessor(output, false /* verbose */);
    final TabProcessRunner runner = TabProcessRunner.newInstance();
    // One runner and one output buffer are shared across every group in the loop.
    int ret = 0;
    // Groups that are missing or fail lookup are skipped, so this can be empty, and then no user
    // is authorized.
    for (final String authorizedGroup : m_authorizedGroupIdentifiers) {
      // Skip unset group names
      if (!Strings.isNullOrEmpty(authorizedGroup)) {
        s_logger.debug("Getting groupId for group {}", authorizedGroup);
        output.setLength(0);
        runner.withCommands(ImmutableList.of("/usr/bin/getent", "group", authorizedGroup), false /* useShell */).withLineProcessor(processor);
        try {
          ret = runner.execute(Duration.ofSeconds(120));
        } catch (Exception ex) {
          s_logger.warn("Error getting groupId for group {}", authorizedGroup, ex);
          continue;
        }
        // The group could not be found
        if (ret != 0) {
          s_logger.warn("Non-zero return value {} getting groupId for group {}", ret, authorizedGroup);
          continue;
        }
        // getent output is name:password:gid:members
        List<String> groupEntries = Arrays.asList(output.toString().split(":")); //$NON-NLS-1$
        // The gid is the third field; for example "admins:x:1001:alice" gives "1001".
        groupIds.add(groupEntries.get(2));
      }
    }
    return groupIds;
  }

  /**
   * Map for all possible error codes from checkpasswd.
   * @return A map of all error codes stored with their corresponding error message
   */
  private ImmutableMap<Integer, String> addCheckpasswdMes() {
    // Keys are checkpasswd exit codes; any code not listed here is logged as "unknown error".
    final ImmutableMap<Integer, String> checkpasswdErrorCodeMap = new ImmutableMap.Builder<Integer,String>()
        .put(1,"su returned failure exit code, usually due to incorrect username or password.")
        .put(2,"Error reading username")
        .put(3,"Error reading password")
        .put(4,"Username is empty")
        .put(5,"Password is empty")
        .put(11,"Fork error")
        .put(17,"Child process did not exit normally")
        .put(18,"wait() error").build();
    return checkpasswdErrorCodeMap;
  }
}
