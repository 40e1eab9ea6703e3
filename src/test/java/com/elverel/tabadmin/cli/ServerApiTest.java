/*
 * Checks the ServerApi client against a local HTTPS server that answers in place of the
 * controller. One test logs in, fetches a job, and checks that the cookie from the login reply
 * goes out on the next request and that the session then counts as valid. Another expects a
 * ConnectionException naming host and port when nothing listens. The last expects input checks to
 * fail before any request is sent.
 */
package com.elverel.tabadmin.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabadmin.ConnectionException;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerApiTest {

  @TempDir
  Path m_dir;

  @Test
  void logsInThenSendsTheSessionCookieWithEachRequest() throws Exception {
    // The handler runs on the server's threads while the test thread reads the list, hence a
    // thread-safe list.
    List<String> requests = new CopyOnWriteArrayList<>();
    try (LocalControllerServer server = LocalControllerServer.start(m_dir, exchange -> {
      // Records method, path and Cookie header; the header value is null when the request has
      // none.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
          + exchange.getRequestHeaders().getFirst("Cookie"));
      if (exchange.getRequestURI().getPath().endsWith("/login")) {
        // The login reply sets AUTH_COOKIE with a one-hour lifetime and returns 204 with no body.
        exchange.getResponseHeaders().add("Set-Cookie", "AUTH_COOKIE=token1; Max-Age=3600; Path=/");
        LocalControllerServer.respond(exchange, 204, null);
      } else {
        AsyncJobType job = new AsyncJobType();
        job.setId(7);
        job.setStatus(JobStatusType.Succeeded);
        LocalControllerServer.respond(exchange, 200, new TsmResponse().setAsyncJob(job));
      }
    })) {
      // The session file lives in the temp directory, so the login is not saved anywhere outside
      // the test.
      ServerApi api = server.newServerApi(new Session(m_dir.resolve("session.json")));

      api.login("admin", "secret");
      AsyncJobType job = api.getAsyncJob(7);

      assertEquals(7, job.getId());
      // The login request must carry no cookie and the job request must carry the one from the
      // login; both paths sit under /api/0.5.
      assertEquals(List.of("POST /api/0.5/login null", "GET /api/0.5/asyncJobs/7 AUTH_COOKIE=token1"), requests);
      assertTrue(api.sessionIsValid(Optional.of("admin")));
    }
  }

  @Test
  void unreachableControllerRaisesConnectionException() throws Exception {
    ServerApi api = LocalControllerServer.newUnreachableServerApi();

    ConnectionException ex = assertThrows(ConnectionException.class, () -> api.getAsyncJob(1));
    // The exception's host and port must join as host:port to match getServerString.
    assertEquals(api.getServerString(), ex.getHost() + ":" + ex.getPort());
  }

  @Test
  void rejectsBadInputBeforeAnyRequest() throws Exception {
    // Port 1 is never contacted, because both failures must arise before any connection.
    ServerApi api = new ServerApi.Builder().withHost("localhost").withPort(1).build();
    // Eight Base64 characters hold at most six bytes, well short of the 32 the key check requires.
    Path key = Files.writeString(m_dir.resolve("key.txt"), "c2hvcnQ=\n");

    // An empty TsmRequest has no configuration, topology or schedules, so doImport refuses it.
    assertEquals("The request holds no configuration, topology or schedules.",
        assertThrows(ReportableException.class, () -> api.doImport(new TsmRequest())).getMessage());
    assertEquals("The encryption key must be 32 bytes in Base64.",
        assertThrows(ReportableException.class, () -> api.getAndValidateKey(key)).getMessage());
  }
}
