package com.elverel.pfc.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreflightCheckRunnerTest {
    @TempDir
    Path m_dir;

    private final PreflightCheckBase.ICallback m_callback = mock(PreflightCheckBase.ICallback.class);

    /**
     * keysAndValues alternate key and value; an odd count fails on the last key.
     */
    private static PreflightCheckRunParameters parameters(Check check, String... keysAndValues) {
        PreflightCheckParameters parameters = new PreflightCheckParameters();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        PreflightCheckRunParameters runParameters = new PreflightCheckRunParameters();
        runParameters.put(check, parameters);
        return runParameters;
    }

    @Test
    void portsCheckFailsOnAPortInUseAndPassesOnAFreeOne() throws Exception {
        // Port 0 lets the OS pick a free loopback port; keeping this socket open during the check
        // makes that port in use.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(Set.of("ports"),
                    parameters(Check.ports, "httpd", "127.0.0.1:" + taken.getLocalPort()), m_callback);

            // Results name checks by display name "Ports", while the request uses the name
            // "ports".
            assertEquals(Set.of("Ports"), results.getChecksRun());
            assertEquals(Set.of("Ports"), results.getChecksFailed());
            verify(m_callback).error(eq("Ports"), contains("httpd"));
        }
        int free;
        // Closing the probe before the check frees the port it was given.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = probe.getLocalPort();
        }
        PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(Set.of("ports"),
                parameters(Check.ports, "httpd", "127.0.0.1:" + free), m_callback);
        assertEquals(Set.of(), results.getChecksFailed());
    }

    @Test
    void aCheckThatCannotCompleteIsWarnedNotFailed() {
        // "localhost:null" is what the parameters builder makes of an unset port.
        PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(Set.of("ports"),
                parameters(Check.ports, "postgres", "localhost:null"), m_callback);

        // A port that can't be parsed stops the check from completing, which ends as a warning,
        // not a failure.
        assertEquals(Set.of("Ports"), results.getChecksWarned());
        assertEquals(Set.of(), results.getChecksFailed());
    }

    @Test
    void permissionsCheckLooksAtTheFolderANewDirectoryWouldBeMadeIn() {
        // datadir doesn't exist yet, so its nearest existing parent, the writable temp directory,
        // is what gets checked.
        PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(Set.of("permissions"),
                parameters(Check.permissions, "installdir", m_dir.toString(),
                        "datadir", m_dir.resolve("not/yet/made").toString()), m_callback);

        assertEquals(Set.of("Permissions"), results.getChecksRun());
        assertEquals(Set.of(), results.getChecksFailed());
    }

    @Test
    void anUnknownCheckIsRefused() {
        // An unknown check name throws rather than being skipped.
        assertThrows(IllegalArgumentException.class, () -> new PreflightCheckRunner()
                .performPreflightChecks(Set.of("nonsense"), new PreflightCheckRunParameters(), m_callback));
    }
}
