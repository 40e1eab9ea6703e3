/*
 * Tests ThriftStatusQueryService against real local ports in three cases: a Thrift server that
 * answers with a fixed status, a port that was closed before the query, and a socket that accepts
 * a connection but never replies. Every test goes through queryPort, which mocks the helper and
 * the query data so that the service queries the given port over the port transport. The answered
 * status must come back unchanged, and both unreachable cases must come back as DOWN rather than
 * as an exception or an empty result.
 */
package com.elverel.tabadmin.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.ThriftStatusQueryDataType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.jupiter.api.Test;

class ThriftStatusQueryServiceTest
{
    private static Optional<ServiceInstanceStatus> queryPort(int port)
    {
        // The helper is stubbed for this exact environment mock, so the service resolves its
        // status port to the port under test.
        IStatusQueryHelper helper = mock(IStatusQueryHelper.class);
        ServiceEnvironment environment = mock(ServiceEnvironment.class);
        when(helper.getStatusPort(environment)).thenReturn(Optional.of(port));
        ThriftStatusQueryDataType data = mock(ThriftStatusQueryDataType.class);
        // The port transport type makes the service use the port from the helper, which is the
        // path these tests exercise.
        when(data.getTransportType()).thenReturn(ThriftStatusQueryDataType.ThriftStatusQueryType.port);
        return new ThriftStatusQueryService(helper, null).execute(data, environment);
    }

    @Test
    void reportsTheStatusTheServiceAnswers() throws Exception
    {
        ServiceInstanceStatus answer = ServiceInstanceStatusBuilder.newInstance()
            .withProcessStatus(ServiceProcessStatus.BUSY)
            .withDetailMessage("indexing")
            .withMicroservices(Map.of("search", ServiceProcessStatus.ACTIVE))
            .build();
        // Port 0 lets the OS pick a free port, which the test reads back with
        // getServerSocket().getLocalPort().
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 0));
        TServer server = new TSimpleServer(new TServer.Args(socket).processor(new StatusService.Processor<>(() -> answer)));
        // serve blocks until stopped, so it runs on its own thread. The stop in the finally block
        // ends it even when the assertion fails.
        new Thread(server::serve).start();
        try
        {
            assertEquals(answer, queryPort(socket.getServerSocket().getLocalPort()).get());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    void unreachableServiceIsDown() throws Exception
    {
        int port;
        // Binds a free port and closes it at once, so the port is almost certainly unused and the
        // connection is refused when queried.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
        {
            port = unused.getLocalPort();
        }

        assertEquals(ServiceProcessStatus.DOWN, queryPort(port).get().getProcessStatus());
    }

    @Test
    void serviceThatNeverAnswersIsDown() throws Exception
    {
        // The connection is taken into the backlog, but nothing ever answers the status call.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
        {
            // The socket is never accepted, yet a connect still succeeds through the backlog of 1.
            // assertTimeoutPreemptively aborts after 30 seconds, so the service must give up and
            // report DOWN on its own before then.
            assertEquals(ServiceProcessStatus.DOWN, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> queryPort(silent.getLocalPort())).get().getProcessStatus());
        }
    }
}
