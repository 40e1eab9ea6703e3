package com.elverel.tabadmin.cli;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

  private static final Logger S_LOGGER = LoggerFactory.getLogger(Session.class);
  /**
   * An empty path turns persistence, reading and deletion into no-ops.
   */
  private Optional<Path> m_backingfilePath;
  private ObjectMapper m_mapper = new ObjectMapper();

  public Session(Optional<Path> sessionFile) {
    m_backingfilePath = sessionFile;
  }

  @VisibleForTesting
  public Session(Path backingPath) {
    this(Optional.of(backingPath));
  }


  public void persistData(
      String username,
      String server,
      HttpCookie loginCookie,
      Instant cookieCreation) {
    SessionData sessionData = new SessionData();
    sessionData.username = username;
    sessionData.server = server;
    sessionData.cookieName = loginCookie.getName();
    sessionData.cookieValue = loginCookie.getValue();
    sessionData.cookieDomain = loginCookie.getDomain();
    sessionData.cookieCreationInstant = cookieCreation.toString();
    // Max age is stored with its creation instant so expiry can be worked out later.
    sessionData.cookieMaxAge = loginCookie.getMaxAge();

    persistData(sessionData);
  }

  /**
   * Persists merged session data to disk.
   */
  public void mergeWithPersistentData(SessionData sessionData) {
    // Falls back to empty data so a missing or corrupt file does not block the write.
    SessionData existingData = new SessionData();
    try {
      existingData = readData();
    } catch (IOException e) {
      S_LOGGER.debug(
        "Failed to read existing session data. The provided session data will be written" +
        "verbatim.");
    }

    // mergeWith changes existingData in place; non-null fields of the new data win.
    persistData(existingData.mergeWith(sessionData));
  }

  @VisibleForTesting
  void persistData(SessionData sessionData) {
    if (!m_backingfilePath.isPresent()) {
      return;
    }

    Path backingFilePath = m_backingfilePath.get();

    // The target file will be created automatically by Files.write if needed, but we need to
    // explicitly ensure its parent directories exist:
    try {
      // getParent is null for a bare file name, which would throw here.
      Files.createDirectories(backingFilePath.getParent().toAbsolutePath());
    } catch (IOException exc) {
      S_LOGGER.debug("Couldn't create directory: " +
        backingFilePath.getParent().toAbsolutePath(), exc
      );
      return;
    }

    try {
      // The file is created with owner-only permissions before the cookie value is written into
      // it.
      FilePermissionHelper.createFileWithUserReadWriteOnlyPermission(backingFilePath);
    } catch (IOException exc) {
      S_LOGGER.debug("Couldn't set file perms on session file: " + backingFilePath);
      return;
    }

    // Serialises into memory first, so a mapping failure leaves the file as it was.
    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      m_mapper.writeValue(stream, sessionData);
      // TRUNCATE_EXISTING stops a shorter document from leaving old bytes at the end.
      Files.write(
        backingFilePath,
        stream.toByteArray(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
      );
    } catch (IOException exc) {
      S_LOGGER.debug("Couldn't write session data to file: " + backingFilePath, exc);
    }
  }

  public void deleteData() {
    try {
      if (m_backingfilePath.isPresent()) {
        Files.deleteIfExists(m_backingfilePath.get());
      }
    } catch (IOException exc) {
      S_LOGGER.debug("Couldn't delete session file: " + m_backingfilePath.get(), exc);
    }
  }

  public SessionData readData() throws IOException {
    // Missing or unreadable files yield empty data; malformed JSON still throws IOException.
    if (m_backingfilePath.isPresent() && m_backingfilePath.get().toFile().canRead()) {
      return m_mapper.readValue(m_backingfilePath.get().toFile(), SessionData.class);
    }
    return new SessionData();
  }

  /**
   * JSON-serializable representation of local (saved) session data.
   */
  public static class SessionData {
    public String username;

    public String server;

    public String controllerLogDir;

    /**
     * Corresponds to org.apache.http.cookie.Cookie.name. In the TSM context it is expected
     * to be 'AUTH_COOKIE'.
     */
    public String cookieName;

    /**
     * Corresponds to org.apache.http.cookie.Cookie.value, taken from the cookie returned by
     * the server.
     */
    public String cookieValue;

    /**
     * Corresponds to org.apache.http.cookie.Cookie.domain, taken from the cookie returned by
     * the server.
     */
    public String cookieDomain;

    /**
     * Creation instant of the cookie, stored as an ISO-8601 string.
     */
    public String cookieCreationInstant;

    /**
     * Max age of the cookie in seconds.
     */
    public Long cookieMaxAge;

    /**
     * usernameOption empty skips the user check; the server must always match.
     */
    public boolean isValid(Optional<String> usernameOption, String serverOption) {
      // If we don't have critical components, then we should consider our
      // saved information unusable.
      if (Strings.isNullOrEmpty(cookieValue) || Strings.isNullOrEmpty(username)
        || Strings.isNullOrEmpty(server)) {
        return false;
      }

      // If the current cookie was generated for another user than the
      // requested one, it's no longer valid.
      if (usernameOption.isPresent() && !username.equalsIgnoreCase(usernameOption.get())) {
        return false;
      }

      // If the target server has changed, then re-authentication is
      // necessary, regardless of whether the cookie is still valid.
      if (!serverOption.contains((":"))) {
        // Apply the default port when none is given.
        serverOption = String.format("%s:%d", serverOption, ServerApi.DEFAULT_PORT);
      }

      if (!server.equalsIgnoreCase(serverOption)) {
        return false;
      }

      // If the cookie has expired, there's no way we can leverage it,
      // so we need to generate a brand new one.
      if (hasExpired()) {
        return false;
      }

      return true;
    }

    public boolean hasExpired() {
      // Expired from the exact moment of creation plus max age; e.g. created 10:00:00 with max age
      // 3600 expires at 11:00:00. A null creation or max age throws.
      return !Instant.now().isBefore(
          Instant.parse(cookieCreationInstant).plus(cookieMaxAge, ChronoUnit.SECONDS)
      );
    }

    public HttpCookie toJavaCookie() {
      final HttpCookie cookie = new HttpCookie(this.cookieName, this.cookieValue);
      cookie.setDomain(this.cookieDomain);
      cookie.setMaxAge(this.cookieMaxAge);
      return cookie;
    }

    public SessionData mergeWith(SessionData other) {
      // A null field in other keeps the current value, so a partial update never clears fields.
      this.username = other.username == null ? this.username : other.username;
      this.server = other.server == null ? this.server : other.server;
      this.controllerLogDir = other.controllerLogDir == null
        ? this.controllerLogDir : other.controllerLogDir;
      this.cookieName = other.cookieName == null ? this.cookieName : other.cookieName;
      this.cookieValue = other.cookieValue == null ? this.cookieValue : other.cookieValue;
      this.cookieDomain = other.cookieDomain == null ? this.cookieDomain : other.cookieDomain;
      this.cookieCreationInstant = other.cookieCreationInstant == null
          ? this.cookieCreationInstant : other.cookieCreationInstant;
      this.cookieMaxAge = other.cookieMaxAge == null ? this.cookieMaxAge : other.cookieMaxAge;
      return this;
    }

    /**
     * Kept out of JSON so the derived path is not written to the session file.
     */
    @JsonIgnore
    public Optional<String> getControllerLogFile(){
      if(!StringUtils.isBlank(this.controllerLogDir)){
        // Gives a glob such as "<dir>/tabadmincontroller_*.log", not a real file name.
        return Optional.of(Paths.get(this.controllerLogDir).toString() + File.separator +
          "tabadmincontroller_*.log");
      } else {
        return Optional.empty();
      }
    }
  }

}
