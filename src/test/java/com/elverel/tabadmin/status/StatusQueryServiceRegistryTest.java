/*
 * Checks that a status-query registry returns the service registered for each query data type. The
 * TCP service found this way is run against a real listening socket and reports the process as
 * active. A query type with no registered service is rejected with an IllegalArgumentException.
 */
package com.elverel.tabadmin.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.JmxStatusQueryDataType;
import com.elverel.service.status.TcpStatusQueryDataType;

import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class StatusQueryServiceRegistryTest
{
    /** A helper that knows only the status port. */
    private static IStatusQueryHelper helperWithStatusPort(int port)
    {
        // Apart from the status port, every lookup is empty and the target id is null, so a probe
        // can only reach the port given here.
        return new IStatusQueryHelper()
        {
            @Override
            public Optional<Integer> getStatusPort(ServiceEnvironment environment)
            {
                return Optional.of(port);
            }

            @Override
            public String getTargetId(ServiceEnvironment environment)
            {
                return null;
            }

            @Override
            public List<String> getGatewayHosts()
            {
                return List.of();
            }

            @Override
            public Optional<Integer> getPort(ServiceEnvironment environment, String portName)
            {
                return Optional.empty();
            }

            @Override
            public Optional<Integer> getZookeeperClientPort(ServiceEnvironment environment, boolean isTLS)
            {
                return Optional.empty();
            }
        };
    }

    @Test
    void queryTypeSelectsItsServiceWhichProbesThePort() throws Exception
    {
        // Port 0 lets the OS pick a free port, and the socket keeps listening for the whole try
        // block so the TCP probe has something to connect to.
        try (ServerSocket listening = new ServerSocket(0))
        {
            IStatusQueryHelper helper = helperWithStatusPort(listening.getLocalPort());
            TcpStatusQueryService tcp = new TcpStatusQueryService(helper);
            StatusQueryServiceRegistry registry = new StatusQueryServiceRegistry(List.of(tcp, new HttpStatusQueryService(helper)));

            // The registry hands back the same instance it was given, chosen by the type of the
            // query data object.
            assertSame(tcp, registry.getService(new TcpStatusQueryDataType()));
            // The probe connects to the socket opened above, so the process is reported ACTIVE.
            assertEquals(ServiceProcessStatus.ACTIVE,
                registry.getService(new TcpStatusQueryDataType()).execute(new TcpStatusQueryDataType(), null).get().getProcessStatus());
            // For HTTP only the class is compared, because that service instance is not kept in a
            // variable.
            assertEquals(HttpStatusQueryService.class, registry.getService(new HttpStatusQueryDataType()).getClass());
        }
    }

    @Test
    void queryTypeWithoutServiceIsRejected()
    {
        // The helper's port 1 is never probed, since this test only asks the registry to look up a
        // service.
        StatusQueryServiceRegistry registry = new StatusQueryServiceRegistry(List.of(new TcpStatusQueryService(helperWithStatusPort(1))));

        // Only a TCP service is registered, so a JMX query type has no match and is rejected.
        assertThrows(IllegalArgumentException.class, () -> registry.getService(new JmxStatusQueryDataType()));
    }
}
