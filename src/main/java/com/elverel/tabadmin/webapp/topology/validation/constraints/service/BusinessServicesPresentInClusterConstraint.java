/*
 * Checks that every service the configuration requires has at least one instance somewhere in the
 * cluster. It first gathers the service names found on any node of the topology. It then tests
 * each ServiceConfiguration value against a chain of exemptions: fixed name sets, fixed enum sets,
 * and per-service checks of configuration flags. Each required name that is absent from the
 * cluster becomes one error-severity violation, with that name as its description data.
 * Configuration is read fresh on each validate call, so changing a flag changes the result the
 * next time validation runs.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import static com.elverel.service.ServiceConfiguration.*;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Reports each required service that has no instance on any node of the cluster, producing one
 * violation per missing service name.
 */
@Component
public class BusinessServicesPresentInClusterConstraint implements ITopologyConstraint {
	/**
	 * The keys below are public so other code can read the same settings that decide whether a
	 * service is required.
	 */
	public static final String CRASH_REPORTING_FEATURE_FLAG = "features.CrashReportingService";
    /**
     * Read only by the hosted proxy check: HOSTEDPROXY is required just when this setting is true.
     */
    public static final String PUBLIC_ENABLED_FLAG = "public.enabled";
    /**
     * Read only by the SAML check: SAMLSERVICE is exempt while this setting is false.
     */
    public static final String SAML_SERVICE_ENABLED =  "wgserver.site_saml.enabled";
    /**
     * Hosted-only services are never required here, even when the configuration would otherwise
     * ask for them.
     */
    @SuppressWarnings("squid:S1192")
    public static final Set<ServiceConfiguration> HOSTED_ONLY_SERVICES = ImmutableSet.of(HOSTEDCOMMANDER,
                                                                                         REMOTEAGENTSERVER);
    /**
     * Services in this list are never reported missing. The flag-specific checks below only matter
     * for services that are not listed here.
     */
    private static final List<ServiceConfiguration> OPTIONAL_SERVICES = Arrays.asList(CONTENTPROVIDER,
                                                                        EXTCONTENTPROVIDER,
                                                                        FLOWPROVIDER,
                                                                        LENSPROVIDER,
                                                                        CONTENTMETADATA,
                                                                        RELATIONSHIPSERVICE,
                                                                        RELATIONSHIPINGESTOR,
                                                                        EXTENSIONSSERVER,
                                                                        RECOMMENDATIONS,
                                                                        SCHEDULING,
                                                                        APIGATEWAY,
                                                                        ANALYTICSEXTENSIONS,
                                                                        QUESTRON,
                                                                        INTERACTIVE,
                                                                        NONINTERACTIVE,
                                                                        TDSNATIVESERVICE,
                                                                        MESSAGEBUS,
                                                                        WKBKPERSISTENCE,
                                                                        ServiceConfiguration.CREDENTIALSSERVICE,
                                                                        ALLEGRO,
                                                                        EDGEPOOLREGISTRY,
                                                                        VIZDATASERVICE,
                                                                        VIZDATANATIVESERVICE,
                                                                        PREDICTIVEMODELING,
                                                                        MINERVA,
                                                                        PUBLISHEDCONNECTIONS,
                                                                        QUERYGATEWAY,
                                                                        QUERYPOLICY,
                                                                        DATAPROFILING,
                                                                        EXTRACTSERVICE,
																		INDEXANDSEARCHSERVER);

	/**
	 * The result depends on the topology and the configuration. An empty topology leaves the
	 * present-name set empty, so every required service is reported; a topology that already holds
	 * every required service yields an empty list.
	 */
	@Override
	public List<ViolatedTopologyConstraint> validate(VersionedTopology topology,
			IConfigurationSettings config,
			ClusterStatusType clusterStatus) {
		// Collects service names across all nodes, so a service counts as present if any single
		// node has it.
		Set<String> servicesInCluster = new HashSet<>();
		// The instance list passed to the callback is ignored. Presence is decided by name alone,
		// so one instance on one node is enough, and the names must match the strings returned by
		// getServiceName.
		VersionedTopologyIterables
				.getServiceIterable(topology)
				.forEach((nodeId, serviceName, services) -> servicesInCluster.add(serviceName));

		// Walks every ServiceConfiguration value, so adding an enum value makes it required by
		// default unless some exemption below matches.
		return Arrays
				.stream(ServiceConfiguration.values())
				.filter(serviceName -> isRequiredBusinessService(serviceName, config))
				.map(ServiceConfiguration::getServiceName)
				.filter(serviceName -> !servicesInCluster.contains(serviceName))
					.map(serviceName -> new ViolatedTopologyConstraintBuilder(this).withServiceName(serviceName)
																					 .withDescriptionData(ImmutableList.of(serviceName))
																					 .build())
					.collect(Collectors.toList());

	}

