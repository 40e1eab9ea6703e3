/*
 * Runs the controller service from the command line and configures it. main works out the service
 * environment and wraps the inner Commands object in a SwitchCommand. It runs the subcommand named
 * by the arguments and prints its result. For the service run itself, ServiceImpl starts a Spring
 * Boot context whose property sources are the optional connections.properties and the
 * application.properties file, with the ServiceEnvironment added as a singleton bean. The
 * configure and install commands both go through configureImpl, which generates settings, rewrites
 * the encrypted application.properties, deploys key stores, templates and logging files, and
 * restarts the service when a property that needs a restart has changed.
 */
package com.elverel.tabadmin.webapp;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.sun.jna.Platform;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.commandline.Command;
import com.elverel.commandline.SwitchCommand;
import com.elverel.files.PropertiesFile;
import com.elverel.security.PermissionsAdministratorFactory;
import com.elverel.security.RunAsUserProviderFactory;
import com.elverel.service.IServiceImplementation;
import com.elverel.service.IServiceManager;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.StartupHelpers;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.control.BaseTableauServiceCommands;
import com.elverel.service.control.ServiceSecureFiles;
import com.elverel.service.helpers.ConfigurationFactory;
import com.elverel.service.helpers.JavaTrustStoreDeployer;
import com.elverel.service.helpers.JmxConfigurationDeployer;
import com.elverel.service.helpers.JmxKeystoreDeployer;
import com.elverel.service.helpers.Log4j2ConfigurationDeployer;
import com.elverel.service.helpers.ServiceConfigurationDeployer;
import com.elverel.service.helpers.ThriftKeystoreAndTruststoreDeployer;
import com.elverel.service.helpers.ZooKeeperKeystoreAndTruststoreDeployer;
import com.elverel.tabadmin.configuration.AppFirewallManager;
import com.elverel.tabadmin.configuration.ApplicationPropertiesUpdater;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.configuration.SimpleWatchedResourcePropertySource;
import com.elverel.tabadmin.configuration.WatchedResourcePropertySource;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;
import com.elverel.tabadmin.configuration.ports.DefaultPorts;
import com.elverel.tabadmin.configuration.ports.PortSelector;
import com.elverel.tabadmin.configuration.ports.PortUtils;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.installer.InstallerReporter;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;
import com.elverel.tabadmin.security.PermissionsException;
import com.elverel.tabadmin.util.SevereThrowableHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;

/**
 * The excluded auto-configurations keep Spring Boot from setting up Solr, a JDBC data source,
 * Hibernate JPA and multipart handling. The component scan lists every package whose beans make up
 * the running web application.
 */
@EnableAutoConfiguration(exclude = { SolrAutoConfiguration.class,
        DataSourceAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class,
        MultipartAutoConfiguration.class
})
@ComponentScan(basePackages = { "com.vallalor.grpc",
        "com.elverel.licensingasaservice",
        "com.elverel.serverproductkey",
        "com.elverel.tabadmin.webapp",
        "com.elverel.tabadmin.agent.util",
        "com.elverel.tabadmin.agent.util.filesystem",
        "com.elverel.tabadmin.agent.zookeeper.paths",
        "com.elverel.tabadmin.certmanager",
        "com.elverel.tabadmin.configuration",
        "com.elverel.tabadmin.repository",
        "com.elverel.tabadmin.security.windows",
        "com.elverel.tabadmin.service.state",
        "com.elverel.tabadmin.service.registry",
        "com.elverel.tabadmin.storage.zookeeper",
        "com.elverel.tabadmin.telemetry",
        "com.elverel.tabadmin.topology",
        "com.elverel.service.external"
})
@EnableConfigurationProperties
public class TabadminController {

    // Assigned in main only after the logging configuration may have been switched. If inferring
    // the environment throws first, it is still null when passed to the startup exception handler.
    private static Logger s_logger;

