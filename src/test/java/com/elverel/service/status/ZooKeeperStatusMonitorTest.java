/*
 * Checks the ZooKeeper status monitor against a real in-process ZooKeeper server and against a
 * closed port. With a server running, the "ruok" probe should come back "imok", giving ACTIVE with
 * that reply as the details code. With nothing listening, the status should be DOWN and carry a
 * failure message.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZooKeeperStatusMonitorTest
{
    @Test
    void ruokAnsweredImokIsActive(@TempDir Path dataDir) throws Exception
    {
        // A real ZooKeeper 3.6 server (curator-test 4.3's TestingServer does not start with 3.6).
        System.setProperty("zookeeper.4lw.commands.whitelist", "ruok");
        // The "ruok" whitelist property is set before the server starts. The temp directory holds
        // both snapshots and logs, with a 2000 ms tick.
        ZooKeeperServer server = new ZooKeeperServer(dataDir.toFile(), dataDir.toFile(), 2000);
        // Port 0 picks a free port, read back through getLocalPort, and 10 caps client
        // connections.
        ServerCnxnFactory connections = ServerCnxnFactory.createFactory(0, 10);
        connections.startup(server);
        try
        {
            ServiceInstanceStatus status = new ZooKeeperStatusMonitor<>(
                new ZooKeeperStatusFactory(), "localhost", connections.getLocalPort(), null).getStatus();

            assertEquals(ServiceProcessStatus.ACTIVE, status.getProcessStatus());
            assertEquals("imok", status.getDetails().getCode());
        }
        finally
        {
            // Shutdown sits in finally so a failed assertion still releases the port and the
            // server threads.
            connections.shutdown();
            server.shutdown();
        }
    }

    @Test
    void noServerIsDownWithTheFailure() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        // Binding port 0 and then closing the socket leaves a port with no listener; the shorter
        // constructor takes only the factory and the port.
        ServiceInstanceStatus status = new ZooKeeperStatusMonitor<>(new ZooKeeperStatusFactory(), port).getStatus();

        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
        assertNotNull(status.getDetails().getMessage());
    }
}
