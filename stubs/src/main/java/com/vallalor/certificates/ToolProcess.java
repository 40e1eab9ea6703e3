// Part of the stand-in for the vallalor certificates library (not served by any registry): runs
// the real keytool and openssl executables.
package com.vallalor.certificates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of a command line tool with its output.
 */
final class ToolProcess {
    private static final Logger s_logger = LoggerFactory.getLogger(ToolProcess.class);

    final int m_exitCode;
    final String m_output;

    private ToolProcess(int exitCode, String output) {
        m_exitCode = exitCode;
        m_output = output;
    }

    /**
     * Runs the command with no input, waiting for it to end.
     *
     * @param command the executable and its arguments
     * @param environment extra environment variables (e.g. passwords kept off the command line)
     */
    static ToolProcess run(List<String> command, Map<String, String> environment) throws IOException, InterruptedException {
        s_logger.debug("Running {} {}", command.get(0), command.size() > 1 ? command.get(1) : "");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exitCode = process.waitFor();
        return new ToolProcess(exitCode, output.toString(StandardCharsets.UTF_8));
    }
}