    // below are the list of properties to watch for changes so tabadmincontroller can restart
    // if those properties have changed
    private static final Set<String> PROPERTIES_REQUIRING_RESTART = ImmutableSet.of(
            "coordinationservice.hosts",
            "zookeeper.tsm.authentication.method",
            "zookeeper.tsm.username",
            "zookeeper.tsm.password",
            "secrets_management.change",
            // changing this trigger value forces a restart
            "tabadmincontroller.restart.trigger"
    );

    // Each call runs exactly one command chosen by args and prints its return value to stdout. Any
    // exception, including one thrown by the command, is passed to the startup exception handler
    // instead of escaping main.
    public static void main(String[] args) throws Exception {
        // Keep JNA from loading a system-installed native library
        System.setProperty("jna.nosys", "true");

        try {
            final ServiceEnvironment environment = StartupHelpers
                    .inferTabServiceEnvironment();
            // A call counts as a control command when its last argument is anything other than
            // "run", ignoring case. For example, [install] switches to the control-app log4j2
            // configuration, while [run] or an empty argument array keep the default one.
            final boolean isControlAppLike = args.length > 0
                    && !args[args.length - 1].equalsIgnoreCase("run");
            if (isControlAppLike) {
                StartupHelpers.setLog4j2ConfigurationForControlApp(environment);
            }

            // The logger is created only after the control-app log4j2 configuration may have been
            // set, so it binds to whichever configuration applies to this call.
            s_logger = LoggerFactory.getLogger(TabadminController.class);
            s_logger.info("Executing command with args [{}]",
                    Arrays.toString(args));
            s_logger.info("Service directory is " + environment.getServiceDir());

            // Installed after logging is set up, so that severe uncaught throwables on any thread
            // can be logged.
            SevereThrowableHandler.setDefaultUncaughtExceptionHandler();

            // Commands is an inner class, so it needs an enclosing TabadminController instance.
            // The ServiceImpl handed to it is the implementation the base command class receives
            // for starting and stopping the service.
            final SwitchCommand mainSwitch = SwitchCommand.fromCommandObject(
                    environment.getInstanceName(),
                    environment.getManifest().getDescription(),
                    new TabadminController().new Commands(environment, new ServiceImpl(environment)));

            // execute dispatches on args to the matching @Command method of Commands.
            System.out.println(mainSwitch.execute(args));
        } catch (Exception e) {
            StartupHelpers.handleStartupException(s_logger, e);
        }
    }

    // Keeps the Spring context between start and stop. stop depends on a prior successful start,
    // because m_appContext is only assigned once SpringApplication.run returns.
    private static class ServiceImpl implements IServiceImplementation {
        private ApplicationContext m_appContext;
        private ServiceEnvironment m_serviceEnvironment;

        public ServiceImpl(ServiceEnvironment environment) {
            m_serviceEnvironment = environment;
        }

