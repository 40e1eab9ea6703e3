/*
 * Checks cloud-platform detection against a local HTTP server that plays the metadata endpoint.
 * The server is reached through a system property that names the metadata host. Each test sets
 * that property, and the after-each step puts back the value the build started with and stops the
 * server.
 */
package com.elverel.tabadmin.telemetry.cloudplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CloudPlatformDiscoveryTest {

    // The build's own loopback setting, put back after each test
    private final String m_buildSetting = System.getProperty(CloudPlatformDiscovery.METADATA_HOST_PROPERTY);
    private HttpServer m_server;

    @AfterEach
    void stop() {
        // Clears the property if the build had not set it, so a port from one test never carries
        // over into the next.
        if (m_buildSetting == null) {
            System.clearProperty(CloudPlatformDiscovery.METADATA_HOST_PROPERTY);
        } else {
            System.setProperty(CloudPlatformDiscovery.METADATA_HOST_PROPERTY, m_buildSetting);
        }
        if (m_server != null) {
            m_server.stop(0);
        }
    }

    /** A local metadata server that answers 200 only at the given path and query. */
    private List<String> serveMetadataAt(String pathAndQuery) throws Exception {
        // The handler runs on the server's threads while the test reads the list, so a thread-safe
        // list records the requests.
        List<String> requests = new CopyOnWriteArrayList<>();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", exchange -> {
            String target = exchange.getRequestURI().toString();
            // Each request is logged as its URI plus the value of its Metadata header, so the
            // assertions also check that the header was sent.
            requests.add(target + " Metadata=" + exchange.getRequestHeaders().getFirst("Metadata"));
            // Only an exact match of path and query gets 200, and everything else gets 404; -1
            // means no response body.
            exchange.sendResponseHeaders(target.equals(pathAndQuery) ? 200 : 404, -1);
            exchange.close();
        });
        m_server.start();
        // Discovery is pointed at this server by host and port through the property.
        System.setProperty(CloudPlatformDiscovery.METADATA_HOST_PROPERTY, "127.0.0.1:" + m_server.getAddress().getPort());
        return requests;
    }

    @Test
    void reportsTheFirstPlatformWhoseEndpointAnswers() throws Exception {
        // Only the Azure metadata path answers, so the AWS probe before it gets a 404.
        List<String> requests = serveMetadataAt("/metadata/instance?api-version=2019-06-01");

        assertEquals("azure", CloudPlatformDiscovery.reportPlatformForTelemetry());
        // AWS is probed first and GCP, after the match, not at all.
        assertEquals(List.of("/latest/meta-data/ Metadata=true", "/metadata/instance?api-version=2019-06-01 Metadata=true"),
                requests);
    }

    @Test
    void gcpIsProbedAtTheRootAndA404IsNoMatch() throws Exception {
        serveMetadataAt("/");

        // The GCP probe goes to the root, which answers 200. The AWS probe goes to its own path,
        // gets a 404, and so does not match.
        assertTrue(CloudPlatformDiscovery.validate(CloudPlatformFlavor.GCP));
        assertFalse(CloudPlatformDiscovery.validate(CloudPlatformFlavor.AWS));
    }

    @Test
    void nothingListeningIsNotApplicable() throws Exception {
        // Binds a free loopback port and closes it right away, so the port is known to have
        // nothing listening.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty(CloudPlatformDiscovery.METADATA_HOST_PROPERTY, "127.0.0.1:" + port);

        // With the connection refused, no platform matches and the result is "not_applicable".
        assertEquals("not_applicable", CloudPlatformDiscovery.reportPlatformForTelemetry());
    }
}
