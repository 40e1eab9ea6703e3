/*
 * Registers the service with supervisord by writing a program file named after its unique name
 * into the supervisord configuration directory, then running supervisorctl reread and update.
 * Uninstalling deletes that file and updates again. Status and control commands take the form
 * "supervisorctl <verb> <program>".
 */
package com.elverel.service;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Registers and controls a service as a program of the supervisord this process runs under.
 */
public final class SupervisordServiceManager extends CommandLineServiceManager {
    private static final Path PROGRAM_DIR = Paths.get("/etc/supervisor/conf.d");

    private final boolean m_noRestart;

    /**
     * @param serviceEnvironment the service
     * @param noRestart whether supervisord must not restart the service when it fails
     */
    public SupervisordServiceManager(ServiceEnvironment serviceEnvironment, boolean noRestart) {
        super(serviceEnvironment);
        m_noRestart = noRestart;
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability,
            boolean startServiceAfterInstall) {
        // Autorestart is true only when production reliability is requested and noRestart is
        // false. For example, reliability true with noRestart true writes "autorestart=false".
        StringBuilder program = new StringBuilder()
                .append("[program:").append(getProgramName()).append("]\ncommand=")
                .append(m_serviceEnvironment.getAbsolutePathToServiceBinary()).append(" run\ndirectory=")
                .append(m_serviceEnvironment.getServiceDir()).append("\nautostart=").append(startServiceAfterInstall)
                .append("\nautorestart=").append(productionLevelServiceReliability && !m_noRestart).append('\n');
        // With a null username no user line is written at all.
        if (username != null) {
            program.append("user=").append(username).append('\n');
        }
        try {
            Files.write(getProgramFile(), program.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reread makes supervisord load the changed files, and update then applies them. Both must
        // run, in this order, or the new program is not started or registered.
        update();
    }

    @Override
    public void uninstall() {
        // Uninstalling a service that was never installed returns without calling supervisorctl.
        if (!isInstalled()) {
            return;
        }
        try {
            Files.delete(getProgramFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        update();
    }

    @Override
    public boolean isRunning() {
        StringBuilder output = new StringBuilder();
        // A zero exit code alone does not mean the program is running. The status output must also
        // contain "RUNNING".
        return run(command("status"), output) == 0
                && output.toString().contains("RUNNING");
    }

    @Override
    public boolean isInstalled() {
        return Files.exists(getProgramFile());
    }

    @Override
    protected List<String> command(String verb) {
        return ImmutableList.of("supervisorctl", verb, getProgramName());
    }

    /** Makes supervisord take up the programs added or removed. */
    private void update() {
        runChecked(ImmutableList.of("supervisorctl", "reread"));
        runChecked(ImmutableList.of("supervisorctl", "update"));
    }

    private String getProgramName() {
        // The unique name, such as "vizqlserver_1.tabsvc", names both the program and its file, so
        // the same instance under two configuration names does not collide.
        return m_serviceEnvironment.getUniqueName();
    }

    private Path getProgramFile() {
        return PROGRAM_DIR.resolve(getProgramName() + ".conf");
    }
}
