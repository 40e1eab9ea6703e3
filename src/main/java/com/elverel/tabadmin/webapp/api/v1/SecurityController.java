/*
 * Exposes REST endpoints under the security path that edit pending configuration for gateway SSL,
 * the maestro Rserve and Tabpy connections and a custom certificate, and that queue asynchronous
 * jobs for token regeneration, KMS mode switches and Zookeeper secret work. The settings endpoints
 * read the pending entity for a key from ConfigurationController, change its fields from request
 * parameters and write it back with setPendingEntity. Uploaded file contents are Base64 encoded
 * and merged as separate pending keys through ConfigurationService. Every upload passes
 * validateUploadedFile, and the custom certificate must also parse as X.509. Job endpoints, some
 * after feature-flag or licensing checks, create a job in AsyncJobStore with an optional timeout
 * and return it through AsyncJobUtils, while the read endpoints build a TsmResponse from the
 * Spring configuration properties.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.vallalor.keymanagement.service.manager.KeyManagementStoreManager;
import com.vallalor.keymanagement.service.manager.status.KeyManagementDataType;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.SetKmsModeJobParam;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.security.KeyManagementDataActions;
import com.elverel.tabadmin.webapp.util.CustomCertUtils;
import com.elverel.tabadmin.webapp.util.SpringControllerUtils;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.CustomCertificateInfoType;
import com.elverel.tabadmin.webapp.viewmodels.MaestroRserveSSLSettingsType;
import com.elverel.tabadmin.webapp.viewmodels.MaestroTabpySSLSettingsType;
import com.elverel.tabadmin.webapp.viewmodels.MutualSSLSettingsType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring REST controller whose responses can be rendered as XML or JSON. Every mapping below is
 * relative to BASE_HREF.
 */