	/**
	 * A service is required only if none of the exemptions match. Each isXNotRequired returns
	 * false for any other service, so the checks can be chained with OR in any order.
	 */
	private boolean isRequiredBusinessService(ServiceConfiguration service, IConfigurationSettings config) {

		// CORE_SERVICES and MAINTENANCE_SERVICES are matched by service name string, while
		// HOSTED_ONLY_SERVICES and OPTIONAL_SERVICES are matched by enum value. For example,
		// CRASHREPORTING with its flag false makes the crash reporting check true, so it is
		// exempt; with the flag true, every check here is false for it (provided neither name set
		// holds it), so it is required.
		boolean isNotRequired = ServiceConfiguration.CORE_SERVICES.contains(service.getServiceName()) ||

			ServiceConfiguration.MAINTENANCE_SERVICES.contains(service.getServiceName()) ||
			HOSTED_ONLY_SERVICES.contains(service) ||
			isSamlServiceNotRequired(service, config) ||
			service == ServiceConfiguration.FLOWPROCESSOR ||
			isElasticServiceNotRequired(service, config) ||
			isActiveMQNotRequired(service, config) ||
			isNLPNotRequired(service, config) ||
			isHostedProxyNotRequired(service, config) ||
			isContentExplorationServiceNotRequired(service, config) ||
			isStandalonePrepNotRequired(service, config) ||
			isFlowEditorNotRequired(service, config) ||
			isAuthnServiceNotRequired(service, config) ||
			isTDSServiceNotRequired(service, config) ||
			isStatsServiceNotRequired(service, config) ||
			isFilestoreNotRequired(service, config) ||
			isCrashReportingServiceNotRequired(service, config) ||
			isMetricsServiceNotRequired(service, config) ||
			isQuestronNotRequired(service, config) ||
			isSchedulingServiceNotRequired(service, config) ||
			isAnalyticsExtensionsServiceNotRequired(service, config) ||
			isCollectionsServiceNotRequired(service, config) ||
			isContentMetadataServiceNotRequired(service, config) ||
			isRemoteAgentServerNotRequired(service, config) ||
			isWebhooksServiceNotRequired(service, config) ||
			isAllegroServiceNotRequired(service, config) ||
			isVizDataServiceNotRequired(service, config) ||
			isPredictiveModelingServiceNotRequired(service, config) ||
			isIndexAndSearchServiceNotRequired(service, config) ||
			isLicensingAsAServiceNotRequired(service, config) ||
			OPTIONAL_SERVICES.contains(service);
		// Negated so the stream filter in validate keeps only the services that must be present.
		return !isNotRequired;
	}

