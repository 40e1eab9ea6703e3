/*
 * Runs the credential-generation asynchronous job as an ordered series of named steps through the
 * step runner. Passwords, secret keys and the two gateway certificate sets are produced on every
 * run. Each optional certificate, cluster-identifier or key-management step runs only when its
 * feature property parses as true. Afterwards the pending configuration is promoted, and the job
 * waits for services to reconfigure if the promoted version differs from a version that was
 * current beforehand. getTotalSteps evaluates the same feature flags so that the reported step
 * count matches the steps actually run, which means the two methods must be changed together.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.JobType;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateCredentialsJobSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.security.APIGatewayCertService;
import com.elverel.tabadmin.webapp.security.ActiveMQServerSecurityService;
import com.elverel.tabadmin.webapp.security.ElasticServerSecurityService;
import com.elverel.tabadmin.webapp.security.GatewayInternalCertService;
import com.elverel.tabadmin.webapp.security.HyperSecurityService;
import com.elverel.tabadmin.webapp.security.IndexAndSearchServerSecurityService;
import com.elverel.tabadmin.webapp.security.InternalMetadataApiSecurityService;
import com.elverel.tabadmin.webapp.security.KeyManagementDataActions;
import com.elverel.tabadmin.webapp.security.SearchServerSecurityService;
import com.elverel.tabadmin.webapp.security.ServerCertService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenerateCredentials extends JobType {
    private final GatewayInternalCertService m_gatewayInternalCertService;
    private final GeneratedPasswordInitializer m_generatedPasswordInitializer;
    private final GenerateSecretKeys m_generateSecretKeys;
    private final ServerCertService m_serverSslService;
    private final SearchServerSecurityService m_searchServerSecurityService;
    private final ElasticServerSecurityService m_elasticServerSecurityService;
    private final IndexAndSearchServerSecurityService m_indexAndSearchServerSecurityService;
    private final ActiveMQServerSecurityService m_activeMQSecurityService;
    private final APIGatewayCertService m_apiGatewayCertService;
    private final InternalMetadataApiSecurityService m_internalMetadataApiSecurityService;
    private final HyperSecurityService m_hyperSecurityService;
    private final ConfigurationService m_configurationService;
    private final TimeoutService m_timeoutService;
    /**
     * This is the source of every feature flag read below and of any existing cluster identifier.
     * Properties are read on each call, not cached in this class.
     */
    private final IConfiguration m_springEnvironment;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    /**
     * Assigned from the kmsInitializer constructor argument and used only for the key-management
     * step.
     */
    private final KeyManagementDataActions m_kmsDataActions;
    private static Logger s_logger = LoggerFactory.getLogger(GenerateCredentials.class);

    /**
     * The constructor only stores collaborators; the step runner goes to the superclass
     * constructor, and run reaches it as m_stepRunner.
     */
    @Autowired
    public GenerateCredentials(JobStepRunner jobStepRunner,
                               GeneratedPasswordInitializer generatedPasswordInitializer,
                               GenerateSecretKeys generateSecretKeys,
                               ServerCertService serverSslService,
                               SearchServerSecurityService searchServerSecurityService,
                               ElasticServerSecurityService elasticServerSecurityService,
                               IndexAndSearchServerSecurityService indexAndSearchServerSecurityService,
                               ConfigurationService configurationService,
                               TimeoutService timeoutService,
                               IConfiguration springEnvironment,
                               ServiceStatusWatcher serviceStatusWatcher,
                               KeyManagementDataActions kmsInitializer,
                               ActiveMQServerSecurityService activeMQServerSecurityService,
                               InternalMetadataApiSecurityService internalMetadataApiSecurityService,
                               APIGatewayCertService apiGatewayCertService,
                               GatewayInternalCertService gatewayInternalCertService,
                               HyperSecurityService hyperSecurityService)
    {
        super(jobStepRunner);

        m_generatedPasswordInitializer = generatedPasswordInitializer;
        m_generateSecretKeys = generateSecretKeys;
        m_serverSslService = serverSslService;
        m_searchServerSecurityService = searchServerSecurityService;
        m_elasticServerSecurityService = elasticServerSecurityService;
        m_indexAndSearchServerSecurityService = indexAndSearchServerSecurityService;
        m_configurationService = configurationService;
        m_timeoutService = timeoutService;
        m_springEnvironment = springEnvironment;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_kmsDataActions = kmsInitializer;
        m_activeMQSecurityService = activeMQServerSecurityService;
        m_internalMetadataApiSecurityService = internalMetadataApiSecurityService;
        m_apiGatewayCertService = apiGatewayCertService;
        m_gatewayInternalCertService = gatewayInternalCertService;
        m_hyperSecurityService = hyperSecurityService;
    }

    @Override
    public String getType() {
        return JobDefinitions.GenerateCredentialsJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Each call passes the step's enum entry, an empty argument list and the work to do. The
        // cast gives the method reference a target type and selects the runStep form that returns
        // nothing. PromoteConfiguration below uses the ISupplierThatThrows form instead, to get a
        // value back.
        m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GeneratePasswords, Collections.emptyList(), (IRunnableThatThrows) m_generatedPasswordInitializer::run);
        m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateSecretKeys, Collections.emptyList(), (IRunnableThatThrows) m_generateSecretKeys::run);

        s_logger.debug("Generating APIGateway TLS Secrets");
        m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateAPIGatewaySslCerts, Collections.emptyList(), (IRunnableThatThrows) m_apiGatewayCertService::generateTLSCertsAndPasswords);

        m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateGatewayInternalSslCerts, Collections.emptyList(), (IRunnableThatThrows) m_gatewayInternalCertService::generateTLSCertsAndPasswords);

        // The cluster identifier is merged into pending configuration here, before the
        // PromoteConfiguration step, so it is already pending when promotion runs.
        if (isProductUsageClusterIdEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateUniqueClusterIdentifier, Collections.emptyList(), (IRunnableThatThrows) this::generateUniqueClusterIdentifier);
        }

        if (isGenerateServerCertEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateServerSslCert, Collections.emptyList(), (IRunnableThatThrows) m_serverSslService::setupSslIfNeeded);
        }

        if (isSearchServerSSLEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateSearchServerSslCert, Collections.emptyList(), (IRunnableThatThrows) m_searchServerSecurityService::setupSSLIfNeeded);
        }

        if (isElasticSSLEnabled())
        {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateElasticServerSslCert, Collections.emptyList(), (IRunnableThatThrows) m_elasticServerSecurityService::setupSSL);
        }

        if (isOpenSearchEnabled())
        {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateIndexAndSearchServerSslCert, Collections.emptyList(), (IRunnableThatThrows) m_indexAndSearchServerSecurityService::setupSSL);
        }

        if (isActiveMQEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateActiveMQServerSslCert, Collections.emptyList(), (IRunnableThatThrows) m_activeMQSecurityService::setupSSL);
        }

        if (isInternalMetadataApimSSLEnabled()) {
            // A lambda is needed here because setupSSLIfNeeded takes an argument; it is called
            // with false.
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateInternalMetadataApimSslCerts, Collections.emptyList(), (IRunnableThatThrows) () -> m_internalMetadataApiSecurityService.setupSSLIfNeeded(false));
        }

        if (isKMSEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateKeyManagementData, Collections.emptyList(), (IRunnableThatThrows) m_kmsDataActions::initializeKMSData);
        }

        if (isHyperSSLEnabled()) {
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateHyperSslCert, Collections.emptyList(), (IRunnableThatThrows) m_hyperSecurityService::setupSSL);
        }

        // Read before promotion, so the comparison below is against the versions in effect before
        // this job changed anything.
        Set<String> currentVersions = m_configurationService.getCurrentConfigurationVersions();
        // The step's result is cast to String and used as the new configuration version for both
        // the comparison and the wait.
        String newVersion = (String) m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.PromoteConfiguration, Collections.emptyList(), (ISupplierThatThrows) m_configurationService::promotePendingSetRequestedAndUpdateNodes);
        // True when at least one earlier version differs from the promoted one. For example,
        // current {"5","6"} with new "6" gives true, and current {"6"} gives false. An empty set
        // gives false, because anyMatch on an empty stream is false.
        boolean anyNodesUpdated = currentVersions.stream().anyMatch(version -> !version.equals(newVersion));
        if (anyNodesUpdated) {
            s_logger.info("Configuration has changed.");
            // The wait is configured with the modification time of the new configuration version,
            // which is looked up when the step runs.
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.WaitForServicesToReconfigure, Collections.emptyList(),
                    (IRunnableThatThrows) () -> m_serviceStatusWatcher.getBuilder()
                            .withMTime(m_configurationService.getConfigMtime(newVersion))
                            .waitForServices());
        } else {
            s_logger.info("Configuration has not changed.");
            // The step still runs, doing nothing, so the job always passes through the
            // WaitForServicesToReconfigure step that getTotalSteps counts.
            m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.WaitForServicesToReconfigure, Collections.emptyList(), (IRunnableThatThrows) () -> {});
        }
    }

    public String serializeInput(List<Object> args) throws Exception {
        return null;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        // Starts from every entry in the step enum and subtracts one for each optional step whose
        // flag is off. The nine checks mirror the nine conditional steps in run. For example, with
        // only features.KMS_EncryptionAtRest set to "true", eight subtractions happen and the
        // key-management step stays counted.
        int totalSteps = GenerateCredentialsJobSteps.values().length;

        // Password, secret key, APIGateway cert and gateway internal cert steps always run
        if (!isProductUsageClusterIdEnabled()) { totalSteps--; }
        if (!isGenerateServerCertEnabled()) { totalSteps--; }
        if (!isSearchServerSSLEnabled()) { totalSteps--; }
        if (!isKMSEnabled()) { totalSteps--; }
        if (!isElasticSSLEnabled()) { totalSteps--; }
        if (!isOpenSearchEnabled()) { totalSteps--; }
        if (!isActiveMQEnabled()) { totalSteps--; }
        if (!isInternalMetadataApimSSLEnabled()) { totalSteps--; }

        if (!isHyperSSLEnabled()) { totalSteps--; }

        // Always run WaitForServicesToReconfigure

        return totalSteps;
    }

    /**
     * The serialized arguments are ignored; the timeout always comes from the timeout service.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getGenerateCredentialsTimeout();
    }

    /**
     * Every flag check uses Boolean.parseBoolean, so a missing property (null) or any text other
     * than "true", in any letter case, counts as disabled. For example, "TRUE" enables a step,
     * while "yes" or "1" does not.
     */
    private boolean isSearchServerSSLEnabled () {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.SolrSSL"));
    }

    private boolean isGenerateServerCertEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("server.ssl.generate_cert.enabled"));
    }

    private boolean isKMSEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.KMS_EncryptionAtRest"));
    }

    private boolean isElasticSSLEnabled () {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.ElasticSearchSSL"));
    }

    private boolean isOpenSearchEnabled () {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.OpenSearchEnabled"));
    }

    private boolean isActiveMQEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.ActiveMQ"));
    }

    private boolean isProductUsageClusterIdEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.UniqueClusterIdentifier"));
    }

    private boolean isInternalMetadataApimSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.InternalGraphQLEndpoint"));
    }

    private boolean isHyperSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.Hyper_EnableTLSForOnPrem"));
    }

    /**
     * Does nothing when an identifier is already present (non-null), whatever its text, so
     * rerunning the job keeps the same identifier. Only when the property is absent is a random
     * UUID merged in as the single pending key.
     */
    private void generateUniqueClusterIdentifier() throws Exception {
        // If the UUID hasn't already been set, generate one and put it in the pending configuration.
        if (m_springEnvironment.getProperty("shareproductusagedata.cluster.id") == null) {
            s_logger.info("Generating unique cluster identifier.");
            Map<String, Object> pendingConfigUpdate = new HashMap<>();
            String clusterId = UUID.randomUUID().toString();
            s_logger.debug("Generated Cluster ID: {}", clusterId);
            pendingConfigUpdate.put("shareproductusagedata.cluster.id", clusterId);
            m_configurationService.mergePendingConfiguration(pendingConfigUpdate);
        }
    }
}
