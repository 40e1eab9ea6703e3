/*
 * Checks that Session writes its login file with owner-only read and write, creating the missing
 * parent directory. It also checks that the saved data is valid only for its own user and server,
 * and only while the cookie's lifetime lasts.
 */
package com.elverel.tabadmin.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {

  @TempDir
  Path m_dir;

  @Test
  void persistedSessionIsOwnerOnlyAndValidForItsUserServerAndLifetime() throws Exception {
    // The "sessions" directory does not exist yet, so persistData must create it.
    Path file = m_dir.resolve("sessions").resolve("session.json");
    Session session = new Session(file);
    HttpCookie cookie = new HttpCookie("AUTH_COOKIE", "token1");
    cookie.setMaxAge(3600);

    session.persistData("admin", "node1:8850", cookie, Instant.now());

    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    Session.SessionData data = session.readData();
    // The user check ignores case ("ADMIN" against "admin"), and the host "node1" without a port
    // matches the stored "node1:8850".
    assertTrue(data.isValid(Optional.of("ADMIN"), "node1"));
    assertFalse(data.isValid(Optional.of("other"), "node1:8850"));
    assertFalse(data.isValid(Optional.empty(), "node2:8850"));

    // A login time an hour back with a 3600 s max age puts expiry at the present moment, so the
    // session must already be invalid.
    session.persistData("admin", "node1:8850", cookie, Instant.now().minusSeconds(3600));
    assertFalse(session.readData().isValid(Optional.empty(), "node1:8850"));
  }
}
