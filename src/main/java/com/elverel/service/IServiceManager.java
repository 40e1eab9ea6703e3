package com.elverel.service;

/**
 * Registers a service with the operating system's service manager and controls it there.
 */
public interface IServiceManager {
    /**
     * The kinds of service manager a service manifest can name.
     */
    enum ServiceManagerType {
        /** The operating system's own service manager. */
        System,
        /** The product's service supervisor. */
        TabSvc,
        /** No service manager: the service is run by hand. */
        NoOp
    }

    /** Enables (starts) the service. */
    void enable();

    /** Disables (stops) the service. */
    void disable();

    /** Restarts the service. */
    void restart();

    /** Installs the service with the manager's default account. */
    void install();

    /**
     * Installs the service to run as the given account.
     *
     * @param username the run-as account
     * @param password its password, or null
     * @param enableService whether to enable the service after installing it
     */
    void install(String username, String password, boolean enableService);

    /**
     * Installs the service to run as the given account.
     *
     * @param username the run-as account
     * @param password its password, or null
     * @param productionLevelServiceReliability whether the manager restarts the service when it fails
     * @param startServiceAfterInstall whether to start the service after installing it
     */
    void install(String username, String password, boolean productionLevelServiceReliability,
            boolean startServiceAfterInstall);

    /**
     * @return an action that undoes {@link #install(String, String, boolean)} with the same arguments
     */
    Runnable getRollbackInstallAction(String username, String password, boolean enableService);

    /** Removes the service from the manager. */
    void uninstall();

    /**
     * @return whether the service is running
     */
    boolean isRunning();

    /**
     * @return whether the service is installed
     */
    boolean isInstalled();
}
