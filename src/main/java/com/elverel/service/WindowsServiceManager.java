/*
 * Drives one Windows service through sc.exe, each command naming the service by the environment's
 * unique name through command(verb). Install creates an auto-start service that runs the binary
 * with "run", optionally under an account, then may set restart-on-failure actions and start it.
 * State comes from querying: a zero exit means installed, and "RUNNING" in the output means
 * running. Restart and uninstall stop a running service first.
 */
package com.elverel.service;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Registers and controls a service with the Windows service control manager, through sc.exe.
 */
public final class WindowsServiceManager extends CommandLineServiceManager {
    /**
     * @param serviceEnvironment the service
     */
    public WindowsServiceManager(ServiceEnvironment serviceEnvironment) {
        super(serviceEnvironment);
    }

    @Override
    public void restart() {
        // A stopped service is only enabled, so restart also works as a start.
        if (isRunning()) {
            disable();
        }
        enable();
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability,
            boolean startServiceAfterInstall) {
        // sc.exe takes each option name, with its trailing "=", as a separate argument from its
        // value. The binary path is quoted so that spaces in it survive.
        ImmutableList.Builder<String> create = ImmutableList.<String>builder().addAll(command("create"))
                .add("binPath=", "\"" + m_serviceEnvironment.getAbsolutePathToServiceBinary() + "\" run")
                .add("DisplayName=", m_serviceEnvironment.getUniqueDisplayName()).add("start=", "auto");
        // The password is only passed along with an account; with no username the service runs
        // under the default account.
        if (username != null) {
            create.add("obj=", username);
            if (password != null) {
                create.add("password=", password);
            }
        }
        runChecked(create.build());
        if (productionLevelServiceReliability) {
            // The failure count resets after 86400 seconds (one day), and each of the first three
            // failures restarts the service after 60000 ms.
            runChecked(ImmutableList.<String>builder().addAll(command("failure")).add("reset=", "86400")
                    .add("actions=", "restart/60000/restart/60000/restart/60000").build());
        }
        if (startServiceAfterInstall) {
            enable();
        }
    }

    @Override
    public void uninstall() {
        // A missing service makes uninstall a no-op instead of a failing delete.
        if (!isInstalled()) {
            return;
        }
        // The service is stopped first, because deleting a running service only marks it for
        // deletion.
        if (isRunning()) {
            disable();
        }
        runChecked(command("delete"));
    }

    @Override
    public boolean isRunning() {
        StringBuilder output = new StringBuilder();
        // query exits nonzero for an unknown service, so an uninstalled service reports not
        // running.
        return run(command("query"), output) == 0 && output.toString().contains("RUNNING");
    }

    @Override
    public boolean isInstalled() {
        return run(command("query"), new StringBuilder()) == 0;
    }

    @Override
    protected List<String> command(String verb) {
        return ImmutableList.of("sc.exe", verb, m_serviceEnvironment.getUniqueName());
    }
}
