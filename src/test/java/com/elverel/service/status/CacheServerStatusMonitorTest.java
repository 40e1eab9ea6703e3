/*
 * Checks how a cache server's ping reply becomes a process status, first through the factory alone
 * and then through a monitor aimed at a port with no listener.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.ServiceProcessStatus;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class CacheServerStatusMonitorTest
{
    @Test
    void pingRepliesMapToStates()
    {
        CacheServerStatusFactory factory = new CacheServerStatusFactory();

        // The expected mapping is "PONG" to ACTIVE, "LOADING" to STATUS_UNAVAILABLE, and no reply
        // (null) to DOWN; null is accepted as the second argument.
        assertEquals(ServiceProcessStatus.ACTIVE, factory.createStatus(new CacheServerStatusContext("PONG"), null).getProcessStatus());
        assertEquals(ServiceProcessStatus.STATUS_UNAVAILABLE,
            factory.createStatus(new CacheServerStatusContext("LOADING"), null).getProcessStatus());
        assertEquals(ServiceProcessStatus.DOWN, factory.createStatus(new CacheServerStatusContext(null), null).getProcessStatus());
    }

    @Test
    void unreachableCacheServerIsDown() throws Exception
    {
        // Binding port 0 lets the OS pick a free port, and closing the socket straight away leaves
        // that port with no listener, so the monitor's connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        assertEquals(ServiceProcessStatus.DOWN,
            new CacheServerStatusMonitor<>(new CacheServerStatusFactory(), port, 2000, null).getStatus().getProcessStatus());
    }
}
