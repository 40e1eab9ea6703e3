package com.elverel.service.control;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.elverel.commandline.Command;
import com.elverel.service.IServiceImplementation;
import com.elverel.service.IServiceManager;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.helpers.KeyStoreFiles;
import com.elverel.tabadmin.certmanager.SearchServerSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The commands every service of the product has, and the configuration steps its own commands build
 * on. A service's command class extends this one and is run through a
 * {@link com.elverel.commandline.SwitchCommand}.
 */
public abstract class BaseTableauServiceCommands {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseTableauServiceCommands.class);
    /**
     * The longest restartAndWaitForDisable waits for the service to stop.
     */
    private static final long DISABLE_TIMEOUT_SECONDS = 120;

    protected final ServiceEnvironment m_serviceEnvironment;
    protected final TabServiceEnvironment m_tabServiceEnvironment;
    /** The self-derived settings of the environment, built once on first use. */
    protected final Supplier<IConfigurationSettings> m_bootstrapConfig;
    /** The builder of the workgroup configuration, made on first use. */
    protected final Supplier<AppConfigurationBuilder> m_appConfigurationBuilder;
    private final IServiceImplementation m_serviceImplementation;

    /**
     * @param serviceEnvironment the environment the commands work on
     * @param serviceImplementation what the service does when it runs
     */
    protected BaseTableauServiceCommands(ServiceEnvironment serviceEnvironment,
            IServiceImplementation serviceImplementation) {
        // Only the environment is checked for null; the implementation is used only by run.
        m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
        m_serviceImplementation = serviceImplementation;
        m_tabServiceEnvironment = TabServiceEnvironment.newEnvironment(serviceEnvironment);
        // The supplier cannot throw checked exceptions, so IOException is wrapped. A failed build
        // is not cached, so the next get() builds again.
        m_bootstrapConfig = Suppliers.memoize(() -> {
            try {
                return new BootstrapConfigurationBuilder(m_tabServiceEnvironment).build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Created only when a command first needs it, and shared after that.
        m_appConfigurationBuilder = Suppliers.memoize(() -> new AppConfigurationBuilder(m_tabServiceEnvironment));
    }

    /**
     * Starts the service and keeps it up until the process is told to stop.
     */
    @Command(description = "Runs the service until it is stopped.")
    public void run(String... args) throws InterruptedException {
        // Holds run() until the shutdown hook has stopped the implementation.
        CountDownLatch stopped = new CountDownLatch(1);
        // If start fails, the exception propagates before any hook is registered.
        m_serviceImplementation.start();
        // Runs on JVM shutdown, for example on SIGTERM or System.exit. It stops the implementation
        // and then releases the latch.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s_logger.info("Stopping service {}", m_serviceEnvironment.getInstanceName());
            m_serviceImplementation.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Removes the service from its service manager.
     */
    @Command(description = "Uninstalls the service environment.")
    public void uninstall(String... args) {
        getServiceManager().uninstall();
    }

    /**
     * @return the service manager that the service manifest names
     */
    protected IServiceManager getServiceManager() {
        return ServiceManagerFactory.newInstance(m_serviceEnvironment);
    }

    /**
     * Restarts the service through its manager: disables it, waits until it no longer runs, and
     * enables it again.
     */
    protected void restartAndWaitForDisable() throws InterruptedException {
        IServiceManager serviceManager = getServiceManager();
        serviceManager.disable();
        // nanoTime measures elapsed time and is not affected by changes to the wall clock.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(DISABLE_TIMEOUT_SECONDS);
        while (serviceManager.isRunning()) {
            // On timeout this throws IllegalStateException. The service is then left disabled,
            // because enable() is never reached.
            Preconditions.checkState(System.nanoTime() < deadline, "Service %s did not stop within %s seconds",
                    m_serviceEnvironment.getInstanceName(), DISABLE_TIMEOUT_SECONDS);
            // Polls the running state once a second.
            Thread.sleep(1000);
        }
        serviceManager.enable();
    }

    /**
     * @return the workgroup configuration, built without writing any file
     */
    protected IConfigurationSettings buildWorkgroupConfig() throws Exception {
        // Reuses the memoized builder and bootstrap settings across calls.
        return m_appConfigurationBuilder.get().buildConfigurations(m_bootstrapConfig.get());
    }

    /**
     * @return the workgroup configuration, also written to workgroup.yml in the configuration
     *         directory
     */
    protected IConfigurationSettings buildAndWriteWorkgroupConfig() throws Exception {
        return m_appConfigurationBuilder.get().buildAndWriteConfigurations(m_bootstrapConfig.get());
    }

    /**
     * @return the generated workgroup configuration (written to disk) with the remote config secrets
     */
    protected IConfigurationSettings buildGeneratedConfigWithRemoteSecrets() throws Exception {
        // Secrets are added to the returned configuration only after the file is written.
        return addRemoteSecrets(buildAndWriteWorkgroupConfig());
    }

    /**
     * @param config a configuration
     * @return a copy of it with the settings of the remote config secrets store
     */
    protected IConfigurationSettings addRemoteSecrets(IConfigurationSettings config) {
        return RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(config);
    }

    /**
     * Writes this node's configuration files: the ports file from the registered ports, then the
     * workgroup configuration that includes them.
     *
     * @param prevWorkgroupConfig the configuration to take the ports registry settings from; built
     *        when absent. Its settings that the rebuilt configuration lacks (remote secrets) are kept.
     * @param portsHelper the ports registry of this service
     * @return the rebuilt configuration
     */
    protected IConfigurationSettings generateLocalConfigs(Optional<IConfigurationSettings> prevWorkgroupConfig,
            ControlAppPortsHelper portsHelper) throws Exception {
        // When no configuration is given, it is built without writing, so the ports file sees the
        // settings from before the rewrite.
        IConfigurationSettings previous = prevWorkgroupConfig.isPresent() ? prevWorkgroupConfig.get() : buildWorkgroupConfig();
        // The ports file must be written first, because the rebuilt workgroup configuration
        // includes it.
        portsHelper.writePortsFile(previous, m_bootstrapConfig.get());
        IConfigurationSettings config = buildAndWriteWorkgroupConfig();
        // Rebuilt values win. The previous configuration only fills keys the rebuild lacks, such
        // as the remote secrets.
        previous.forEach(config::putIfAbsent);
        return config;
    }

    /**
     * Writes the truststore that lets this service trust the search server, when the configuration
     * holds the search server's certificate.
     *
     * @param config the configuration
     */
    protected void writeSearchServerTrustStore(IConfigurationSettings config) throws Exception {
        SearchServerSecurityHelper helper = new SearchServerSecurityHelper(m_serviceEnvironment.getDataDir(), config);
        String certificate = config.getString(helper.getCertBytesKey());
        // No certificate means no truststore is written. This method never removes an existing
        // truststore.
        if (certificate == null) {
            s_logger.debug("No search server certificate in the configuration, no truststore written");
            return;
        }
        KeyStoreFiles.writeTrustStore(helper.getServiceTrustStorePath(), helper.getTrustStorePassword(),
                helper.getCertAlias(), certificate);
    }
}
