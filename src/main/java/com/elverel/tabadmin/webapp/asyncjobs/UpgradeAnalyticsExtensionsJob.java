/*
 * Upgrades analytics extensions as an async job whose one JSON argument carries the version being
 * upgraded from. run starts the required services, then ports settings and the connection to the
 * analytics extensions service only when that version matches PRE_SLS_REGEX. It then links each
 * site's workbooks to a connection, stops the services in a finally block, and applies the staged
 * configuration through the reconfigure job. getTotalSteps follows the same version test, so the
 * progress count matches the steps that run. All service calls go through gRPC clients that are
 * built fresh from the shared proxy client factory on each use.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpgradeAnalyticsExtensionsSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.grpc.AnalyticsExtensionsGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.SiteGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.WorkbookGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.data.AnalyticsExtensionsConnection;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpgradeAnalyticsExtensionsJob extends JobType {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeAnalyticsExtensionsJob.class);

    // Set of services required to run subtasks.  Re-enable vizqlserver so it will be running
    // with updated server configs after the upgrade is complete.
    static final Set<String> REQUIRED_SERVICES =
            ImmutableSet.of(
                    ServiceConfiguration.CLUSTERCONTROLLER.getServiceName(),
                    ServiceConfiguration.PGSQL.getServiceName(),
                    ServiceConfiguration.VIZPORTAL.getServiceName(),
                    ServiceConfiguration.VIZQLSERVER.getServiceName(),
                    ServiceConfiguration.ANALYTICSEXTENSIONS.getServiceName());

    /**
     * Keys of the old connection settings; they are read from m_configuration by
     * getConnectionEntity and set to null by removeSettingsFromZookeeper.
     */
    private static final String EXTSVC_CONNECTION_TYPE = "vizqlserver.extsvc.type";
    private static final String EXTSVC_HOST = "vizqlserver.extsvc.host";
    private static final String EXTSVC_PORT = "vizqlserver.extsvc.port";
    private static final String EXTSVC_USERNAME = "vizqlserver.extsvc.username";
    private static final String EXTSVC_PASSWORD = "vizqlserver.extsvc.password";
    private static final String EXTSVC_CONNECT_TIMEOUT_MS =
            "vizqlserver.extsvc.connect_timeout_ms";
    /**
     * Read as "scripts disabled", so callers negate it to get the enabled flag.
     */
    private static final String EXTSVC_SCRIPTS_DISABLED =
            "vizqlserver.script.disabled";

    /**
     * Anchored at the start of the version string: for example "20193.x" and "20201.x" match and
     * trigger porting, while "20202.x" or "20191x" with a later prefix such as "2021" do not.
     */
    private static final String PRE_SLS_REGEX = "(^2019[1-4].*)|(^20201.*)";

    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final ConfigurationService m_configurationService;
    private final IConfiguration m_configuration;
    private final ProxyClientFactory m_proxyClientFactory;
    private final TimeoutService m_timeoutService;
    private final ReconfigureJob m_reconfigureJob;
    private final ObjectMapper m_objectMapper;

    @Autowired
    public UpgradeAnalyticsExtensionsJob(
         final TopologyService topologyService,
         final ServiceStatusWatcher statusWatcher,
         final JobStepRunner stepRunner,
         final ObjectMapper objectMapper,
         final ConfigurationService configurationService,
         final IConfiguration configuration,
         final ProxyClientFactory proxyClientFactory,
         final TimeoutService timeoutService,
         final ReconfigureJob reconfigureJob) {
        super(stepRunner);
        m_topologyService = topologyService;
        m_statusWatcher = statusWatcher;

        m_configurationService = configurationService;
        // Only the configuration is null-checked here; the other collaborators are stored as
        // given.
        m_configuration = Preconditions.checkNotNull(configuration);
        m_proxyClientFactory = proxyClientFactory;
        m_timeoutService = timeoutService;
        m_reconfigureJob = reconfigureJob;
        m_objectMapper = objectMapper;
    }

    @Override
    public String getType() {
        return JobDefinitions.UpgradeAnalyticsExtensionsJob.toString();
    }

    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        // Throws if the args are not the JSON that serializeInput produces.
        AnalyticsExtensionsUpgradeParam param = deserializeInput(jobInfo.getArgs());
        String oldVersion = param.getUpgradeFromVersion();

        try {
            // We need to start services before we can port over connections
            m_stepRunner.runStep(
                    jobInfo,
                    UpgradeAnalyticsExtensionsSteps.StartRequiredServices,
                    ImmutableList.of(),
                    () -> startServices(REQUIRED_SERVICES));

            LOGGER.info("upgrade from version = " + oldVersion);
            // Inspect old version. If it is before analytics extensions was converted to an SLS,
            // we need to port connections.
            if (oldVersion.matches(PRE_SLS_REGEX)) {
                // Port server settings. This requires analytics extensions service to be up.
                m_stepRunner.runStep(
                        jobInfo,
                        UpgradeAnalyticsExtensionsSteps.PortServerSettings,
                        ImmutableList.of(),
                        () -> updateServerSettings());
                // Port site settings
                m_stepRunner.runStep(
                        jobInfo,
                        UpgradeAnalyticsExtensionsSteps.PortSiteSettings,
                        ImmutableList.of(),
                        () -> updateSiteSettings());
                // Port connections
                m_stepRunner.runStep(
                        jobInfo,
                        UpgradeAnalyticsExtensionsSteps.PortConnections,
                        ImmutableList.of(),
                        () -> updateConnections());
                // Remove no-longer needed settings from zookeeper
                m_stepRunner.runStep(
                        jobInfo,
                        UpgradeAnalyticsExtensionsSteps.RemoveSettingsFromZookeeper,
                        ImmutableList.of(),
                        () -> removeSettingsFromZookeeper());
            }

            // Link workbooks from each site to a named connection, whatever the old version
            m_stepRunner.runStep(
                    jobInfo,
                    UpgradeAnalyticsExtensionsSteps.LinkWorkbooksToConnections,
                    ImmutableList.of(),
                    () -> linkWorkbooksToConnections());

        } finally {
            // Job cleanup:
            m_stepRunner.runStep(
                    jobInfo,
                    UpgradeAnalyticsExtensionsSteps.StopRequiredServices,
                    ImmutableList.of(),
                    () -> stopServices(REQUIRED_SERVICES));
        }

        // Apply all updates.
        m_reconfigureJob.runUpdateConfiguration(jobInfo);
    }

    /**
     * Accepts exactly one argument, which must be an AnalyticsExtensionsUpgradeParam, and writes
     * it as JSON; deserializeInput is the inverse used by run and getTotalSteps.
     */
    public String serializeInput(final List<Object> args) throws Exception {
        Preconditions.checkNotNull(args);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof AnalyticsExtensionsUpgradeParam);

        final AnalyticsExtensionsUpgradeParam param =
                (AnalyticsExtensionsUpgradeParam) args.get(0);
        return m_objectMapper.writeValueAsString(param);
    }

    private AnalyticsExtensionsUpgradeParam deserializeInput(String input) throws Exception {
        return m_objectMapper.readValue(input, AnalyticsExtensionsUpgradeParam.class);
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo) throws Exception {
        AnalyticsExtensionsUpgradeParam param = deserializeInput(jobInfo.getArgs());
        String oldVersion = param.getUpgradeFromVersion();

        // Counts every enum step, then removes the four porting steps when run will skip them, and
        // adds the reconfigure job's own steps.
        int steps = UpgradeAnalyticsExtensionsSteps.values().length;
        // If the old version is not before the SLS conversion,
        // do not add the PortSettings and PortConnection steps.
        if (!oldVersion.matches(PRE_SLS_REGEX)) {
            // Example: a version that does not match PRE_SLS_REGEX runs only the start, link and
            // stop steps, so four are subtracted from the enum total.
            steps -= 4; // PortServerSettings, PortSiteSettings,
            // PortConnections, RemoveSettingsFromZookeeper
        }
        return steps + m_reconfigureJob.getTotalSteps(jobInfo);
    }

    /**
     * The argument is ignored; every upgrade uses the same timeout from the timeout service.
     */
    public Duration getDefaultTimeout(final String serializedJobArgs) {
        return m_timeoutService.getUpgradeProcessTimeout();
    }

    private void startServices(Set<String> servicesToEnable) {
        LOGGER.info("Starting required services: " + REQUIRED_SERVICES.toString());

        try {
            // The host argument is ignored, so every instance of a listed service is selected on
            // every node.
            BiPredicate<String, ServiceIdentity> serviceFilter =
                    (host, serviceIdentity) ->
                            servicesToEnable.contains(serviceIdentity.getBaseName());

            m_topologyService.enableServiceInstances(serviceFilter);

            // Blocks until the status watcher reports the filtered services, so later steps do not
            // call services that are still starting.
            m_statusWatcher.getBuilder().withServiceFilter(serviceFilter).waitForServices();

        } catch (Exception ex) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped because the
            // step lambda cannot throw them.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private void stopServices(Set<String> servicesToDisable) {
        LOGGER.info("Stopping services: " + REQUIRED_SERVICES.toString());

        try {
            BiPredicate<String, ServiceIdentity> serviceFilter =
                    (host, serviceIdentity) ->
                            servicesToDisable.contains(serviceIdentity.getBaseName());

            // Mirrors startServices with the same filter, disabling instead of enabling and
            // waiting for the status watcher.
            m_topologyService.disableServiceInstances(serviceFilter);

            m_statusWatcher.getBuilder().withServiceFilter(serviceFilter).waitForServices();
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private void updateServerSettings() {
        LOGGER.info("porting analytics extensions server settings to postgres");

        // Server settings
        boolean wasEnabled =
                !Boolean.parseBoolean(m_configuration.getProperty(EXTSVC_SCRIPTS_DISABLED));
        LOGGER.info("wasEnabled = " + wasEnabled);

        AnalyticsExtensionsGrpcServiceClient anExtClient =
                new AnalyticsExtensionsGrpcServiceClient(m_proxyClientFactory);
        anExtClient.updateServerSettings(wasEnabled);
    }

    private void updateSiteSettings() {
        LOGGER.info("porting analytics extensions site settings to postgres");

        // Site settings
        boolean wasEnabled =
                !Boolean.parseBoolean(m_configuration.getProperty(EXTSVC_SCRIPTS_DISABLED));
        // The same enabled flag is applied to every site returned by the site service.
        List<Integer> sites = getSites();

        AnalyticsExtensionsGrpcServiceClient anExtClient =
                new AnalyticsExtensionsGrpcServiceClient(m_proxyClientFactory);
        sites.forEach(
                (site) -> {
                    // A failure on one site is logged and the loop moves on, so the step itself
                    // does not fail for per-site errors.
                    try {
                        anExtClient.updateSiteSettings(wasEnabled, site);
                    } catch (Exception ex) {
                        LOGGER.error("Error in updateSiteSettings", ex);
                    }
                });
    }

    private void updateConnections() {
        LOGGER.info("porting analytics extensions connections to postgres");

        AnalyticsExtensionsGrpcServiceClient anExtClient =
                new AnalyticsExtensionsGrpcServiceClient(m_proxyClientFactory);
        // Built from the old settings; null means they were missing or could not be parsed, and
        // then no site gets a connection.
        AnalyticsExtensionsConnection connection = getConnectionEntity();
        if (connection == null) {
            LOGGER.info("No connection to migrate.");
            return;
        }
        List<Integer> sites = getSites();
        sites.forEach(
                (site) -> {
                    try {
                        // The same connection entity is added to every site; per-site errors are
                        // logged and skipped.
                        anExtClient.addConnection(connection, site);
                    } catch (Exception ex) {
                        LOGGER.error("Error in updateConnections", ex);
                    }
                });
    }

    // Add connectionId to analytics extensions workbooks
    private void linkWorkbooksToConnections() {
        LOGGER.info("Linking workbooks to named connections.");
        AnalyticsExtensionsGrpcServiceClient anExtClient =
                new AnalyticsExtensionsGrpcServiceClient(m_proxyClientFactory);
        List<Integer> sites = getSites();

        sites.forEach(
                (site) -> {
                    // Stays null if the lookup throws, which makes the site be skipped below.
                    String connection = null;
                    try {
                        // Any one of the site's connections is used
                        connection = anExtClient.getFirstConnection(site);
                    } catch (Exception ex) {
                        LOGGER.error("Error when getFirstConnection", ex);
                    }
                    if (connection != null && !connection.isEmpty()) {
                        // Copied into a new local because connection is reassigned above and so
                        // cannot be captured by the inner lambda.
                        String connectionLuid = connection;
                        List<String> workbooks = getWorkbooks(site);
                        workbooks.forEach(
                                (workbook) -> {
                                    try {
                                        // Each workbook on the site is pointed at the same
                                        // connection; a failure on one workbook is logged and the
                                        // rest still run.
                                        anExtClient.updateWorkbookWithConnection(
                                                site, workbook, connectionLuid);
                                    } catch (Exception ex) {
                                        LOGGER.error("Error when updateWorkbookWithConnection", ex);
                                    }
                                });
                    }
                });
    }

    private void removeSettingsFromZookeeper() throws Exception {
        IConfigurationSettings newConfigValues =
                ConfigurationSettingsImpl.newConfigurationSettings();

        newConfigValues.putString(EXTSVC_CONNECTION_TYPE, null);
        newConfigValues.putString(EXTSVC_HOST, null);
        newConfigValues.putString(EXTSVC_PORT, null);
        newConfigValues.putString(EXTSVC_USERNAME, null);
        newConfigValues.putString(EXTSVC_PASSWORD, null);
        newConfigValues.putString(EXTSVC_CONNECT_TIMEOUT_MS, null);
        newConfigValues.putString(EXTSVC_SCRIPTS_DISABLED, null);
        // Merges into pending configuration only; the job's final reconfigure applies it.
        m_configurationService.mergePendingConfiguration(newConfigValues);
    }

    private List<Integer> getSites() {
        // A new client is built for each call rather than kept in a field.
        SiteGrpcServiceClient siteServiceClient = new SiteGrpcServiceClient(m_proxyClientFactory);
        return siteServiceClient.getSites();
    }

    private List<String> getWorkbooks(int siteId) {
        WorkbookGrpcServiceClient workbookServiceClient =
                new WorkbookGrpcServiceClient(m_proxyClientFactory);
        return workbookServiceClient.listWorkbooks(siteId);
    }

    private AnalyticsExtensionsConnection getConnectionEntity() {
        AnalyticsExtensionsConnection entity = new AnalyticsExtensionsConnection();
        try {

            String connectionType = m_configuration.getProperty(EXTSVC_CONNECTION_TYPE);
            // SSL is inferred from the substring "secure" anywhere in the raw type value, checked
            // before the value is cut down.
            boolean isSSLEnabled = connectionType.contains("secure");
            // Keeps the fourth hyphen-separated token; a value with fewer than four tokens throws
            // here and the method returns null.
            connectionType = connectionType.split("-")[3];

            String host = m_configuration.getProperty(EXTSVC_HOST);
            // A missing or non-numeric port throws NumberFormatException, which is caught below
            // and gives null.
            int port = Integer.parseInt(m_configuration.getProperty(EXTSVC_PORT));

            String username = m_configuration.getProperty(EXTSVC_USERNAME);
            String password = m_configuration.getProperty(EXTSVC_PASSWORD);
            // Authentication counts as enabled when either the username or the password is
            // non-empty; a null value throws and leads to null.
            boolean isAuthEnabled = !username.isEmpty() || !password.isEmpty();

            entity.setConnectionType(connectionType);
            entity.setHost(host);
            entity.setPort(port);
            entity.setIsAuthEnabled(isAuthEnabled);
            entity.setUsername(username);
            entity.setPassword(password);
            entity.setIsSslEnabled(isSSLEnabled);

            // A name is generated only when the entity has none, which for this newly built entity
            // depends on AnalyticsExtensionsConnection's defaults.
            if (entity.getConnectionName() == null || entity.getConnectionName().isEmpty()) {
                String connectionName = "Default";
                // To maintain consistency between the connection name and its content,
                // we suffix the connection name with the connection type
                if (connectionType.contains("tabpy")) {
                    connectionName = connectionName + "_Tabpy";
                } else if (connectionType.contains("rserve")) {
                    connectionName = connectionName + "_R";
                }
                entity.setConnectionName(connectionName);
            }
            return entity;
        } catch (Exception ex) {
            // Every parse failure above ends here, so updateConnections treats it the same as
            // having no connection.
            LOGGER.info("Failed to get connection config from Zookeeper.", ex);
            return null;
        }
    }
}
