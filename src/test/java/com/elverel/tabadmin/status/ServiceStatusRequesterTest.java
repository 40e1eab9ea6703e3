/*
 * Tests how ServiceStatusRequester turns a service's status into a ServiceInstanceStatus. The
 * mocked environment points every directory at one temp directory and loads its manifest from JSON
 * written there. Two sources are tried: a status command named in the manifest's actions, and a
 * status query service taken from a registry. The tests check that command output is parsed, that
 * a caller can forbid the command, and that a query which never returns is reported unavailable
 * and interrupted once the configured timeout has passed.
 */
package com.elverel.tabadmin.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManifest;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.TcpStatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceStatusRequesterTest {

    @TempDir
    Path m_dir;

    private ServiceEnvironment environment(String manifestJson) throws Exception {
        // The manifest must exist before the stub below, because loadJson runs when getManifest is
        // stubbed, not when it is called; later writes to manifest.json are never seen.
        Files.writeString(m_dir.resolve("manifest.json"), manifestJson);
        ServiceEnvironment environment = mock(ServiceEnvironment.class);
        // Name "vizqlserver" with index 0 is what the tests later expect to see as the instance
        // name "vizqlserver_0".
        when(environment.getIdentity()).thenReturn(new ServiceIdentity("vizqlserver", "2024.1.0", 0));
        when(environment.getManifest()).thenReturn(ServiceManifest.loadJson(m_dir.resolve("manifest.json")));
        // Every directory is the temp directory, so ${serviceDir}/status.sh in a manifest resolves
        // to the script a test writes there.
        when(environment.getServiceDir()).thenReturn(m_dir);
        when(environment.getConfigDir()).thenReturn(m_dir);
        when(environment.getDataDir()).thenReturn(m_dir);
        when(environment.getTempDir()).thenReturn(m_dir);
        when(environment.getLogDir()).thenReturn(m_dir);
        when(environment.getBinDir()).thenReturn(m_dir);
        return environment;
    }

    /**
     * The timeout is stored as a string property under the requester's own key; with no services
     * given, the registry is empty and only a manifest status action can answer.
     */
    private static ServiceStatusRequester requester(long timeoutMillis, IStatusQueryService<?>... services) {
        Properties properties = new Properties();
        properties.setProperty(ServiceStatusRequester.STATUS_TIMEOUT_CONFIG_KEY, Long.toString(timeoutMillis));
        return new ServiceStatusRequester(IConfiguration.getIConfigurationFromProperties(properties),
                new StatusQueryServiceRegistry(List.of(services)));
    }

    @Test
    void statusCommandOutputIsReadFromItsJsonUnlessTheCallerForbidsTheCommand() throws Exception {
        ServiceEnvironment environment = environment("{\"actions\":{\"status\":\"sh ${serviceDir}/status.sh\"}}");
        Path script = m_dir.resolve("status.sh");
        // A plain text line comes before the JSON line, so the DEGRADED assertion shows the
        // requester finds the JSON within mixed output.
        Files.writeString(script, "echo 'checking vizqlserver'\necho '{\"processStatus\":\"DEGRADED\"}'\n");
        ServiceStatusRequester requester = requester(10000);

        // The second argument true lets the status command run.
        ServiceInstanceStatus status = requester.executeStatusRequest(environment, true).get();
        assertEquals(ServiceProcessStatus.DEGRADED, status.getProcessStatus());
        assertEquals("vizqlserver_0", status.getInstanceName());
        assertEquals("2024.1.0", status.getVersion());

        // The script is rewritten between calls, which works because each request runs the script
        // again instead of reusing earlier output.
        Files.writeString(script, "echo 'no status here'\n");
        assertEquals("No JSON content in status response",
                requester.executeStatusRequest(environment, true).get().getDetails().getMessage());
        // With false the command is forbidden, so the same manifest gives STATUS_UNAVAILABLE
        // instead of reading the script.
        assertEquals(ServiceProcessStatus.STATUS_UNAVAILABLE,
                requester.executeStatusRequest(environment, false).get().getProcessStatus());
    }

    @Test
    void hungStatusQueryEndsUnavailableAfterTheConfiguredTimeout() throws Exception {
        // Sleeps 5000 ms, fifty times the 100 ms timeout used below, and restores the interrupt
        // flag if woken early.
        IStatusQueryService<TcpStatusQueryDataType> hung = new IStatusQueryService<TcpStatusQueryDataType>() {
            @Override
            public Optional<ServiceInstanceStatus> execute(TcpStatusQueryDataType query, ServiceEnvironment environment) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Optional.empty();
            }
        };

        // The manifest declares a tcp status query and no status action, so only the hung service
        // can answer.
        ServiceInstanceStatus status = requester(100, hung)
                .executeStatusRequest(environment("{\"statusQuery\":{\"type\":\"tcp\"}}"), true).get();

        assertEquals(ServiceProcessStatus.STATUS_UNAVAILABLE, status.getProcessStatus());
        // The message carries the configured timeout, here 100, in milliseconds.
        assertEquals("Unable to retrieve status after 100 milliseconds", status.getDetails().getMessage());
        assertEquals("vizqlserver_0", status.getInstanceName());
    }

    @Test
    void hungStatusQueryIsInterruptedAfterTheTimeout() throws Exception {
        // Counted down only inside the catch, so it reaches zero only if the sleeping query thread
        // is interrupted.
        CountDownLatch interrupted = new CountDownLatch(1);
        IStatusQueryService<TcpStatusQueryDataType> hung = new IStatusQueryService<TcpStatusQueryDataType>() {
            @Override
            public Optional<ServiceInstanceStatus> execute(TcpStatusQueryDataType query, ServiceEnvironment environment) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return Optional.empty();
            }
        };

        // The returned status is ignored; this test checks only what happens to the query thread.
        requester(100, hung).executeStatusRequest(environment("{\"statusQuery\":{\"type\":\"tcp\"}}"), true);

        // Two seconds is well under the 5000 ms sleep, so the latch can open in time only through
        // an interrupt.
        assertTrue(interrupted.await(2, TimeUnit.SECONDS), "the timed-out query was not interrupted");
    }
}
