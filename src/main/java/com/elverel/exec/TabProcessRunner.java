package com.elverel.exec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external process, feeding each line of its output (standard error merged into standard
 * output) to a line processor. A runner can be reused: each execution starts a new process with the
 * commands set last.
 */
public class TabProcessRunner {
    private static final Logger s_logger = LoggerFactory.getLogger(TabProcessRunner.class);

    private List<String> m_commands = ImmutableList.of();
    private boolean m_useShell;
    private ILineProcessor m_lineProcessor;
    private boolean m_lightLogging;
    /**
     * Replaced by each execution, so it always refers to the latest process.
     */
    private Process m_process;

    private TabProcessRunner() {
    }

    /**
     * @return a runner with no command yet
     */
    public static TabProcessRunner newInstance() {
        return new TabProcessRunner();
    }

    /**
     * Sets the program and its arguments, run without a shell.
     */
    public TabProcessRunner withCommands(String... commands) {
        return withCommands(Arrays.asList(commands), false);
    }

    /**
     * Sets the program and its arguments, run without a shell.
     */
    public TabProcessRunner withCommands(List<String> commands) {
        return withCommands(commands, false);
    }

    /**
     * Sets the program and its arguments.
     *
     * @param commands the program and its arguments
     * @param useShell whether to run them through the system shell
     */
    public TabProcessRunner withCommands(List<String> commands, boolean useShell) {
        // Null and empty lists are rejected here, so the state check in executeAsync fails only
        // when no command was ever set.
        Preconditions.checkArgument(commands != null && !commands.isEmpty(), "commands are empty");
        // Copied, so later changes to the caller's list do not reach the run. ImmutableList also
        // rejects null elements.
        m_commands = ImmutableList.copyOf(commands);
        m_useShell = useShell;
        return this;
    }

    /**
     * Sets a whole command line; it is split into words at blanks outside double quotes, and the
     * quotes are removed.
     */
    public TabProcessRunner withCommandLine(String commandLine) {
        // A non-blank line always yields at least one word, so withCommands accepts the result.
        Preconditions.checkArgument(commandLine != null && !commandLine.isBlank(), "command line is empty");
        return withCommands(splitCommandLine(commandLine), false);
    }

    /**
     * Sets the processor that receives each output line.
     */
    public TabProcessRunner withLineProcessor(ILineProcessor lineProcessor) {
        m_lineProcessor = lineProcessor;
        return this;
    }

    /**
     * Logs starts and exits at debug level instead of info.
     */
    public TabProcessRunner withLightLogging() {
        m_lightLogging = true;
        return this;
    }

    /**
     * @return the process of the last execution, or null before the first
     */
    public Process getProcess() {
        return m_process;
    }

    /**
     * Starts the process and returns at once.
     *
     * @return completes with the exit code once the process has ended and all its output is read
     * @throws IOException if the process cannot be started
     */
    public Future<Integer> executeAsync() throws IOException {
        // Catches a runner that never had commands set, since m_commands starts empty.
        Preconditions.checkState(!m_commands.isEmpty(), "no command to run");
        List<String> command = new ArrayList<>();
        if (m_useShell) {
            // Through a shell, the words are joined with single spaces into one string. The shell
            // then re-splits it, so blanks and shell characters inside an argument are
            // interpreted.
            command.addAll(Platform.isWindows() ? List.of("cmd.exe", "/c") : List.of("/bin/sh", "-c"));
            command.add(String.join(" ", m_commands));
        } else {
            command.addAll(m_commands);
        }
        log("Running {}", command);
        // Merging standard error into standard output lets one reader drain both. An unread second
        // pipe could fill up and block the process.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        m_process = process;
        // Captured now, so a later withLineProcessor call does not affect the read loop already
        // running.
        final ILineProcessor lineProcessor = m_lineProcessor;
        // Without an executor, this task runs on the common ForkJoin pool and blocks there until
        // the process closes its output.
        return CompletableFuture.supplyAsync(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Without a processor, the output is still read and discarded, so the process
                    // never blocks on a full pipe.
                    if (lineProcessor != null) {
                        lineProcessor.processLine(line);
                    }
                }
                // Waits only after the output has ended, so the exit code comes after every line
                // has been handled.
                int exitCode = process.waitFor();
                log("{} exited with {}", command.get(0), exitCode);
                return exitCode;
            } catch (IOException e) {
                // These failures reach callers of the future wrapped in an ExecutionException.
                throw new IllegalStateException("Failed reading the output of " + command.get(0), e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for " + command.get(0), e);
            }
        });
    }

    /**
     * Runs the process and waits for it.
     *
     * @param timeout how long to wait
     * @return the exit code
     * @throws TimeoutException if the process did not end in time; it is then killed
     */
    public int execute(Duration timeout)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Any part of the duration below a millisecond is dropped.
        return execute(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the process and waits for it.
     *
     * @param timeout how long to wait
     * @param unit the unit of the timeout
     * @return the exit code
     * @throws TimeoutException if the process did not end in time; it is then killed
     */
    public int execute(long timeout, TimeUnit unit)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        Future<Integer> exitCode = executeAsync();
        try {
            return exitCode.get(timeout, unit);
        } catch (TimeoutException | InterruptedException e) {
            // The process is killed on a timeout and also when the caller is interrupted. The
            // reading task then ends once the dead process's output closes.
            m_process.destroyForcibly();
            throw e;
        }
    }

    private void log(String format, Object... args) {
        if (m_lightLogging) {
            s_logger.debug(format, args);
        } else {
            s_logger.info(format, args);
        }
    }

    /**
     * Splits on blanks outside double quotes, e.g. run "a b" c gives [run, a b, c]. Quotes have no
     * escape, and an unclosed quote runs to the end.
     */
    private static List<String> splitCommandLine(String commandLine) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                // A quote starts a word even with nothing inside, so "" yields one empty argument.
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        // Trailing blanks leave inWord false, so nothing extra is added here.
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }
}
