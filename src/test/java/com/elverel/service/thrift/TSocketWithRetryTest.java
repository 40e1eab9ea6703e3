/*
 * Checks TSocketWithRetry's retrying open: it must keep trying until a late server starts
 * listening, and it must throw TTransportException once its attempts are used up with nothing
 * listening.
 */
package com.elverel.service.thrift;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.apache.thrift.transport.TTransportException;
import org.junit.jupiter.api.Test;

class TSocketWithRetryTest {

    private static int freePort() throws Exception {
        // Binding to loopback and closing at once yields a port that is free to bind again.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void openRetriesUntilServerListens() throws Exception {
        int port = freePort();
        // The server binds only after 500 ms, so the first connection attempts are refused.
        CompletableFuture<ServerSocket> server = CompletableFuture.supplyAsync(() -> {
            try {
                Thread.sleep(500);
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The retry settings here, 20 and 100 ms, must outlast the 500 ms delay, or open fails
        // before anything listens.
        TSocketWithRetry socket = new TSocketWithRetry("127.0.0.1", port, 1000, 20, Duration.ofMillis(100));
        try {
            socket.open();
            assertTrue(socket.isOpen());
        } finally {
            socket.close();
            // server.get() waits for the bind to finish, so the server socket is closed even when
            // open failed early.
            server.get().close();
        }
    }

    @Test
    void openFailsAfterLastAttempt() throws Exception {
        TSocketWithRetry socket = new TSocketWithRetry("127.0.0.1", freePort());
        // Three tries 10 ms apart keep the failing case fast.
        socket.setRetry(3, Duration.ofMillis(10));
        assertThrows(TTransportException.class, socket::open);
    }
}
