/*
 * Registers a service as a systemd unit by writing its unit file and then driving systemctl. One
 * flag, fixed at construction, picks between a per-user unit (unit file under the home directory,
 * every systemctl call with --user) and a system unit in /etc/systemd/system. Installing writes
 * the file, reloads systemd and enables the unit, in that order. Uninstalling stops and disables
 * the unit, deletes the file and reloads again.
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
 * Registers and controls a service as a systemd unit. With a single run-as account the unit is one of
 * that account's own (user) units; otherwise it is a system unit that runs as the given account.
 */
public final class LinuxServiceManager extends CommandLineServiceManager {
    private static final Path SYSTEM_UNIT_DIR = Paths.get("/etc/systemd/system");

    private final boolean m_usingSingleAccount;
    private final boolean m_noRestart;

    /**
     * @param serviceEnvironment the service
     * @param usingSingleAccount whether all services run as the account of this process
     * @param noRestart whether systemd must not restart the service when it fails
     */
    public LinuxServiceManager(ServiceEnvironment serviceEnvironment, boolean usingSingleAccount, boolean noRestart) {
        super(serviceEnvironment);
        m_usingSingleAccount = usingSingleAccount;
        m_noRestart = noRestart;
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability,
            boolean startServiceAfterInstall) {
        StringBuilder unit = new StringBuilder()
                .append("[Unit]\nDescription=").append(m_serviceEnvironment.getUniqueDisplayName()).append('\n')
                .append("\n[Service]\nExecStart=").append(m_serviceEnvironment.getAbsolutePathToServiceBinary())
                .append(" run\nWorkingDirectory=").append(m_serviceEnvironment.getServiceDir()).append('\n');
        // Only system units get a User= line; a user unit already runs as the account that owns
        // it, so the username is ignored there.
        if (!m_usingSingleAccount && username != null) {
            unit.append("User=").append(username).append('\n');
        }
        // Restart=on-failure needs both production reliability and no noRestart; for example
        // reliability true with noRestart true gives Restart=no.
        unit.append("Restart=").append(productionLevelServiceReliability && !m_noRestart ? "on-failure" : "no")
                .append("\n\n[Install]\nWantedBy=").append(m_usingSingleAccount ? "default.target" : "multi-user.target")
                .append('\n');
        try {
            // The per-user unit directory may not exist yet, so it is created before the write.
            Files.createDirectories(getUnitFile().getParent());
            Files.write(getUnitFile(), unit.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // systemd must reread the unit files before it can enable a unit that was just written or
        // changed.
        runChecked(systemctlCommand("daemon-reload"));
        runChecked(command("enable"));
        if (startServiceAfterInstall) {
            enable();
        }
    }

    @Override
    public void uninstall() {
        if (!isInstalled()) {
            return;
        }
        // Stop and disable go through run rather than runChecked, with their output buffers
        // discarded.
        run(command("stop"), new StringBuilder());
        run(command("disable"), new StringBuilder());
        try {
            Files.delete(getUnitFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The reload makes systemd drop the unit whose file was just deleted.
        runChecked(systemctlCommand("daemon-reload"));
    }

    @Override
    public boolean isRunning() {
        // systemctl is-active exits with 0 only when the unit is active.
        return run(command("is-active"), new StringBuilder()) == 0;
    }

    @Override
    public boolean isInstalled() {
        return Files.exists(getUnitFile());
    }

    private Path getUnitFile() {
        Path unitDir = m_usingSingleAccount
                ? Paths.get(System.getProperty("user.home"), ".config", "systemd", "user")
                : SYSTEM_UNIT_DIR;
        // For example, unique name <name> gives ~/.config/systemd/user/<name>.service for a single
        // account.
        return unitDir.resolve(m_serviceEnvironment.getUniqueName() + ".service");
    }

    @Override
    protected List<String> command(String verb) {
        // For example, verb stop with a single account gives systemctl --user stop <name>.service.
        return ImmutableList.<String>builder().addAll(systemctlCommand(verb))
                .add(m_serviceEnvironment.getUniqueName() + ".service").build();
    }

    private List<String> systemctlCommand(String verb) {
        return m_usingSingleAccount ? ImmutableList.of("systemctl", "--user", verb) : ImmutableList.of("systemctl", verb);
    }
}
