/*
 * Checks that the file store status monitor turns the node state reported by a status service into
 * a process status. statusService starts a one-shot server on a free port that reads a "status"
 * line and replies with a JSON record carrying the requested state. statusFor connects a monitor
 * to it through a StatusClientSpi connect function and returns the monitor's status. The last test
 * aims a monitor at a closed port and expects DOWN.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.tdfs.filestore.status.StatusClientSpi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FileStoreStatusMonitorTest
{
    /** Answers one status request of the file store status service with the given state. */
    private static ServerSocket statusService(String state) throws Exception
    {
        ServerSocket server = new ServerSocket(0);
        // The thread serves only the first connection, so each statusFor call needs its own
        // server, and any first line other than "status" gets no reply.
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8))
            {
                if ("status".equals(in.readLine()))
                {
                    // Only the state varies between calls; transfersPending and the syncStatus
                    // block are fixed sample values.
                    out.println("{\"state\":\"" + state + "\",\"transfersPending\":3,\"syncStatus\":"
                        + "{\"foldersFailed\":0,\"foldersSynced\":5,\"totalFolders\":5,\"syncTimestamp\":1}}");
                }
            }
            catch (Exception e)
            {
                // the test's assertion reports it
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive after the tests
        // finish.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static ServiceInstanceStatus statusFor(String state) throws Exception
    {
        // The server socket is closed when getStatus returns, so the monitor must have read its
        // reply by then.
        try (ServerSocket server = statusService(state))
        {
            return new FileStoreStatusMonitor<>(new FileStoreStatusFactory(), new StatusClientSpi()::connect,
                "localhost", server.getLocalPort()).getStatus();
        }
    }

    @Test
    void nodeStatesMapToProcessStatuses() throws Exception
    {
        // DECOMMISSIONING_READ_ONLY is expected to count as ACTIVE, while ACTIVE_SYNCING must
        // reach the details code unchanged.
        assertEquals(ServiceProcessStatus.ACTIVE, statusFor("DECOMMISSIONING_READ_ONLY").getProcessStatus());
        assertEquals(ServiceProcessStatus.STATUS_UNAVAILABLE, statusFor("STATUS_NOT_AVAILABLE").getProcessStatus());
        assertEquals(ServiceProcessStatus.DOWN, statusFor("DOWN").getProcessStatus());
        assertEquals("ACTIVE_SYNCING", statusFor("ACTIVE_SYNCING").getDetails().getCode());
    }

    @Test
    void unreachableStatusServiceIsDown() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        // This uses the shorter constructor, which takes only the factory and the port.
        ServiceInstanceStatus status = new FileStoreStatusMonitor<>(new FileStoreStatusFactory(), port).getStatus();

        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
    }
}
