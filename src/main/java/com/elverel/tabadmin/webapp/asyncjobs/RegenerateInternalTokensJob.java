/*
 * Rotates a server's internal credentials. It stops the server, replaces the repository admin
 * passwords, service passwords and secret keys, and regenerates certificates for each enabled
 * feature. It then regenerates encryption keys, pushes the updated configuration, re-encrypts
 * stored job arguments, issues a new asset key, reinitializes search servers and restarts the
 * server if it had been running. Secret-producing steps only merge patches into pending
 * configuration, so nothing reaches the nodes until runUpdateConfiguration. Work runs either
 * through the inherited step runner or by calling another job's run with the same jobInfo, and
 * getTotalSteps must mirror that sequence for progress reporting.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Throwables;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;
import com.vallalor.utils.PasswordGenerator;
import com.elverel.service.IServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.repository.user.ExternalRepositoryUser;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RepositoryUserInfoReader;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.certmanager.AbstractSecurityService;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateCredentialsJobSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RegenerateInternalTokensSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.security.APIGatewayCertService;
import com.elverel.tabadmin.webapp.security.ActiveMQServerSecurityService;
import com.elverel.tabadmin.webapp.security.AssetKeyGenerator;
import com.elverel.tabadmin.webapp.security.ElasticServerSecurityService;
import com.elverel.tabadmin.webapp.security.HyperSecurityService;
import com.elverel.tabadmin.webapp.security.IndexAndSearchServerSecurityService;
import com.elverel.tabadmin.webapp.security.InternalMetadataApiSecurityService;
import com.elverel.tabadmin.webapp.security.JmxSecurityService;
import com.elverel.tabadmin.webapp.security.KeyManagementDataActions;
import com.elverel.tabadmin.webapp.security.PGSQLSecurityService;
import com.elverel.tabadmin.webapp.security.SearchServerSecurityService;
import com.elverel.tabadmin.webapp.security.ThriftCertificateGenerator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this single component with all collaborators injected; every field is final and
 * set once in the constructor, so the job holds no state between runs besides what it reads from
 * configuration.
 */
@Component
public class RegenerateInternalTokensJob extends JobType {

    /**
     * Run first so credentials are replaced while services are down; its step count is always part
     * of getTotalSteps.
     */
    private final StopServerJob m_stopJob;
    /**
     * Run only when the server was running before the job began, and counted in getTotalSteps only
     * when the server is running at the time of that call.
     */
    private final StartServerJob m_startJob;
    private final ConfigurationService m_configurationService;
    private final UpdateRepositoryUsersJob m_updateRepositoryUsersJob;
    private final RegenerateEncryptionKeysJob m_regenerateEncryptionKeysJob;
    /**
     * Used only to regenerate repository SSL, which runs just for a local (non-external) Postgres
     * with pgsql.ssl.enabled.
     */
    private final PGSQLSecurityService m_securityService;
    private final SearchServerSecurityService m_searchServerSecurityService;
    private final ElasticServerSecurityService m_elasticServerSecurityService;
    private final IndexAndSearchServerSecurityService m_indexAndSearchServerSecurityService;
    private final ActiveMQServerSecurityService m_activeMQSecurityService;
    private final InternalMetadataApiSecurityService m_internalMetadataApiSecurityService;
    private final APIGatewayCertService m_apiGatewayCertService;
    private final HyperSecurityService m_hyperSecurityService;
    private final TimeoutService m_timeoutService;
    private final ReconfigureJob m_reconfigureJob;
    private final AssetKeyGenerator m_assetKeyGenerator;
    /**
     * Source of every feature flag checked here; Boolean.parseBoolean treats any value other than
     * a case-insensitive "true", null included, as false, so an unset flag skips its step.
     */
    private final IConfiguration m_springEnvironment;
    private final KeyManagementDataActions m_kmsDataActions;
    private final InitializeElasticServerJob m_initializeElasticServerJob;
    private final InitializeIndexAndSearchServerJob m_initializeIndexAndSearchServerJob;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final RepositoryUserInfoReader m_repositoryUserInfoReader;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final ThriftCertificateGenerator m_thriftCertificateGenerator;
    /**
     * Re-encrypts stored job arguments, which the run does only after new keys and configuration
     * are in place.
     */
    private final AsyncJobStore m_jobStore;
    private final IServiceEnvironment m_serviceEnvironment;

