package com.elverel.tabadmin.cli;

import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test support: an HTTPS server on loopback, with a self-signed certificate for "localhost", that
 * answers the client library's requests in place of the controller.
 */
public final class LocalControllerServer implements AutoCloseable {
  private final HttpsServer m_server;

  private LocalControllerServer(HttpsServer server) {
    m_server = server;
  }

  /**
   * Starts the server on a free loopback port.
   *
   * @param dir where the server's key store is made
   * @param handler answers every request
   */
  public static LocalControllerServer start(Path dir, HttpHandler handler) throws Exception {
    // Each test directory gets its own key store.
    Path keyStorePath = dir.resolve("server.p12");
    // The JDK's own keytool makes the key, so no other tool is needed. The certificate names
    // localhost, the host the clients use, and is valid for 2 days. Its output is discarded so it
    // cannot fill a pipe and block.
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStorePath.toString(), "-storepass", "changeit")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // A non-zero exit means there is no usable key store, so the server fails to start here.
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStorePath)) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, "changeit".toCharArray());
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // No trust managers are given, so the server asks for no client certificate.
    sslContext.init(keyManagers.getKeyManagers(), null, null);

    // Port 0 picks a free port; a backlog of 0 means the system default.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    // Every path goes to the one handler.
    server.createContext("/", handler);
    server.start();
    return new LocalControllerServer(server);
  }

  /**
   * @param session where the client keeps its login
   * @return a client of this server
   */
  public ServerApi newServerApi(Session session) throws Exception {
    // Certificate checks are skipped because the server's certificate is self-signed.
    return new ServerApi.Builder().withHost("localhost").withPort(m_server.getAddress().getPort())
        .withSkipCertValidation().withSession(session).build();
  }

  /**
   * @return a client of a loopback port that nothing listens on
   */
  public static ServerApi newUnreachableServerApi() throws Exception {
    int freePort;
    // The port is released before the client is built, so nothing listens on it unless another
    // process takes it.
    try (ServerSocket socket = new ServerSocket(0)) {
      freePort = socket.getLocalPort();
    }
    return new ServerApi.Builder().withHost("localhost").withPort(freePort).withSkipCertValidation().build();
  }

  /**
   * Sends a JSON response, or an empty one when body is null.
   */
  public static void respond(HttpExchange exchange, int status, TsmResponse body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : ServerApi.getObjectMapper().writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    // A length of -1 sends no body; 0 would mean a chunked body of any length.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    // Closing the body stream ends the exchange.
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    // A delay of 0 stops the server without waiting for open exchanges.
    m_server.stop(0);
  }
}
