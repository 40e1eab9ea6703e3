/*
 * Generates the server SSL certificate and passphrase-protected private key when generation is
 * enabled in the pending configuration, and stores both, Base64-encoded, in the pending
 * configuration. It builds on CertService, whose inherited fields supply the service environment,
 * configuration service and cert manager. setupSslIfNeeded decides whether to act, and doSetupSSL
 * serialises the work on a static lock. generateCert builds a ServerCertHelper, writes the
 * passphrase file, generates the files and merges their contents. It then removes the temporary
 * files and the generation directory.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.ServerCertHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerCertService extends CertService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerCertService.class);
    private static final Object LOCK = new Object();

    @Autowired
    public ServerCertService(ServiceEnvironment serviceEnvironment,
                             ConfigurationService configurationService,
                             IJavaCertManager javaCertManager) throws Exception
    {
        super(serviceEnvironment, configurationService, javaCertManager);
    }

    @Override
    protected InternalSecurityConfigurationException getInternalSecurityConfigurationException(Exception e)
    {
        // Uses the same server SSL message key that doSetupSSL and generateCert throw with.
        return new InternalSecurityConfigurationException("security.errors.server.ssl", e);
    }

    public void setupSslIfNeeded() throws Exception
    {
        // The enable flag decides first: when it is false nothing is generated, even if no cert or
        // key is stored.
        boolean serverSslEnabled = m_configurationService.getPendingConfiguration().getBoolean("server.ssl.generate_cert.enabled");

        if(!serverSslEnabled)
        {
            LOGGER.info("Generating Server SSL certificate is NOT enabled. Skipping SSL setup.");
        }
        else if(requiredKeysNotSet())
        {
            // Runs only when generation is enabled and none of the setup keys is present.
            doSetupSSL();
        }
        else
        {
            LOGGER.info("Server SSL is already configured. Skipping setup.");
        }
    }

    private boolean requiredKeysNotSet() throws Exception
    {
        IClusterConfiguration pendingConfig = m_configurationService.getPendingUserConfiguration();
        // This requires every key to be absent, unlike the search server check: a single stored
        // value among SERVER_SSL_SETUP_KEYS skips setup. For an empty array, allMatch returns true
        // and setup runs.
        return Arrays.stream(ServerCertHelper.SERVER_SSL_SETUP_KEYS)
                     .allMatch(key -> !pendingConfig
                             .tryGetSharedValueWithoutOverrides(key, String.class)
                             .isPresent());
    }

    @VisibleForTesting
    void doSetupSSL() throws Exception {
        LOGGER.trace("Starting Server SSL Setup");
        // The lock is static, so setups in this class run one at a time; generateCert takes no
        // lock itself, so calling it directly does not serialise.
        synchronized (LOCK)
        {
            try
            {
                generateCert();
            }
            catch (Exception e)
            {
                // generateCert already wraps its own failures, so those arrive here and are
                // wrapped a second time under the same key.
                throw new InternalSecurityConfigurationException("security.errors.server.ssl", e);
            }
        }
        LOGGER.info("Finished Server SSL Setup");
    }

    @VisibleForTesting
    void generateCert() throws Exception
    {
        // Built from the pending configuration, so the helper's paths and settings follow the
        // configuration being prepared.
        ServerCertHelper securityHelper = new ServerCertHelper(m_serviceEnvironment.getDataDir(),
                                                               m_configurationService.getPendingConfiguration());
        try
        {
            Files.createDirectories(securityHelper.getCertGenerationDir());

            LOGGER.debug("Generating Server SSL certificate and private key files and saving to: {}",
                         securityHelper.getCertGenerationDir());

            // The key passphrase goes to a file because the cert manager takes the password file
            // path as its last argument.
            CertificateUtils.writePasswordToFile(securityHelper.getKeyPasswordFile(),
                                                 securityHelper.getKeyPassphrase());

            m_javaCertManager.generatePkcs10CertAndEncryptedKey(securityHelper.getCertFileGenerationPath(),
                                                                securityHelper.getKeyFileGenerationPath(),
                                                                securityHelper.getSSLKeyAlgorithm(),
                                                                securityHelper.getCertValidityDays(),
                                                                securityHelper.getCertSubjectName(),
                                                                securityHelper.getOpenSSLConfigPath(),
                                                                securityHelper.getKeyPasswordFile());

            byte[] certBytes = Files.readAllBytes(securityHelper.getCertFileGenerationPath());
            byte[] keyBytes = Files.readAllBytes(securityHelper.getKeyFileGenerationPath());

            Map<String, Object> newConfig = new HashMap<>();
            newConfig.put(securityHelper.getCertBytesKey(), Base64.getEncoder().encodeToString(certBytes));
            newConfig.put(securityHelper.getKeyBytesKey(), Base64.getEncoder().encodeToString(keyBytes));
            // Both Base64 entries go into a single merge; 3 bytes become 4 characters, so a
            // 300-byte file is stored as 400 characters.
            m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
            LOGGER.info("Server SSL certificate and private key files generated successfully.");
        }
        catch (Exception e)
        {
            throw new InternalSecurityConfigurationException("security.errors.server.ssl", e);
        }
        finally
        {
            // Runs whether generation succeeded or not. The files are removed before the directory
            // because deleteIfExists throws DirectoryNotEmptyException on a non-empty directory.
            Files.deleteIfExists(securityHelper.getKeyPasswordFile());
            Files.deleteIfExists(securityHelper.getKeyFileGenerationPath());
            Files.deleteIfExists(securityHelper.getCertFileGenerationPath());
            Files.deleteIfExists(securityHelper.getCertGenerationDir());
            // Logged only if none of the deletes threw.
            LOGGER.debug("Server SSL temporary files deleted successfully.");
        }
    }
}