    /**
     * The step runner goes to the base class, and run reaches it as the inherited m_stepRunner;
     * the remaining arguments are stored unchanged.
     */
    @Autowired
    public RegenerateInternalTokensJob(JobStepRunner stepRunner, StopServerJob stopJob,
            StartServerJob startJob, ConfigurationService configurationService,
            UpdateRepositoryUsersJob updateRepositoryUsersJob,
            RegenerateEncryptionKeysJob regenerateEncryptionKeysJob,
            PGSQLSecurityService securityService,
            SearchServerSecurityService searchServerSecurityService,
            ElasticServerSecurityService elasticServerSecurityService,
            IndexAndSearchServerSecurityService indexAndSearchServerSecurityService,
            ActiveMQServerSecurityService activeMQSecurityService,
            TimeoutService timeoutService,
            ReconfigureJob reconfigureJob,
            AssetKeyGenerator assetKeyGenerator,
            IConfiguration springEnvironment,
            KeyManagementDataActions kmsDataActions,
            InitializeElasticServerJob initializeElasticSeverJob,
            InitializeIndexAndSearchServerJob initializeIndexAndSearchServerJob,
            ExternalPostgresConfiguration externalPostgresConfiguration,
            ServiceStatusWatcher serviceStatusWatcher,
            RepositoryUserInfoReader repositoryUserInfoReader,
            InternalMetadataApiSecurityService internalMetadataApiSecurityService,
            APIGatewayCertService apiGatewayCertService,
            ThriftCertificateGenerator thriftCertificateGenerator,
            AsyncJobStore jobStore,
            HyperSecurityService hyperSecurityService,
            IServiceEnvironment serviceEnvironment) {
        super(stepRunner);

        m_stopJob = stopJob;
        m_startJob = startJob;
        m_configurationService = configurationService;
        m_updateRepositoryUsersJob = updateRepositoryUsersJob;
        m_regenerateEncryptionKeysJob = regenerateEncryptionKeysJob;
        m_securityService = securityService;
        m_searchServerSecurityService = searchServerSecurityService;
        m_elasticServerSecurityService = elasticServerSecurityService;
        m_indexAndSearchServerSecurityService = indexAndSearchServerSecurityService;
        m_activeMQSecurityService = activeMQSecurityService;
        m_timeoutService = timeoutService;
        m_reconfigureJob = reconfigureJob;
        m_assetKeyGenerator = assetKeyGenerator;
        m_springEnvironment = springEnvironment;
        m_kmsDataActions = kmsDataActions;
        m_initializeElasticServerJob = initializeElasticSeverJob;
        m_initializeIndexAndSearchServerJob = initializeIndexAndSearchServerJob;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_repositoryUserInfoReader = repositoryUserInfoReader;
        m_internalMetadataApiSecurityService = internalMetadataApiSecurityService;
        m_apiGatewayCertService = apiGatewayCertService;
        m_thriftCertificateGenerator = thriftCertificateGenerator;
        m_hyperSecurityService = hyperSecurityService;
        m_jobStore = jobStore;
        m_serviceEnvironment = serviceEnvironment;
    }

    @Override
    public String getType() {
        // The job type string is the name of the RegenerateInternalTokens constant, which ties
        // stored jobs back to this handler.
        return JobDefinitions.RegenerateInternalTokens.toString();
    }

    /**
     * The order is fixed: stop, merge new secrets into pending configuration, regenerate
     * encryption keys, apply configuration, re-encrypt job data, rotate the asset key,
     * reinitialize search servers, restart, then possibly restart the controller. An exception
     * from any step or sub-job ends the run at that point, leaving the later steps undone.
     */
    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Captured before stopping, because afterwards the watcher would report the server as down
        // and the restart at the end would be skipped.
        boolean serverWasRunning = m_serviceStatusWatcher.isServerRunning();
        m_stopJob.run(jobInfo);

        // Called directly rather than through runStep because it runs the repository-user job,
        // whose own steps are counted under UPDATING_USERS in getTotalSteps.
        regenerateAdminPasswords(jobInfo);

