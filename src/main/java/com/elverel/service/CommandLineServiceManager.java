package com.elverel.service;

import com.google.common.base.Preconditions;
import com.elverel.exec.StringSinkProcessor;
import com.elverel.exec.TabProcessRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The part the service managers share that control a service through the operating system's own tool.
 */
abstract class CommandLineServiceManager implements IServiceManager {
    /**
     * Each tool run may take up to 120 seconds. Going over ends up as an IllegalStateException
     * from run.
     */
    private static final long COMMAND_TIMEOUT_SECONDS = 120;

    protected final ServiceEnvironment m_serviceEnvironment;

    protected CommandLineServiceManager(ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
    }

    @Override
    public void enable() {
        runChecked(command("start"));
    }

    @Override
    public void disable() {
        runChecked(command("stop"));
    }

    @Override
    public void restart() {
        runChecked(command("restart"));
    }

    @Override
    public void install() {
        // Passes no account or password, and enables the service.
        install(null, null, true);
    }

    @Override
    public void install(String username, String password, boolean enableService) {
        // The third argument is always true when called through here.
        install(username, password, true, enableService);
    }

    @Override
    public Runnable getRollbackInstallAction(String username, String password, boolean enableService) {
        // Undoes an install by uninstalling. The arguments are ignored, and nothing happens until
        // the returned action runs.
        return this::uninstall;
    }

    /**
     * @param verb what to do to the service, e.g. "start"
     * @return the tool's command that does it
     */
    protected abstract List<String> command(String verb);

    /**
     * Runs the tool and fails when it does not exit with 0.
     *
     * @param command the tool and its arguments
     * @return what the tool wrote
     */
    protected String runChecked(List<String> command) {
        StringBuilder output = new StringBuilder();
        int exitCode = run(command, output);
        // Any non-zero exit fails, with the tool's output in the message.
        if (exitCode != 0) {
            throw new IllegalStateException(String.format("%s exited with %d: %s", command, exitCode, output));
        }
        return output.toString();
    }

    /**
     * Runs the tool.
     *
     * @param command the tool and its arguments
     * @param output receives what the tool wrote
     * @return the tool's exit code
     */
    protected int run(List<String> command, StringBuilder output) {
        // Callers only see unchecked exceptions. I/O failures are wrapped, and interruption,
        // execution failure and timeout become IllegalStateException.
        try {
            return TabProcessRunner.newInstance().withCommands(command).withLightLogging()
                    .withLineProcessor(new StringSinkProcessor(output))
                    .execute(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted running " + command, e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IllegalStateException("Failed running " + command, e);
        }
    }
}
