/*
 * Builds a fresh set of status query services on each call, all wired to the workgroup
 * configuration read from the environment's config directory, and hands the environment to a
 * ServiceStatusRequester that runs the status request. The settings come from workgroup.yml and
 * may be merged with remote secrets. They are then wrapped twice, once as an IConfiguration
 * adapter and once as a status query helper, and both wrappers are shared by the services that
 * take them. A registry over the service list feeds the requester. The second entry point skips
 * all of this and runs one given service directly.
 */
package com.elverel.tabadmin.status;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.util.CryptoWorkgroupFile;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * This class sets up other classes that do the actual workgroup (vs. micro-service) status checking.
 * An empty status result is mapped to STATUS_UNAVAILABLE status.
 */

public final class StatusServiceByConfiguration {

    /** All state is from parameters; prevent instantiation */
    private StatusServiceByConfiguration() {
    }

    /**
     * Execute status query for the supplied service environment.
     *
     * @param environment the service environment
     * @return service instance status
     */
    public static ServiceInstanceStatus getServiceStatus(ServiceEnvironment environment) {
        final IConfigurationSettings config;
        // Secrets are merged only when the manifest's status query asks for them, and the returned
        // settings object is what every service below sees.
        if (environment.getManifest().getStatusQuery().requiresSecrets()) {
            config = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(getWorkgroupYml(environment));
        } else {
            config = getWorkgroupYml(environment);
        }

        // The adapter and the helper wrap the same settings object, so a service given both reads
        // one consistent configuration.
        IConfiguration configAdapter = new IConfigurationSettingsAdapter(config);
        IStatusQueryHelper helper = new StatusQueryHelperBackedByConfiguration(config);

        // Nothing is cached between calls, so every service instance here is new for each query.
        // The LicenseService, ServiceManager and Tabsvc services take no configuration at all.
        List<IStatusQueryService<?>> statusQueryServices = ImmutableList.of(
                new ActiveMQStatusQueryService(helper),
                new CacheServerStatusQueryService(helper, configAdapter),
                new ElasticServerStatusQueryService(helper, configAdapter),
                new IndexAndSearchServerStatusQueryService(helper, configAdapter),
                new FileStoreStatusQueryService(helper),
                new HttpStatusQueryService(helper),
                new HyperHealthCheckQueryService(helper, configAdapter, null, true),
                new JmxStatusQueryService(helper),
                new LicenseServiceStatusQueryService(),
                new RemoteAgentServerStatusQueryService(configAdapter),
                new SearchServerStatusQueryService(helper, configAdapter),
                new ServiceManagerStatusQueryService(),
                new TabsvcStatusQueryService(),
                new TcpStatusQueryService(helper),
                new ThriftStatusQueryService(helper, configAdapter),
                new TomcatContainerStatusQueryService(helper, configAdapter),
                new ZooKeeperStatusQueryService(helper, configAdapter),
                new VizportalStatusQueryService(helper),
                new BackgrounderStatusQueryService(helper),
                new StatsServiceStatusQueryService(helper),
                new NonInteractiveStatusQueryService(helper, configAdapter),
                new GrpcStatusQueryService(helper));

        // The registry holds the list above, and the requester uses it together with the
        // configuration adapter to run the request for the environment.
        StatusQueryServiceRegistry queryServiceRegistry = new StatusQueryServiceRegistry(statusQueryServices);
        ServiceStatusRequester requester = new ServiceStatusRequester(configAdapter, queryServiceRegistry);

        // The false flag is passed to the requester unchanged, and an empty result from it goes to
        // the fallback below.
        return getStatusOrDefault(requester.executeStatusRequest(environment, false));
    }

    /**
     * Execute the provided status query for the given environment.
     * @param environment the service environment.
     * @param queryService the status query service.
     * @param queryObject the status query object.
     * @param <T> the StatusQueryDataType for this execution.
     * @return service instance status
     */
    public static <T extends StatusQueryDataType>
    ServiceInstanceStatus getServiceStatus(ServiceEnvironment environment,
                                           IStatusQueryService<T> queryService, T queryObject) {
        // No configuration is loaded here, because the caller supplies a service that is already
        // wired with whatever it needs.
        return getStatusOrDefault(queryService.execute(queryObject, environment));
    }

    /**
     * Loads workgroup.yml from the environment's config directory through CryptoWorkgroupFile. Any
     * IOException yields default settings instead of an error, so status checks can still run
     * without the file.
     */
    public static IConfigurationSettings getWorkgroupYml(ServiceEnvironment environment) {
        IConfigurationSettings config;
        try {
            final Path file = environment.getConfigDir().resolve("workgroup.yml");
            config = CryptoWorkgroupFile.load(file);
        } catch (IOException ioe) {
            // Fall back to default settings with only the status timeout set.
            config = new ConfigurationSettingsImpl();
            // 30000 milliseconds is 30 seconds, and it is the only value the fallback settings
            // contain.
            config.putLong("service.status.timeout_milliseconds",
                           30000L);
        }
        return config;
    }

    private static ServiceInstanceStatus getStatusOrDefault(Optional<ServiceInstanceStatus> status) {
        // orElse builds the fallback status even when a status is present. The fallback carries
        // only the process status, with no instance name or detail message.
        return status.orElse(ServiceInstanceStatusBuilder.newInstance()
                                                         .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                                         .build());
    }
}