        // Each runStep call passes an empty argument list and a callback; the callbacks here only
        // merge patches and do not apply them.
        m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.ResetPasswords, Collections.emptyList(),
                this::regenerateOtherPasswords);

        m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateSecretKeys, Collections.emptyList(),
                this::regenerateSecretKeys);

        // Runs unconditionally, unlike the certificate steps below, and uses a step constant from
        // GenerateCredentialsJobSteps rather than RegenerateInternalTokensSteps.
        m_stepRunner.runStep(jobInfo, GenerateCredentialsJobSteps.GenerateAPIGatewaySslCerts, Collections.emptyList(),
        		m_apiGatewayCertService::generateTLSCertsAndPasswords);

        // The same predicate is used in getTotalSteps to drop this step from the count, so both
        // places must change together.
        if (shouldRegenerateRepositorySSL()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegeneratePgsqlSsl, Collections.emptyList(),
                    this::regeneratePgsqlSSL);
        }

        // The step runs under the SecureJMX feature flag, but the certificate inside
        // regenerateSecureJMXSSLConfig is produced only when jmx.ssl.enabled is also true.
        if (isSecureJmxFeatureEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateJmxSecrets, Collections.emptyList(),
                    this::regenerateSecureJMXSSLConfig);
        }

        if (isKMSEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RollKmsData, Collections.emptyList(),
                    m_kmsDataActions::rollKmsData);
        }

        // Each flag below is checked the same way in getTotalSteps, where a disabled flag removes
        // one step from the total.
        if (isSearchServerSSLEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateSearchServerSsl, Collections.emptyList(),
                    m_searchServerSecurityService::forceSetupSSL);
        }

        if (isElasticSSLEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateElasticServerSsl, Collections.emptyList(),
                    m_elasticServerSecurityService::forceSetupSSL);
        }

        if (isOpenSearchEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateIndexAndSearchServerSsl, Collections.emptyList(),
                    m_indexAndSearchServerSecurityService::forceSetupSSL);
        }

        if (isActiveMQEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.GenerateActiveMQServerSslCert, Collections.emptyList(),
                    m_activeMQSecurityService::setupSSL);
        }

        if (isInternalMetadataApimSSLEnabled()) {
            // The lambda is needed because the callback takes no arguments while setupSSLIfNeeded
            // needs its boolean.
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.GenerateInternalMetadataApimSslCerts, Collections.emptyList(),
                    () -> m_internalMetadataApiSecurityService.setupSSLIfNeeded(true));
        }

        if (isThriftMtlsEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateThriftMtlsCerts, Collections.emptyList(),
                    m_thriftCertificateGenerator::perform);
        }

        if (isHyperSSLEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RegenerateHyperSsl, Collections.emptyList(),
                    m_hyperSecurityService::forceSetupSSL);
        }

        // The encryption-key job, the configuration update and the job-data re-encryption run
        // after every secret above has been merged into pending configuration, so they pick up the
        // new values in one pass.
        // Without secure secret storage there are no encryption keys to regenerate.
        if (isSecureSecretStorageEnabled()) {
            // The whole sub-job count is subtracted in getTotalSteps when this flag is off, not
            // just one step.
            m_regenerateEncryptionKeysJob.run(jobInfo);
        }

        // Applies everything merged above, including the new passwords, keys and certificates, in
        // one configuration update.
        m_reconfigureJob.runUpdateConfiguration(jobInfo);

        m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.ReEncryptJobData, Collections.emptyList(),
                m_jobStore::reEncryptAllJobArgs);

        // Runs after the configuration update and its own steps are counted separately through
        // getStepCountForNewAssetKeyWithPgsqlUpdate.
        m_assetKeyGenerator.generateNewAssetKeyAndUpdatePgsql(jobInfo);

        // Initialization runs after the new certificates have been applied; when the flag is off
        // getTotalSteps removes both the SSL step and this sub-job's steps.
        if (isElasticSSLEnabled()) {
            m_initializeElasticServerJob.run(jobInfo);
        }
        if (isOpenSearchEnabled()) {
        	m_initializeIndexAndSearchServerJob.run(jobInfo);
        }

        // Uses the value saved before the stop, not a fresh status check.
        if (serverWasRunning) {
            m_startJob.run(jobInfo);
        }

        // Needs all three flags and comes after the start, so the controller restart is the last
        // action of the run.
        if (isSecureJmxFeatureEnabled() && isJmxEnabled() && isJmxSecurityEnabled()) {
            m_stepRunner.runStep(jobInfo, RegenerateInternalTokensSteps.RestartController, Collections.emptyList(),
                    this::triggerControllerRestart);
        }

    }

    /**
     * Both conditions must hold: for example, pgsql.ssl.enabled set to "true" with an external
     * Postgres configured gives false, and the step is skipped.
     */
    private boolean shouldRegenerateRepositorySSL() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("pgsql.ssl.enabled")) &&
                !m_externalPostgresConfiguration.isEnabled();
    }

    private boolean isSearchServerSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.SolrSSL"));
    }

    /**
     * Each key in SERVICE_PASSWORD_KEYS gets its own freshly generated password, and all of them
     * go into one patch so they are merged together.
     */
    private void regenerateOtherPasswords() throws Exception {
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        for (String key : ConfigConstants.SERVICE_PASSWORD_KEYS) {
            patch.put(key, PasswordGenerator.generatePassword());
        }

        m_configurationService.mergePendingConfiguration(patch);
    }

    /**
     * When jmx.ssl.enabled is false the patch stays empty and the merge adds nothing, although the
     * step still runs and is reported.
     */
    private void regenerateSecureJMXSSLConfig() throws Exception {
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        // The typed lookup falls back to false when the property is missing.
        if (m_springEnvironment.getProperty("jmx.ssl.enabled", Boolean.class, false)) {
            // A new service instance is built on each call from the service environment rather
            // than injected.
            JmxSecurityService jmxSecSvc = new JmxSecurityService(m_serviceEnvironment);
            try {
                AbstractSecurityService.CertificateKeyPair serverCert = jmxSecSvc.generateCertificateAndKey();

                patch.put("jmx.ssl.cert.bytes",
                        serverCert.getCertificate());
                patch.put("jmx.ssl.key.file_bytes",
                        serverCert.getKey());
                patch.put("jmx.ssl.key.passphrase", serverCert.getPassword());
            } catch (Exception e) {
                // Unchecked exceptions are rethrown as they are and checked ones are wrapped in
                // RuntimeException, so either kind fails the step.
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }

            // The keystore password is generated independently of the key passphrase from the
            // certificate pair.
            patch.put("jmx.ssl.keystore.password", PasswordGenerator.generatePassword());
        }
        m_configurationService.mergePendingConfiguration(patch);
    }

    /**
     * Every key listed in SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR gets a new AES-GCM-256 key,
     * stored as Base64; the 32 raw bytes of a 256-bit key encode to a 44-character string.
     */
    private void regenerateSecretKeys() throws Exception {
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        for (String key : ConfigConstants.SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR) {
            patch.put(key, Base64.getEncoder().encodeToString(
                    SecretKeyGenerator.generateKey(EncryptionAlgorithm.AES_GCM_256).getEncoded()));
        }
        m_configurationService.mergePendingConfiguration(patch);
    }

    private void regeneratePgsqlSSL() throws Exception {
        m_securityService.setupPgsqlSSL();
    }

    /**
     * Builds the user-to-password map for the repository-user job: by default ADMIN and APPUSER
     * each get a new password. Example: with an external repository whose APPUSER name equals the
     * superuser name, only ADMIN remains; if both names match, the map is empty and the job still
     * runs with it.
     */
    private void regenerateAdminPasswords(AsyncJobType jobInfo) throws Exception {
        UpdateRepositoryUsersJobParam jobParam = new UpdateRepositoryUsersJobParam();

        Map<IRepositoryUser, String> adminUsersToUpdate = new HashMap<>();
        adminUsersToUpdate.put(StandardRepositoryUser.ADMIN, PasswordGenerator.generatePassword());
        adminUsersToUpdate.put(StandardRepositoryUser.APPUSER, PasswordGenerator.generatePassword());

        // With an external repository, users sharing the superuser's name are left unchanged.
        if (m_externalPostgresConfiguration.isEnabled()) {
            // All three lookups happen only for an external repository, where the configured
            // usernames can coincide.
            IBasicRepositoryUserInfo masterUser = m_repositoryUserInfoReader
                    .getUserInfo(ExternalRepositoryUser.SUPERUSER);
            IBasicRepositoryUserInfo appUser = m_repositoryUserInfoReader
                    .getUserInfo(StandardRepositoryUser.APPUSER);
            IBasicRepositoryUserInfo adminUser = m_repositoryUserInfoReader
                    .getUserInfo(StandardRepositoryUser.ADMIN);

            if (appUser.getUsername().equals(masterUser.getUsername())) {
                adminUsersToUpdate.remove(StandardRepositoryUser.APPUSER);

            }

            if (adminUser.getUsername().equals(masterUser.getUsername())) {
                adminUsersToUpdate.remove(StandardRepositoryUser.ADMIN);
            }
        }

        jobParam.setUsersAndPasswordsToUpdate(adminUsersToUpdate);

        // Runs synchronously within this job, sharing jobInfo so its steps appear in this job's
        // progress.
        m_updateRepositoryUsersJob.run(jobInfo, jobParam);
    }

    /**
     * Writes the current ISO-8601 local date-time, so the value differs from any earlier one, and
     * then promotes the pending configuration and updates the nodes at once, unlike the other
     * steps, which only merge.
     */
    private void triggerControllerRestart() throws Exception {
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        patch.put("tabadmincontroller.restart.trigger?service_name=tabadmincontroller",
                LocalDateTime.now().toString());
        m_configurationService.mergePendingConfiguration(patch);
        m_configurationService.promotePendingSetRequestedAndUpdateNodes();
    }

    /**
     * The run takes nothing from args, so there is nothing to serialize and null is returned.
     */
    public String serializeInput(List<Object> args) throws Exception {
        return null;
    }

    /**
     * Starts from the largest possible count, which is all RegenerateInternalTokensSteps constants
     * plus each sub-job's steps, and then subtracts for skipped work. For example, with KMS and
     * ActiveMQ off and all other flags on, the total drops by 2. The flags and the server status
     * are read at call time, so this should be evaluated before the stop.
     */
    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        int numSteps = RegenerateInternalTokensSteps.values().length + m_stopJob.getTotalSteps(jobInfo) +
                m_updateRepositoryUsersJob.getTotalSteps(
                        UpdateRepositoryUsersJob.JobSubType.UPDATING_USERS, jobInfo)
                + m_regenerateEncryptionKeysJob.getTotalSteps(jobInfo)
                + m_reconfigureJob.getTotalSteps(jobInfo) +
                m_assetKeyGenerator.getStepCountForNewAssetKeyWithPgsqlUpdate(jobInfo)
                + m_initializeElasticServerJob.getTotalSteps(jobInfo)
                + m_initializeIndexAndSearchServerJob.getTotalSteps(jobInfo);

        // When called after the server is already stopped, the start job's steps are left out,
        // matching a run that will not restart.
        if (m_serviceStatusWatcher.isServerRunning()) {
            numSteps += m_startJob.getTotalSteps(jobInfo);
        }

        if (!isSearchServerSSLEnabled()) {
            numSteps--;
        }

        if (!isKMSEnabled()) {
            numSteps--;
        }

        if (!isElasticSSLEnabled()) {
            numSteps--;
        }

        if (!isActiveMQEnabled()) {
            numSteps--;
        }

        // Separate from the earlier decrement: that one removes the Elastic SSL step, while this
        // removes the Elastic initialization sub-job.
        if (!isElasticSSLEnabled()) {
            numSteps = numSteps - m_initializeElasticServerJob.getTotalSteps(jobInfo);
        }

        if (!shouldRegenerateRepositorySSL()) {
            numSteps--;
        }

        if (!isInternalMetadataApimSSLEnabled()) {
            numSteps--;
        }
        
        if (!isOpenSearchEnabled()) {
            // Drops the index-and-search initialization sub-job when the flag is off.
            numSteps = numSteps - m_initializeIndexAndSearchServerJob.getTotalSteps(jobInfo);
        }

        if (!isThriftMtlsEnabled()) {
            numSteps--;
        }

        if (!isHyperSSLEnabled()) {
            numSteps--;
        }

        if (!isSecureSecretStorageEnabled()) {
            // Drops the encryption-key sub-job's steps, matching the condition that guards it in
            // run.
            numSteps = numSteps - m_regenerateEncryptionKeysJob.getTotalSteps(jobInfo);
        }

        return numSteps;
    }

    /**
     * The serialized arguments are ignored; the timeout is the same for every run of this job.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getRegenInternalTokensTimeout();
    }

    private boolean isSecureSecretStorageEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.SecureSecretStorage"));
    }

    private boolean isKMSEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.KMS_EncryptionAtRest"));
    }

    private boolean isElasticSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.ElasticSearchSSL"));
    }

    private boolean isActiveMQEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.ActiveMQ"));
    }

    private boolean isInternalMetadataApimSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.InternalGraphQLEndpoint"));
    }
    
    private boolean isOpenSearchEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.OpenSearchEnabled"));
    }

    private boolean isThriftMtlsEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.ThriftMTLS"));
    }

    /**
     * Gates both the JMX secret step and, together with the next two flags, the final controller
     * restart.
     */
    private boolean isSecureJmxFeatureEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.SecureJMX"));
    }

    /**
     * Used only in the controller restart condition.
     */
    private boolean isJmxEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("service.jmx_enabled"));
    }

    /**
     * Used only in the controller restart condition.
     */
    private boolean isJmxSecurityEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("jmx.security.enabled"));
    }

    private boolean isHyperSSLEnabled() {
        return Boolean.parseBoolean(m_springEnvironment.getProperty("features.Hyper_EnableTLSForOnPrem"));
    }
}