        @Override
        public void start() {

            SpringApplication app = new SpringApplication(new Class[] { TabadminController.class });
            app.setMainApplicationClass(TabadminController.class);
            // The initializer runs before the context is refreshed, so the property sources and
            // the serviceEnvironment singleton exist before any scanned bean reads configuration
            // or asks to be injected.
            app.addInitializers((ConfigurableApplicationContext applicationContext) -> {
                try {
                    // connections.properties sits in the parent of the service directory and is
                    // optional. Because both sources are added with addLast and this one is added
                    // first, a key present in both files resolves to the connections.properties
                    // value.
                    if (Files.exists(m_serviceEnvironment.getServiceDir().getParent().resolve("connections.properties"))) {
                        applicationContext.getEnvironment().getPropertySources().addLast(new SimpleWatchedResourcePropertySource(getConnectionsPropertiesResource(), true));
                    }
                    // application.properties is always added, wrapped as a watched source tied to
                    // the service environment. Its path comes from the same
                    // ApplicationPropertiesUpdater helper that configureImpl writes to.
                    applicationContext.getEnvironment().getPropertySources().addLast(new WatchedResourcePropertySource(m_serviceEnvironment, getApplicationPropertiesResource()));
                } catch (Exception e) {
                    // A failure while building either property source aborts context startup as an
                    // unchecked exception, since the initializer lambda cannot throw checked ones.
                    throw new RuntimeException("Couldn't load config", e);
                }
                // Registering the ServiceEnvironment as the singleton "serviceEnvironment" lets
                // scanned components inject the same instance main built, instead of constructing
                // their own.
                applicationContext.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory beanFactory) -> {
                    beanFactory.registerSingleton("serviceEnvironment", m_serviceEnvironment);
                });
            });
            // Spring gets no command-line arguments. All of its configuration comes from the two
            // property sources added above.
            m_appContext = app.run(new String[0]);
        }

        @Override
        public void stop() {
            // Closes the context created in start and runs its shutdown callbacks through
            // SpringApplication.exit.
            SpringApplication.exit(m_appContext);
        }

        private Resource getApplicationPropertiesResource() {
            return getConfigResource(ApplicationPropertiesUpdater.getApplicationPropertiesPath(this.m_serviceEnvironment));
        }

        private Resource getConnectionsPropertiesResource() {
            return getConfigResource(m_serviceEnvironment.getServiceDir().getParent().resolve("connections.properties"));
        }

        /**
         * PathResource only wraps the path. A missing file shows up when the property source reads
         * it, not here. The log line records which path was used.
         */
        private Resource getConfigResource(Path configPath) {
            s_logger.info("Loading config as resource: {}", configPath);
            return new PathResource(configPath);
        }
    }

    // Each public method annotated with @Command becomes a subcommand through SwitchCommand. The
    // m_-prefixed fields used here other than m_netProvider are not declared in this class, so
    // they come from BaseTableauServiceCommands.
    protected class Commands extends BaseTableauServiceCommands {
        /**
         * Used only by install, when it builds the controller SSL installer.
         */
        private final NetworkAddressProvider m_netProvider = new NetworkAddressProvider();

        public Commands(ServiceEnvironment serviceEnvironment,
                IServiceImplementation serviceImplementation) {
            super(serviceEnvironment, serviceImplementation);
        }

        /**
         * Reconfigures the service with restarts allowed. It builds the generated settings
         * including remote secrets and, under the ZkMTLS flag, writes ZooKeeper client
         * certificates. It then runs configureImpl with a fresh, empty application settings
         * object. The ports helper is closed by try-with-resources after configureImpl returns.
         */
        @Command(description = "Configure tabadmincontroller")
        public void configure(String... args) {
            try {
                try (ControlAppPortsHelper portsHelper = new ControlAppPortsHelper(
                        m_tabServiceEnvironment)) {
                    IConfigurationSettings config = buildGeneratedConfigWithRemoteSecrets();
                    // ZooKeeper client key and trust stores are written only when the
                    // features.ZkMTLS flag is true in the generated settings.
                    if (config.getBoolean("features.ZkMTLS")) {
                        s_logger.debug(
                                "Writing ZooKeeper client certificates to directory {}",
                                m_serviceEnvironment.getConfigDir());
                        ZooKeeperKeystoreAndTruststoreDeployer.deployClient(m_serviceEnvironment, config);
                    }
                    configureImpl(
                            Optional.of(config),
                            ConfigurationSettingsImpl.newConfigurationSettings(),
                            portsHelper,
                            true /* allowRestart */,
                            false /* isInstall */);
                }

            } catch (Exception e) {
                // And rethrow as best we can
                Throwables.throwIfUnchecked(e);
                // Checked exceptions are wrapped so the command can throw them without declaring
                // them. Unchecked ones were already rethrown unchanged by throwIfUnchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Shared by configure (restarts allowed, not install) and install (no restart, install
         * mode). On success it returns the merged settings. On any exception it logs and
         * terminates the JVM with an error code, so callers never receive an exception from it.
         */
        private IConfigurationSettings configureImpl(
                Optional<IConfigurationSettings> prevWorkgroupConfig,
                IConfigurationSettings applicationPropertiesSettings,
                ControlAppPortsHelper portsHelper,
                boolean allowRestart,
                boolean isInstall) {
            s_logger.info("Running configuration for tabadmincontroller");
            try {
                // Local settings are generated from the previous workgroup settings, and ports are
                // taken from the helper that the caller keeps open.
                final IConfigurationSettings config =
                        generateLocalConfigs(prevWorkgroupConfig, portsHelper);

                // The caller's application settings are merged into the generated ones. configure
                // passes an empty settings object, while install passes the SSL settings from
                // SSLSettingsProvider.
                config.mergeWith(applicationPropertiesSettings);
                writeSearchServerTrustStore(config);

                final Path applicationPropertiesFile = ApplicationPropertiesUpdater.getApplicationPropertiesPath(m_serviceEnvironment);

                // A single crypto provider, built from the merged settings, both re-encrypts the
                // existing file and encrypts the updated values. This keeps every value in the
                // rewritten file under the same provider.
                IConfigurationCryptoProvider cryptoProvider =
                        CryptoProviderFactory.constructConfigurationCryptoProviderFromWorkgroupConfigSettings(config);

                // This will re-encrypt the existing application.properties file if it exists.
                Properties encryptedApplicationProperties =
                        ApplicationPropertiesUpdater.getReencryptedApplicationPropertiesFromFile(applicationPropertiesFile, cryptoProvider);

                // Update the re-encrypted application.properties if necessary.
                final Set<String> updatedConfigs = ApplicationPropertiesUpdater.updateApplicationProperties(config, encryptedApplicationProperties, cryptoProvider, config.keySet());

                // The set of keys returned by updateApplicationProperties is kept until the end of
                // the method, where it decides whether a restart is needed.
                ServiceConfigurationDeployer configDeployer =
                        new ServiceConfigurationDeployer(m_tabServiceEnvironment);
                // The deployer runs in install mode only when this method was called from install.
                configDeployer.deploy(isInstall, false);

                // Put any deployer's values into the encrypted application.properties.
                configDeployer.getNativeSettings().forEach((k, v) -> encryptedApplicationProperties.setProperty(k, (v == null) ? "" : v.toString()));

                // The file is written in sorted key order. It includes the deployer's native
                // settings, with null values stored as empty strings. It is written before the SSL
                // settings provider updates the same file, so that update starts from these
                // contents.
                PropertiesFile.storeSorted(applicationPropertiesFile, encryptedApplicationProperties);

                SSLSettingsProvider sslSettingsProvider =
                        new SSLSettingsProvider(m_serviceEnvironment);
                sslSettingsProvider.updateSettingsFile(applicationPropertiesFile);

                s_logger.info("Generating configurations from templates");

                // The settings returned by template generation drive the Java trust store, JMX key
                // store and JMX access-file deployers below. The Thrift and log4j2 deployers
                // instead use the merged config.
                IConfigurationSettings appConfig = buildAndWriteTemplates();

                new JavaTrustStoreDeployer(m_serviceEnvironment, m_bootstrapConfig.get(), appConfig)
                        .deployJavaTrustStore();
                
                // Deploy the JMX keystore and truststore
                JmxKeystoreDeployer.deployKeystore(m_serviceEnvironment, appConfig);

                // Generate the JMX access and password files
                new JmxConfigurationDeployer(m_serviceEnvironment, appConfig, JmxConfigurationDeployer.RunAsUserType.NETWORK_SERVICE)
                    .deployAccessAndPasswordFiles();

                // Deploy the Thrift keystore and truststore
                ThriftKeystoreAndTruststoreDeployer.deploy(m_serviceEnvironment, config);

                // The search server trust store was already written from the merged settings at
                // the start. It is written again from the template-derived settings only outside
                // install, only with features.SolrSSL on, and only when
                // searchserver.ssl.cert.bytes is non-null.
                if (!isInstall && appConfig.getBoolean("features.SolrSSL")) {
                    if (Objects.nonNull(appConfig.getString("searchserver.ssl.cert.bytes"))) {
                        s_logger.debug("Found search server certificate, deploying truststore.");
                        writeSearchServerTrustStore(appConfig);
                    } else {
                        s_logger.debug("Skipping search server trust store deployer, certificate is not " +
                                "present in configuration");
                    }
                }

                // The same log4j2 deployer is later passed to TabadminControllerConfiguration, so
                // the saved service configuration is built with the deployer that wrote these
                // files.
                Log4j2ConfigurationDeployer log4j2Deployer = ConfigurationFactory
                        .getInstance(m_tabServiceEnvironment)
                        .getLog4j2ConfigurationDeployer(config);
                log4j2Deployer.deploySharedControlLog4j2Xml();
                log4j2Deployer.deployTsmLog4j2Xml();

                // Backup staging permissions are only applied when not running install.
                if(!isInstall) {
                    applyBackupStagingPermissions(config);
                }
                // Unlike the backup staging step, the log archive directory is prepared on every
                // run, both in configure and in install.
                applyZiplogsArchivePermissions(config);
                s_logger.info("Generating tabadmincontroller runjavaservice configuration file");

                // Writes the controller's run-configuration file from the merged settings. This
                // happens after all key stores and logging files are deployed.
                TabadminControllerConfiguration tabadminControllerConfiguration = new TabadminControllerConfiguration(
                        m_serviceEnvironment, config, ImmutableSet.of(log4j2Deployer));
                tabadminControllerConfiguration.save();

                // Restart if any property that can't be hot-configured has changed.
                final Set<String> updatedPropertiesRequiringRestart = addZkMTLSKeysIfFeatureFlagEnabled(
                        TabadminController.PROPERTIES_REQUIRING_RESTART, config);
                // A restart happens only when allowRestart is true (configure passes true, install
                // passes false) and an updated key is in the restart set. For example, updated
                // keys {coordinationservice.hosts, foo} restart the service and the log line lists
                // only coordinationservice.hosts, while updated keys {foo} cause no restart. With
                // ZkMTLS on, the two ZooKeeper store password keys also count.
                if (allowRestart && updatedConfigs.stream().anyMatch(updatedPropertiesRequiringRestart::contains)) {
                    s_logger.info("A non hot-configurable property has changed ({}). Restarting.",
                            updatedConfigs.stream()
                                    .filter(updatedPropertiesRequiringRestart::contains)
                                    .collect(Collectors.joining(",")));
                    restartAndWaitForDisable();
                }

                s_logger.info("The configuration for tabadmincontroller has been updated");

                return config;
            } catch (final ConfigurationException e) {
                // exit with the configuration error's own error code
                s_logger.error("Exception while configuring process.", e);
                // A ConfigurationException sets the process exit code from its own error code.
                // Every other exception exits with the FAILED result's code.
                System.exit(e.getErrorCode().getErrorCode());
            } catch (final Exception e) {
                s_logger.error("Exception while configuring process.", e);
                System.exit(ServiceEnvironmentConfigurationResult.FAILED.getErrorCode());
            }
            // The language cannot see that System.exit does not return, so this throw gives every
            // path through the method a terminating statement after the catch blocks.
            throw new IllegalStateException("This statement should be unreachable due to System.exit above");
        }

        /**
         * Does nothing if the service is already running. If it is installed but stopped, this run
         * counts as an upgrade, and previously chosen ports are reused. Any failure in the whole
         * sequence is saved through InstallerReporter and rethrown wrapped in a RuntimeException.
         */
        @Command(description = "Installs the service environment.")
        public void install(String... args) {
            s_logger.info("Installing service, first choosing port for tabadmincontroller");

            try {
                IConfigurationSettings config = null;
                boolean isUpgrade;

                // Don't attempt to install/configure if it's already running
                IServiceManager serviceManager = getServiceManager();
                if (serviceManager.isRunning()) {
                    s_logger.info(
                            "Service {} is already running, skipping install.",
                            m_serviceEnvironment.getBaseName());
                    return;
                }

                isUpgrade = serviceManager.isInstalled();

                try (ControlAppPortsHelper portsHelper = new ControlAppPortsHelper(
                        m_tabServiceEnvironment)) {
                    // The workgroup settings are written and remote secrets are added before the
                    // ZkMTLS check and port selection, so both see the full settings.
                    config = buildAndWriteWorkgroupConfig();
                    config = addRemoteSecrets(config);
                    if (config.getBoolean("features.ZkMTLS")) {
                        s_logger.debug(
                                "Writing ZooKeeper client certificates to directory {}",
                                m_serviceEnvironment.getConfigDir());
                        ZooKeeperKeystoreAndTruststoreDeployer.deployClient(m_serviceEnvironment, config);
                    }
                    // On an upgrade, every selector is built with forced port reuse, so a
                    // reinstall keeps the ports the existing installation already uses.
                    boolean forcePortReuse = isUpgrade;
                    // Ports are selected for the primary service port and the JMX ports while the
                    // helper stays open. The helper is then passed to configureImpl, which
                    // generates local settings against the same selection.
                    portsHelper.selectPorts(
                            getRequiredPorts(forcePortReuse, config),
                            config,
                            m_bootstrapConfig.get(),
                            m_appConfigurationBuilder.get());
                    SSLSettingsProvider sslSettingsProvider =
                            new SSLSettingsProvider(m_serviceEnvironment);
                    // These SSL settings become the application settings that configureImpl merges
                    // into the generated configuration.
                    IConfigurationSettings sslSettings = sslSettingsProvider.getSettings();

                    // configure itself without restart, in install mode
                    s_logger.info("Running configure for tabadmincontroller");
                    // Install configures without restarting and in install mode. Its return value
                    // replaces config, so the permission, firewall, SSL and service registration
                    // steps below see the merged settings.
                    config = configureImpl(Optional.of(config), sslSettings, portsHelper, false, true);
                } catch (Exception e) {
                    // And rethrow as best we can
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }

                // The network service account name comes from the merged settings. The same name
                // is used for the permission step and for registering the service.
                String accountName = RunAsUserProviderFactory.newInstance(config).getNetworkServiceAccountName();

                IPermissionsAdministrator permissionsAdministrator = PermissionsAdministratorFactory.newAdministrator();
                IFilePermissions filePermissions = PermissionsAdministratorFactory.newFilePermissions();
                try {
                    // Permissions for the account are applied to the service environment first.
                    // Then the locked-down file set under the service directory is secured.
                    permissionsAdministrator.apply(accountName, m_serviceEnvironment);

                    filePermissions.secureServiceDirectory(
                            ServiceSecureFiles.getLockedDownFileSet(m_serviceEnvironment.getServiceDir()));

                } catch (Exception e) {
                    String error =
                            String.format("Failed to apply file permissions on %s",
                                    m_serviceEnvironment);
                    s_logger.error(error, e);
                    // Any permission failure is logged and rethrown as a PermissionsException
                    // carrying the APPLY_FILE_PERMISSIONS_ERROR code and the service environment.
                    throw PermissionsException.builder(
                            PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, e)
                            .withServiceEnvironment(m_serviceEnvironment)
                            .build();
                }

                try {
                    // Firewall errors are logged with the service base name and rethrown, with
                    // checked exceptions wrapped as unchecked.
                    openFirewall(config);
                } catch (Exception e) {
                    String error =
                            String.format("Failed to register %s with firewall",
                                    m_serviceEnvironment.getBaseName());
                    s_logger.error(error, e);
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }

                // SSL is installed after permissions and the firewall, using the merged settings
                // and this command object's network address provider.
                ControllerSslInstaller.newInstance(m_serviceEnvironment, m_netProvider).installSSL(config);

                // The test flag is inverted to get the reliability flag. A true
                // disableServiceReliabilityFeaturesForTests means false is passed to the service
                // install.
                final Boolean isInTestEnvironment = config.getBoolean("disableServiceReliabilityFeaturesForTests");
                final Boolean productionServiceReliability = !isInTestEnvironment;
                s_logger.debug("Received auto-enable override key: {} therefore, setting enableService to: {}",
                        isInTestEnvironment.toString() ,
                        productionServiceReliability);

                // Generate the JMX access and password files
                new JmxConfigurationDeployer(m_serviceEnvironment, config, JmxConfigurationDeployer.RunAsUserType.NETWORK_SERVICE)
                    .deployAccessAndPasswordFiles();

                // Registration with the service manager is the last step, so the service is
                // registered only after configuration, permissions, firewall, SSL and the JMX
                // files have all succeeded.
                serviceManager.install(accountName, null, productionServiceReliability, true);
            } catch (Exception e) {
                InstallerReporter.saveErrorMessage(e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Both features.TsmFirewallManagement and install.firewall.allowedprograms.manage must be
         * true. A missing key counts as false. When both hold, the program is allowed through the
         * firewall first, then tabadmincontroller.port is opened.
         */
        private void openFirewall(IConfigurationSettings config) throws Exception {
            if (getBooleanOrDefaultToFalse(config, "features.TsmFirewallManagement") &&
                    getBooleanOrDefaultToFalse(config, "install.firewall.allowedprograms.manage")) {
                TabServiceEnvironment tse = TabServiceEnvironment.newEnvironment(m_serviceEnvironment);
                AppFirewallManager firewall = AppFirewallManager.newInstance(config, tse);
                firewall.open();
                int port = config.getInteger("tabadmincontroller.port");
                firewall.openPort(port);
            }
        }

        /**
         * The finally block runs the base uninstall even when reading settings or unregistering
         * ports throws. The wrapped exception still propagates once the base uninstall has
         * finished.
         */
        @Override
        @Command(description = "Uninstalls the service environment.")
        public void uninstall(String... args) {
            try (ControlAppPortsHelper portsHelper =
                    new ControlAppPortsHelper(m_tabServiceEnvironment)) {
                IConfigurationSettings configSettings = buildWorkgroupConfig();
                portsHelper.unregisterPorts(configSettings);
            } catch (Exception e) {
                // And rethrow as best we can
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            } finally {
                super.uninstall(args);
            }
        }

        /**
         * Returns the primary port selector first, followed by the JMX selectors from PortUtils.
         * The primary port cannot be remapped, must stay consistent, and takes its defaults from
         * the service base name. The forcePortReuse flag is passed through to every selector.
         */
        private List<PortSelector> getRequiredPorts(
                boolean forcePortReuse,
                IConfigurationSettings configSettings) {
            ImmutableList.Builder<PortSelector> listBuilder = ImmutableList.builder();

            listBuilder.add(PortSelector.builder("primary")
                    .setIsRemappable(false)
                    .setIsConsistent(true)
                    .setForcePortReuse(forcePortReuse)
                    .setDefaultPorts(DefaultPorts.getDefaultPortsForService(m_tabServiceEnvironment.getBaseName()))
                    .build());

            listBuilder.addAll(PortUtils.getJmxPortSelectors(configSettings, forcePortReuse));

            return listBuilder.build();
        }

        /**
         * Renders the template map below into the config target directory, with no extra settings.
         * It returns the settings used during rendering for the deployers in configureImpl.
         */
        private IConfigurationSettings buildAndWriteTemplates() {
            return new FtlTemplateFileProcessor().generateConfigFiles(m_tabServiceEnvironment,
                    getConfigTemplateAndTargetPaths(),
                    Optional.empty());
        }

        /**
         * Maps each FreeMarker template to its output file. Here that is the crash reporter YAML
         * and the license file from the license template subdirectory. The method is protected, so
         * subclasses can change the set.
         */
        protected Map<Path, Path> getConfigTemplateAndTargetPaths() {
            Map<Path, Path> pathMap = Maps.newHashMap();
            final Path templatesDir = m_tabServiceEnvironment.getConfigTemplatesSourceDir();
            final Path targetDirectory = m_tabServiceEnvironment.getConfigTargetDir();
            pathMap.put(templatesDir.resolve("tabcrashreporter.yml.ftl"),
                    targetDirectory.resolve("tabcrashreporter.yml"));

            pathMap.put(templatesDir.resolve("license")
                    .resolve("tableau.lic.ftl"), targetDirectory.resolve("tableau.lic")
            );
            return pathMap;

        }


        /**
         * An absent key gives false without calling getBoolean, so settings that omit a feature
         * key treat that feature as disabled.
         */
        boolean getBooleanOrDefaultToFalse(IConfigurationSettings appConfig, String configKey) {
            return appConfig.containsKey(configKey) && appConfig.getBoolean(configKey);
        }

        /**
         * Make the log archives directory if it doesn't exist yet and, on Windows, grant the network
         * service account full permissions to it.
         */
        private void applyZiplogsArchivePermissions(IConfigurationSettings serviceConfig) {
            // The mkdirs result is not checked. Whether the directory actually exists is tested
            // again before permissions are applied on Windows.
            Path logArchiveDir = Paths.get(serviceConfig.getString("basefilepath.log_archive"));
            logArchiveDir.toFile().mkdirs();

            if (Platform.isWindows() && logArchiveDir.toFile().exists()) {
                // apply file permission
                IFilePermissions filePermissions =
                        PermissionsAdministratorFactory.newFilePermissions();
                filePermissions.grantNetworkServiceFullPermissions(
                        ImmutableSet.of(logArchiveDir));
            }
        }

        /**
         * Creates the backup_staging and backup directories under the data directory. On Windows
         * only, each of the two that exists gets permissions for the service.runas.username
         * account, applied relative to the data directory. If neither exists, no permissions call
         * is made.
         */
        private void applyBackupStagingPermissions(IConfigurationSettings serviceConfig)
                throws IOException {
            Path backupStagingPath = m_serviceEnvironment.getDataDir().resolve("backup_staging");
            Path backupDataPath = m_serviceEnvironment.getDataDir().resolve("backup");
            backupStagingPath.toFile().mkdirs();
            backupDataPath.toFile().mkdirs();

            if (Platform.isWindows()) {
                List<Path> pathsToAlterPerms = new ArrayList<>();
                if (backupStagingPath.toFile().exists()) {
                    pathsToAlterPerms.add(backupStagingPath);
                }

                if (backupDataPath.toFile().exists()) {
                    pathsToAlterPerms.add(backupDataPath);
                }

                if (!pathsToAlterPerms.isEmpty()) {
                    IFilePermissions filePermissions =
                            PermissionsAdministratorFactory.newFilePermissions();
                    filePermissions.applyFilePermissions(pathsToAlterPerms,
                            m_serviceEnvironment.getDataDir(),
                            serviceConfig.getString("service.runas.username"));
                }
            }
        }

        /**
         * The input is the immutable restart set, so it is copied before adding to it. With ZkMTLS
         * on, the ZooKeeper client key store password and trust store password keys are added, and
         * a change to either of them then causes a restart.
         */
        private Set<String> addZkMTLSKeysIfFeatureFlagEnabled(Set<String> keys, IConfigurationSettings config){
            Set<String> result = new HashSet<>(keys);
            if(config.getBoolean("features.ZkMTLS")) {
                result.add("zookeeper.client.keystore.password");
                result.add("zookeeper.truststore.password");
            }

            return result;
        }
    }
}
