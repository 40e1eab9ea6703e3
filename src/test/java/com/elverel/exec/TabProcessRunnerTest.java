package com.elverel.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class TabProcessRunnerTest {

    @Test
    void collectsOutputAndExitCodeOfCommandLine() throws Exception {
        StringBuilder output = new StringBuilder();
        // The quoted script stays one argument to sh; exit code 3 is returned by execute, not
        // thrown.
        int exitCode = TabProcessRunner.newInstance()
                .withCommandLine("/bin/sh -c \"echo one; echo two; exit 3\"")
                .withLineProcessor(new StringSinkProcessor(output, false))
                .execute(Duration.ofSeconds(30));

        assertEquals(3, exitCode);
        assertEquals("one\ntwo\n", output.toString());
    }

    @Test
    void timeoutKillsProcess() throws Exception {
        TabProcessRunner runner = TabProcessRunner.newInstance().withCommands("sleep", "30");
        assertThrows(TimeoutException.class, () -> runner.execute(Duration.ofMillis(200)));
        // The timeout must have killed the process, so it ends well within 5 seconds rather than
        // sleeping the full 30.
        assertTrue(runner.getProcess().waitFor(5, TimeUnit.SECONDS));
    }
}