@RestController
@RequestMapping(value = SecurityController.BASE_HREF, produces = {"application/xml", "application/json"})
public class SecurityController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityController.class);
    // Root path for every endpoint in this controller; it is public so other code can build links
    // to these endpoints.
    public static final String BASE_HREF = "/api/0.5/security";

    // Limit uploaded files to 100KB.
    private static final long MAX_FILE_SIZE_BYTES = 100 * 1024;

    // Used to read, write and delete pending configuration entities by key, such as
    // mutualSSLSettings.
    private final ConfigurationController m_configurationController;
    private final ConfigurationService m_configurationService;
    private final AsyncJobStore m_asyncJobStore;
    // Property source for feature flags, the stored custom certificate and key-management data;
    // also passed to the KMS mode-switch check.
    private final IConfiguration m_springConfiguration;
    private final KeyManagementDataActions m_keyManagementDataActions;
    private final IProductKeyService m_productKeyService;

    // Pending configuration keys that hold the Base64 file contents for gateway SSL;
    // deleteExternalSSL merges a null for each of them.
    private final List<String> m_extraExternalSslKeys = ImmutableList.of(
            "ssl.cert.file_bytes",
            "ssl.key.file_bytes",
            "ssl.chain.file_bytes");

    // Keys nulled out by deleteMaestroRserveSSL. The POST handler writes the certificate through
    // the entity, not through these keys.
    private final List<String> m_maestroRserveSSLKeys = ImmutableList.of(
            "maestro.rserve.cert", "maestro.rserve.type");

    // Keys nulled out by deleteMaestroTabpySSL, mirroring the Rserve list.
    private final List<String> m_maestroTabpySSLKeys = ImmutableList.of(
            "maestro.tabpy.cert", "maestro.tabpy.type");

    @Autowired
    public SecurityController(
            ConfigurationController configurationController,
            ConfigurationService configurationService,
            IConfiguration springConfiguration,
            AsyncJobStore asyncJobStore,
            KeyManagementDataActions keyManagementDataActions,
            IProductKeyService productKeyService)
    {
        m_configurationController = configurationController;
        m_configurationService = configurationService;
        m_asyncJobStore = asyncJobStore;
        m_springConfiguration = springConfiguration;
        m_keyManagementDataActions = keyManagementDataActions;
        m_productKeyService = productKeyService;
    }

    // Removes the pending mutualSSLSettings entity and then merges a null value for each gateway
    // file-bytes key, so both the entity and its uploaded file contents are covered by one
    // request.
    @RequestMapping(value = "gateway-external-ssl", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteExternalSSL() throws Exception {
        LOGGER.debug("Disabling gateway SSL");
        final String _default = "pending";
        final String key = "mutualSSLSettings";

        // The "pending" argument selects which copy of the entity is removed; only the pending
        // configuration is touched here.
        m_configurationController.deletePendingEntity(_default, key);

        // Each of the three file-bytes keys maps to null; HashMap permits null values, which
        // ImmutableMap would reject.
        final Map<String, Object> defaultConfigDeltas = new HashMap<>();
        for (final String s : m_extraExternalSslKeys) {
            defaultConfigDeltas.put(s, null);
        }
        m_configurationService.mergePendingConfiguration(defaultConfigDeltas);
    }

    // Turns on gateway SSL in the pending mutualSSLSettings entity. Certificate and key files are
    // required; the chain file, protocols and passphrase are applied only when sent, so omitted
    // ones keep their current pending values.
    @RequestMapping(value = "gateway-external-ssl", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void postExternalSSL(
            @RequestParam("certFile") MultipartFile certFile,
            @RequestParam("keyFile") MultipartFile keyFile,
            @RequestParam(value = "chainFile", required = false) MultipartFile chainFile,
            @RequestParam(value = "protocols", required = false) String protocols,
            @RequestParam(value = "passphrase", required = false) String passphrase) throws Exception {

        // Only sizes and presence are logged; the passphrase itself becomes "yes" or "not
        // specified".
        final String debugChainFile = (chainFile != null) ? String.valueOf(chainFile.getBytes().length) : "not specified";
        final String debugProtocols = (protocols != null) ? protocols : "not specified";
        final String debugPassphrase = (passphrase != null) ? "yes" : "not specified";
        LOGGER.debug("Enabling gateway external SSL certFile.length={} keyFile.length={} chainFile.length={} protocols={} passphrase={}",
                certFile.getBytes().length, keyFile.getBytes().length, debugChainFile, debugProtocols, debugPassphrase);

        final String _default = "pending";
        final String key = "mutualSSLSettings";
        // Starts from the current pending entity so fields this request does not set are
        // preserved; the cast assumes the entity stored under this key is MutualSSLSettingsType.
        final MutualSSLSettingsType entitySettings =
                (MutualSSLSettingsType)m_configurationController.getEntity(_default, key).getConfigEntity();

        final Map<String, Object> fileBytesSettings = new HashMap<>();

        // Set before any validation, but nothing is saved until the two writes at the end, so a
        // rejected upload leaves pending configuration unchanged.
        entitySettings.setSSLEnabled(true);

        // The entity keeps only the validated filename; the file contents go into a separate map
        // under the file-bytes key.
        final String certFileName = validateUploadedFile(certFile);
        entitySettings.setCertFileName(certFileName);
        fileBytesSettings.put("ssl.cert.file_bytes", Base64.getEncoder().encodeToString(certFile.getBytes()));

        final String keyFileName = validateUploadedFile(keyFile);
        entitySettings.setKeyFileName(keyFileName);
        fileBytesSettings.put("ssl.key.file_bytes", Base64.getEncoder().encodeToString(keyFile.getBytes()));

        // With no chain file, neither the chain name nor ssl.chain.file_bytes is changed.
        if (chainFile != null) {
            final String chainFileName = validateUploadedFile(chainFile);
            entitySettings.setChainFile(chainFileName);
            fileBytesSettings.put("ssl.chain.file_bytes", Base64.getEncoder().encodeToString(chainFile.getBytes()));
        }

        if (protocols != null) {
            entitySettings.setProtocols(protocols);
        }

        if (passphrase != null) {
            entitySettings.setKeyPassphrase(passphrase);
        }

        // File bytes are merged first and the entity is written second; if the merge throws, the
        // entity is not updated.
        m_configurationService.mergePendingConfiguration(fileBytesSettings);
        m_configurationController.setPendingEntity(entitySettings, key);
    }

    // Clears the pending maestroRserveSSLSettings entity and merges nulls for the two Rserve keys,
    // following the same steps as deleteExternalSSL.
    @RequestMapping(value = "maestro-rserve-ssl", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteMaestroRserveSSL() throws Exception {
        LOGGER.debug("Disabling Maestro Rserve SSL");
        final String _default = "pending";
        final String key = "maestroRserveSSLSettings";

        m_configurationController.deletePendingEntity(_default, key);

        final Map<String, Object> defaultConfigDeltas = new HashMap<>();
        for (final String s : m_maestroRserveSSLKeys) {
            defaultConfigDeltas.put(s, null);
        }
        m_configurationService.mergePendingConfiguration(defaultConfigDeltas);
    }

    // Tabpy counterpart of deleteMaestroRserveSSL, using the Tabpy entity key and key list.
    @RequestMapping(value = "maestro-tabpy-ssl", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteMaestroTabpySSL() throws Exception {
        LOGGER.debug("Disabling Maestro Tabpy SSL");
        final String _default = "pending";
        final String key = "maestroTabpySSLSettings";

        m_configurationController.deletePendingEntity(_default, key);

        final Map<String, Object> defaultConfigDeltas = new HashMap<>();
        for (final String s : m_maestroTabpySSLKeys) {
            defaultConfigDeltas.put(s, null);
        }
        m_configurationService.mergePendingConfiguration(defaultConfigDeltas);
    }

    // Updates the pending Rserve connection settings. Connection type, host and port are required
    // and always overwritten, while the certificate, credentials, timeout and script flag change
    // only when present.
    @RequestMapping(value = "maestro-rserve-ssl", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void postMaestroRserveSSL(
            @RequestParam(value = "certFile", required = false) MultipartFile certFile,
            @RequestParam(value = "rserveConnectionType", required = true) String rserveConnectionType,
            @RequestParam(value = "rserveHost", required = true) String rserveHost,
            @RequestParam(value = "rservePort", required = true) String rservePort,
            @RequestParam(value = "rserveUsername", required = false) String rserveUsername,
            @RequestParam(value = "rservePassword", required = false) String rservePassword,
            @RequestParam(value = "connectTimeoutMs", required = false) String timeout,
            @RequestParam(value = "scriptDisabled", required = false) String scriptDisabled) throws Exception {

        final String notSpecified = "not specified";
        final Boolean certFileFound = certFile != null;
        final String debugUsername = (rserveUsername != null) ? rserveUsername : notSpecified;
        // The password is replaced with "[redacted]" in the log line; the username is logged as
        // sent.
        final String debugPassword = (rservePassword != null) ? "[redacted]" : notSpecified;
        final String debugTimeout = (timeout != null) ? timeout : notSpecified;
        final String debugScriptDisabled = (scriptDisabled != null) ? scriptDisabled : notSpecified;

        LOGGER.debug("Configuring maestro rserve with SSLcertFile.found={} connectionType={} host={} port={} username={} password={} timeout={} scriptDisabled={}",
                certFileFound.toString(), rserveConnectionType, rserveHost, rservePort, debugUsername, debugPassword, debugTimeout, debugScriptDisabled);

        final String _default = "pending";
        final String key = "maestroRserveSSLSettings";
        final MaestroRserveSSLSettingsType entitySettings =
                (MaestroRserveSSLSettingsType)m_configurationController.getEntity(_default, key).getConfigEntity();

        // The filename returned by validation is discarded; only the size check and the Base64
        // bytes matter here.
        if (certFile != null) {
            validateUploadedFile(certFile);
            entitySettings.setCertBytes(Base64.getEncoder().encodeToString(certFile.getBytes()));
        }

        entitySettings.setConnectionType(rserveConnectionType);
        entitySettings.setHost(rserveHost);
        // Integer.parseInt throws NumberFormatException for input like "abc" or an empty string,
        // and this happens before setPendingEntity, so nothing is stored.
        entitySettings.setPort(Integer.parseInt(rservePort));

        if (rserveUsername != null) {
            entitySettings.setUsername(rserveUsername);
        }

        if (rservePassword != null) {
            entitySettings.setPassword(rservePassword);
        }

        if (timeout != null) {
            entitySettings.setConnectTimeoutMs(Integer.parseInt(timeout));
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or "1" become
        // false.
        if (scriptDisabled != null) {
            entitySettings.setScriptDisabled(Boolean.parseBoolean(scriptDisabled));
        }

        // Unlike the gateway handler, no separate file-bytes merge is done; the certificate
        // travels inside the entity.
        m_configurationController.setPendingEntity(entitySettings, key);
    }

    // Same steps as postMaestroRserveSSL, applied to the Tabpy entity key and the Tabpy-prefixed
    // request parameters.
    @RequestMapping(value = "maestro-tabpy-ssl", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void postMaestroTabpySSL(
            @RequestParam(value = "certFile", required = false) MultipartFile certFile,
            @RequestParam(value = "tabpyConnectionType", required = true) String tabpyConnectionType,
            @RequestParam(value = "tabpyHost", required = true) String tabpyHost,
            @RequestParam(value = "tabpyPort", required = true) String tabpyPort,
            @RequestParam(value = "tabpyUsername", required = false) String tabpyUsername,
            @RequestParam(value = "tabpyPassword", required = false) String tabpyPassword,
            @RequestParam(value = "connectTimeoutMs", required = false) String timeout,
            @RequestParam(value = "scriptDisabled", required = false) String scriptDisabled) throws Exception {

        final String notSpecified = "not specified";
        final Boolean certFileFound = certFile != null;
        final String debugUsername = (tabpyUsername != null) ? tabpyUsername : notSpecified;
        final String debugPassword = (tabpyPassword != null) ? "[redacted]" : notSpecified;
        final String debugTimeout = (timeout != null) ? timeout : notSpecified;
        final String debugScriptDisabled = (scriptDisabled != null) ? scriptDisabled : notSpecified;

        LOGGER.debug("Configuring maestro tabpy with SSLcertFile.found={} connectionType={} host={} port={} username={} password={} timeout={} scriptDisabled={}",
                certFileFound.toString(), tabpyConnectionType, tabpyHost, tabpyPort, debugUsername, debugPassword, debugTimeout, debugScriptDisabled);

        final String _default = "pending";
        final String key = "maestroTabpySSLSettings";
        final MaestroTabpySSLSettingsType entitySettings =
                (MaestroTabpySSLSettingsType)m_configurationController.getEntity(_default, key).getConfigEntity();

        if (certFile != null) {
            validateUploadedFile(certFile);
            entitySettings.setCertBytes(Base64.getEncoder().encodeToString(certFile.getBytes()));
        }

        entitySettings.setConnectionType(tabpyConnectionType);
        entitySettings.setHost(tabpyHost);
        entitySettings.setPort(Integer.parseInt(tabpyPort));

        if (tabpyUsername != null) {
            entitySettings.setUsername(tabpyUsername);
        }

        if (tabpyPassword != null) {
            entitySettings.setPassword(tabpyPassword);
        }

        if (timeout != null) {
            entitySettings.setConnectTimeoutMs(Integer.parseInt(timeout));
        }

        if (scriptDisabled != null) {
            entitySettings.setScriptDisabled(Boolean.parseBoolean(scriptDisabled));
        }

        m_configurationController.setPendingEntity(entitySettings, key);
    }

    // Queues the internal token regeneration job with no parameters and no feature-flag check; a
    // missing jobTimeoutSeconds becomes an empty Optional.
    @PostMapping("regenerate-internal-tokens")
    public ResponseEntity<TsmResponse> regenerateInternalTokens(
        @RequestParam(value = "jobTimeoutSeconds", required = false) Integer jobTimeout) throws Exception {

        final AsyncJobType job = m_asyncJobStore.create(
            JobDefinitions.RegenerateInternalTokens.toString(),
            Lists.newArrayList(), // No arguments necessary for regen-ing the internal tokens
            Optional.ofNullable(jobTimeout));

        // The response describes the created job rather than its outcome, so callers follow the
        // job to learn the result.
        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    // Validates a KMS mode switch and queues SetKmsModeJob with the built parameters. The order
    // is: mode validity, feature flag, licensing, then job creation, so the first failing check
    // decides the error returned.
    @PostMapping("kms/mode")
    public ResponseEntity<TsmResponse> kmsMode(
            @RequestParam(value="targetMode", required=true) String targetMode,
            @RequestParam(value="awsRegion", required=false) String awsRegion,
            @RequestParam(value="awsCmkArn", required=false) String awsCmkArn,
            @RequestParam(value="azureKeyVault", required=false) String azureKeyVault,
            @RequestParam(value="azureKeyName", required=false) String azureKeyName,
            @RequestParam(value = "jobTimeoutSeconds", required = false) Integer jobTimeout) throws Exception {

        final SetKmsModeJobParam param = new SetKmsModeJobParam.Builder()
            .withTargetMode(targetMode)
            .withCmkArn(awsCmkArn)
            .withCmkRegion(awsRegion)
            .withAzureKeyVault(azureKeyVault)
            .withAzureKeyName(azureKeyName)
            .build();

        // Any RuntimeException from the check becomes a BAD_PARAMS error whose detail carries the
        // target mode and the original message.
        try {
            m_keyManagementDataActions.assertIsValidKmsModeSwitch(m_springConfiguration, param);
        } catch (RuntimeException e) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary",
                    "errors.bad_params.kms_invalid_mode", new Object[]{targetMode, e.getMessage()});
        }

        // Runs after the mode check, so an invalid mode is reported as bad params even when the
        // feature is off.
        if (!m_keyManagementDataActions.isAwsKMSEnabled()) {
            throw new RuntimeException("This feature is not enabled.");
        }

        // A license is needed only when both flags agree: a change subject to licensing on an
        // unlicensed server is rejected, and any other combination continues.
        final boolean modeChangeIsSubjectToLicensing = m_keyManagementDataActions.isSubjectToLicensing(param);
        final boolean serverIsLicensedForKMS = m_productKeyService.isLicensedForKeyManagement();
        LOGGER.info("Is subject to licensing: " + modeChangeIsSubjectToLicensing);
        LOGGER.info("Is licensed for KMS: " + serverIsLicensedForKMS);

        // Reject the mode change if it needs a license the server does not have.
        if (modeChangeIsSubjectToLicensing && !serverIsLicensedForKMS) {
            throw new InsufficientLicenseException(CommonErrorCode.UNLICENSED_SERVER,
                    "The server is not licensed for AWS KMS integration.");
        }

        // The single SetKmsModeJobParam is the job's only argument.
        final AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.SetKmsModeJob.toString(),
                Arrays.asList(param),
                Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    // Returns key-management data parsed from configuration properties, passing getProperty as the
    // lookup function.
    @GetMapping("kms")
    public TsmResponse kms(@RequestParam(value="verboseOutput", required=false) boolean verboseOutput) {
        final KeyManagementDataType keyManagementData;
        // When verboseOutput is omitted, Spring treats this primitive boolean as false, so the
        // summarized form is the default.
        if (verboseOutput) {
            keyManagementData = KeyManagementStoreManager.parseKeyManagementData(m_springConfiguration::getProperty);
        } else {
            keyManagementData = KeyManagementStoreManager.parseAndSummarizeKeyManagementData(m_springConfiguration::getProperty);
        }

        final TsmResponse rval = new TsmResponse();
        rval.setKeyManagementData(keyManagementData);
        return rval;
    }

    // Stores an uploaded certificate under custom.ssl.cert.file_bytes in pending configuration,
    // only when the SMTPTLSSupport flag is on and no certificate is already stored.
    @PostMapping("custom-cert")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void postCustomCert(@RequestParam("certFile") MultipartFile certFile) throws Exception {
        // An absent property gives false through Boolean.parseBoolean, so the feature must be set
        // to "true" explicitly.
        if (!Boolean.parseBoolean(m_springConfiguration.getProperty("features.SMTPTLSSupport"))) {
            throw new RuntimeException("This feature is not enabled.");
        }

        final int numFileBytes = certFile.getBytes().length;
        LOGGER.debug("Importing custom cert. certFile.length={}", numFileBytes);

        // Before validation, make sure keys don't exist. Error codes should
        // take precedence in this case
        if (!Strings.isNullOrEmpty(m_springConfiguration.getProperty("custom.ssl.cert.file_bytes"))) {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.SERVER_CANNOT_OVERWRITE_FILE,
                    "errors.resource_conflict.detail.cannot_overwrite_custom_cert");
        }

        // Runs only after the conflict check so an existing certificate yields the conflict error
        // even for an invalid upload.
        validateCertificateFile(certFile);

        final Map<String, Object> customCertConfigChanges = new HashMap<>();
        // The whole file is Base64 encoded, the same form getCustomCertInfo later decodes from the
        // property.
        customCertConfigChanges.put("custom.ssl.cert.file_bytes",
                Base64.getEncoder().encodeToString(certFile.getBytes()));
        m_configurationService.mergePendingConfiguration(customCertConfigChanges);
    }

    // Writes an empty string rather than null for the custom certificate key. Once that value is
    // in effect, postCustomCert's conflict check and getCustomCertInfo's not-found check both
    // treat it as absent.
    @DeleteMapping("custom-cert")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCustomCert() throws Exception {
        LOGGER.debug("Deleting custom cert");

        final Map<String, Object> customCertConfigChanges = new HashMap<>();
        customCertConfigChanges.put("custom.ssl.cert.file_bytes", "");
        m_configurationService.mergePendingConfiguration(customCertConfigChanges);
    }

    // Reads the stored Base64 certificate and returns its fields extracted by CustomCertUtils.
    @GetMapping("custom-cert/summary")
    public TsmResponse getCustomCertInfo() throws Exception {
        final String serializedCert =
                m_springConfiguration.getProperty("custom.ssl.cert.file_bytes");

        // A null or empty value, including the empty string written by deleteCustomCert, becomes a
        // not-found error.
        if (Strings.isNullOrEmpty(serializedCert)) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.custom_cert");
        }

        final CustomCertificateInfoType certInfo = CustomCertUtils.extractFieldsFromCertificate(serializedCert);
        final TsmResponse response = new TsmResponse();
        response.setCustomCertificateInfoType(certInfo);
        return response;
    }

    // Queues the Zookeeper secret rotation job only when the ZkMTLS flag is "true"; otherwise it
    // fails with UNSUPPORTED_OPERATION before any job is created.
    @PostMapping("rotate-zookeeper-secrets")
    public ResponseEntity<TsmResponse> rotateZookeeperSecrets(
            @RequestParam(value = "jobTimeoutSeconds", required = false) Integer jobTimeout) throws Exception {
        if (!Boolean.parseBoolean(m_springConfiguration.getProperty("features.ZkMTLS"))) {
            throw new RestException(RestApiErrorResponseCode.UNSUPPORTED_OPERATION,
                    "errors.unsupported_operation.summary",
                    "errors.unsupported_operation.detail.feature_flag_disabled");
        }

        final AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.RotateZookeeperSecretsJob.toString(),
                Lists.newArrayList(), // No arguments necessary for rotating zk secrets
                Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    // Guarded by the same ZkMTLS flag as rotateZookeeperSecrets, but a disabled flag here is
    // reported with the FORBIDDEN code.
    @PostMapping("finalize-zookeeper-truststore")
    public ResponseEntity<TsmResponse> finalizeZookeeperTruststore(
        @RequestParam(value = "jobTimeoutSeconds", required = false) Integer jobTimeout) throws Exception {

        if (!Boolean.parseBoolean(m_springConfiguration.getProperty("features.ZkMTLS"))) {
            throw new RestException(RestApiErrorResponseCode.FORBIDDEN,
                    "errors.unsupported_operation.summary",
                    "errors.unsupported_operation.detail.feature_flag_disabled");
        }

        final AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.FinalizeZookeeperTruststoreJob.toString(),
                Lists.newArrayList(), // No arguments necessary for zk truststore finalization
                Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    // Applies the upload name and size checks first, then requires the contents to parse as an
    // X.509 certificate; the parsed certificate is used only to log its subject.
    private void validateCertificateFile(MultipartFile certFile)
            throws IOException {
        validateUploadedFile(certFile);
        // Opens a fresh stream from the multipart file, closed by try-with-resources; getBytes
        // calls elsewhere read the same contents.
        try (final InputStream stream = certFile.getInputStream()) {
            final X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(stream);
            LOGGER.info("Successfully parsed certificate with subject '{}'",
                    certificate.getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            // Only CertificateException is mapped to BAD_PARAMS; an IOException from opening the
            // stream propagates as declared.
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.bad_params.summary",
                    "errors.bad_params.certificates.file_is_not_a_cert", e);
        }
    }

    // Returns the validated filename and rejects any file larger than MAX_FILE_SIZE_BYTES with
    // PAYLOAD_TOO_LARGE.
    private String validateUploadedFile(MultipartFile file) {
        // Name validation happens before the size check, so a file failing both reports the name
        // error.
        final String filename = SpringControllerUtils.validateAndGetMultipartFilename(file);
        // The limit is 100 * 1024 = 102400 bytes and the comparison is strict: a 102400-byte file
        // passes, while a 102401-byte file is rejected with the filename and limit in the message.
        if (file.getSize() > MAX_FILE_SIZE_BYTES) {
            throw new RestException(RestApiErrorResponseCode.PAYLOAD_TOO_LARGE,
                    "errors.payload_too_large.summary", "errors.payload_too_large.file.detail",
                    new Object[] {filename, MAX_FILE_SIZE_BYTES});
        }

        return filename;
    }
}