	/**
	 * Licensing as a service is exempt unless both settings that LicensingAsAServiceMinCountConstraint
	 * checks are on.
	 */
	private boolean isLicensingAsAServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// Worked case: AtrForServerV1 true and serverauthorizationtorun.enabled false makes the
		// inner AND false, so the result is true and the service is exempt. Only when both
		// settings are true is it required.
		return service == LICENSINGASASERVICE
				&& !(config.getBoolean("features.AtrForServerV1") && config.getBoolean("serverauthorizationtorun.enabled"));
	}

	/**
	 * Crash reporting is exempt unless its feature flag is set.
	 */
	private boolean isCrashReportingServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == CRASHREPORTING && !config.getBoolean(CRASH_REPORTING_FEATURE_FLAG);
	}

	/**
	 * Uses "== false" where other checks use "!", but the result is the same.
	 */
	private boolean isContentExplorationServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == CONTENTEXPLORATION && config.getBoolean("features.DeployCRASS") == false;
	}

	private boolean isSamlServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
    	// Requires SAMLSERVICE only when site SAML is switched on, so a cluster without SAML
    	// raises no error for it.
    	return service == SAMLSERVICE && !config.getBoolean(SAML_SERVICE_ENABLED);
    }

	private boolean isNLPNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// NLP is exempt while nlpservice_enabled is false.
		return service == NLP && !config.getBoolean("nlpservice_enabled");
	}

	/**
	 * Elastic is tied to the NLP switch rather than its own flag, so turning NLP on makes both
	 * services required.
	 */
	private boolean isElasticServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == ELASTICSERVER && !config.getBoolean("nlpservice_enabled");
	}

	private boolean isIndexAndSearchServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == INDEXANDSEARCHSERVER && !config.getBoolean("features.OpenSearchEnabled");
	}

	private boolean isActiveMQNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// ACTIVEMQ is required only when the features.ActiveMQ flag is on.
		return service == ACTIVEMQ && !config.getBoolean("features.ActiveMQ");
	}

	private boolean isHostedProxyNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// The hosted proxy is needed only when public.enabled is true; otherwise it is exempt.
		return service == HOSTEDPROXY && !config.getBoolean(PUBLIC_ENABLED_FLAG);
	}

	/**
	 * FLOWMINERVA and FLOWEDITOR share one flag, so enabling it makes both required at once.
	 */
	private boolean isStandalonePrepNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == FLOWMINERVA && !config.getBoolean("features.MaestroFlowEditingServerV1");
	}

	private boolean isFlowEditorNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// Reads the same key as isStandalonePrepNotRequired, so the two checks always agree.
		return service == FLOWEDITOR && !config.getBoolean("features.MaestroFlowEditingServerV1");
	}

	private boolean isAuthnServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// AUTHNSERVICE is required only when the shadow flag is on.
		return service == AUTHNSERVICE && !config.getBoolean("features.AuthnServiceShadow");
	}

	private boolean isTDSServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// This covers TDSSERVICE only; TDSNATIVESERVICE is exempt through OPTIONAL_SERVICES
		// regardless of this flag.
		return service == TDSSERVICE && !config.getBoolean("features.TDSServiceDeploy");
	}

	private boolean isAnalyticsExtensionsServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == ANALYTICSEXTENSIONS && !config.getBoolean("features.ExtSvcSiteLevelSettings");
	}

	private boolean isStatsServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// STATSSERVICE is required only when features.YaxcatAsAService is on.
		return service == STATSSERVICE && !config.getBoolean("features.YaxcatAsAService");
	}

	private boolean isVizDataServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == VIZDATASERVICE && !config.getBoolean("features.VizDataServiceDeploy");
	}

    /**
     * Exempt when a gateway host is configured. An empty or null host means metrics must run in
     * the cluster.
     */
    private boolean isMetricsServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
        if ( service == METRICS ) {
            // Strings.isNullOrEmpty treats a whitespace-only host such as " " as non-empty, so
            // such a value still exempts metrics.
            String metricGateway = config.getString("metricsservices.gateway.host");
            return !Strings.isNullOrEmpty(metricGateway);
        }
        // Any other service returns false, so this check never exempts a service other than
        // METRICS.
        return false;
    }

    /**
     * Unlike the others, this exemption fires when its flag is true: with NATS enabled, filestore
     * is not required.
     */
    private boolean isFilestoreNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
        return service == FILESTORE && config.getBoolean("nats.enabled");
    }

	private boolean isQuestronNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == QUESTRON && !config.getBoolean("features.DeployQuestron");
	}

	private boolean isRemoteAgentServerNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == REMOTEAGENTSERVER && !config.getBoolean("saas.bridge.enabled");
	}

	private boolean isSchedulingServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == SCHEDULING && !config.getBoolean("features.DeploySchedulingServiceWithTSM");
	}

	private boolean isCollectionsServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// COLLECTIONS is exempt while features.DeployCollections is false.
		return service == COLLECTIONS && !config.getBoolean("features.DeployCollections");
	}

	private boolean isContentMetadataServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == CONTENTMETADATA && !config.getBoolean("features.DeployContentMetadata");
	}

	private boolean isWebhooksServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		// WEBHOOKS is required only when the webhooks server setting is enabled.
		return service == WEBHOOKS && !config.getBoolean("vizportal.webhooks.server.enabled");
	}

	private boolean isAllegroServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == ALLEGRO && !config.getBoolean("features.OnPremiseGovernance");
	}

	private boolean isPredictiveModelingServiceNotRequired(ServiceConfiguration service, IConfigurationSettings config) {
		return service == PREDICTIVEMODELING && !config.getBoolean("features.PredictiveModeling");
	}

	@Override
	public String getName() {
		// Returns the simple class name, BusinessServicesPresentInClusterConstraint.
		return getClass().getSimpleName();
	}

	@Override
	public String getDescription() {
		// Returns a message key, not display text; the violations built in validate carry the
		// missing service name as their only description data.
		return "topology.constraint.service.business_service_not_present.error";
	}

	@Override
	public TopologyConstraintSeverity getSeverity() {
		// Each violation of this constraint is an error.
		return TopologyConstraintSeverity.ERROR;
	}

}
