/*
 * Generates a certificate and unencrypted private key for the PostgreSQL repository and stores
 * both, Base64-encoded, in the pending configuration under pgsql.ssl.cert.bytes and
 * pgsql.ssl.key.bytes; it can later clear those entries. Both public calls first build a
 * PgsqlSecurityHelper from the generated configuration of the requested version. Each then does
 * its file and configuration work under one static lock. Setup runs three steps in order: generate
 * the files, store them, then delete them, so the generated files are only staging and do not
 * outlive a successful setup.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.PgsqlSecurityHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PGSQLSecurityService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PGSQLSecurityService.class);
    /**
     * Static, so every instance of this class shares it; the helper methods lock it again, which
     * works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();

    private ServiceEnvironment m_serviceEnvironment;

    private ConfigurationService m_configurationService;

    private IJavaCertManager m_javaCertManager;

    @Autowired
    public PGSQLSecurityService(ServiceEnvironment serviceEnvironment, ConfigurationService configurationService,
                                IJavaCertManager javaCertManager)
    {
        m_serviceEnvironment = serviceEnvironment;
        m_configurationService = configurationService;
        m_javaCertManager = javaCertManager;
    }

    public void setupPgsqlSSL() throws Exception
    {
        try
        {
            LOGGER.debug("Starting setupPgsqlSSL");
            PgsqlSecurityHelper securityHelper = getPgsqlSecurityHelper();

            // Generation must finish before the store step reads the files, and deletion must wait
            // until both are read; holding the lock keeps another setup or cleanup from
            // interleaving with these steps.
            synchronized(LOCK)
            {
                generatePgsqlSSLFiles(securityHelper);
                updatePendingConfigWithPgsqlCertAndKey(securityHelper);
                // Reached only when generation and storing succeeded; an exception earlier skips
                // both deletes.
                Files.deleteIfExists(securityHelper.getKeyFileGenerationPath());
                Files.deleteIfExists(securityHelper.getCertFileGenerationPath());
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from building the helper, is rethrown with the repository
            // SSL message key and the original exception as cause.
            throw new InternalSecurityConfigurationException("security.errors.repository.ssl", e);
        }
        finally
        {
            LOGGER.debug("Finished setupPgsqlSSL");
        }
    }

    public void cleanupPgsqlSSL() throws Exception
    {
        try
        {
            LOGGER.debug("Starting cleanupPgsqlSSL");
            PgsqlSecurityHelper securityHelper = getPgsqlSecurityHelper();
            IConfigurationSettings newConfig = ConfigurationSettingsImpl.newConfigurationSettings();
            // These are the same two keys setup fills, passed to the merge with null values.
            newConfig.put("pgsql.ssl.cert.bytes", null);
            newConfig.put("pgsql.ssl.key.bytes", null);
            synchronized(LOCK)
            {
                Files.deleteIfExists(securityHelper.getCertFileGenerationPath());
                Files.deleteIfExists(securityHelper.getKeyFileGenerationPath());
                m_configurationService.mergePendingConfiguration(newConfig);
            }
        }
        catch (Exception e)
        {
            throw new InternalSecurityConfigurationException("security.errors.repository.ssl", e);
        }
        finally
        {
            LOGGER.debug("Finished cleanupPgsqlSSL");
        }
    }

    @VisibleForTesting
    protected PgsqlSecurityHelper getPgsqlSecurityHelper() throws Exception
    {
        // Uses the generated configuration for the currently requested version, so the helper is
        // built from that version's settings.
        IConfigurationSettings config = m_configurationService.getGeneratedConfiguration(m_configurationService.getRequestedVersion()).get();
        // For example, a data directory of /opt/app/data gives /opt/app/pgsql; a data directory
        // with no parent makes getParent return null and resolve throw.
        Path certGenerationDir = m_serviceEnvironment.getDataDir().getParent().resolve("pgsql");
        return new PgsqlSecurityHelper(certGenerationDir, config);
    }

    private void generatePgsqlSSLFiles(PgsqlSecurityHelper securityHelper) throws Exception
    {
        synchronized(LOCK)
        {
            // Created first so the cert manager has an existing directory to write into; an
            // already existing directory is left as it is.
            Files.createDirectories(securityHelper.getCertGenerationDir());
            LOGGER.info("Generating SSL certificate and private key files for PGSQL and saving to {}", securityHelper.getCertGenerationDir());
            // The subject is fixed to CN=PostgresDB and the key is written unencrypted, so no
            // password file is involved here.
            m_javaCertManager.generatePkcs10CertAndUnencryptedKey(securityHelper.getCertFileGenerationPath(), securityHelper.getKeyFileGenerationPath(), securityHelper.getSSLKeyAlgorithm(), securityHelper.getCertValidityDays(), "/CN=PostgresDB", securityHelper.getOpenSSLConfigPath());
        }
    }

    @VisibleForTesting
    protected void updatePendingConfigWithPgsqlCertAndKey(PgsqlSecurityHelper securityHelper) throws Exception
    {
        synchronized(LOCK)
        {
            byte[] certBytes = Files.readAllBytes(securityHelper.getCertFileGenerationPath());
            byte[] keyBytes = Files.readAllBytes(securityHelper.getKeyFileGenerationPath());
            IConfigurationSettings newConfig = ConfigurationSettingsImpl.newConfigurationSettings();
            // Standard Base64 without line breaks: every 3 bytes become 4 characters, so a
            // 1000-byte file is stored as 1336 characters.
            newConfig.putString("pgsql.ssl.cert.bytes", Base64.getEncoder().encodeToString(certBytes));
            newConfig.putString("pgsql.ssl.key.bytes", Base64.getEncoder().encodeToString(keyBytes));
            m_configurationService.mergePendingConfiguration(newConfig);
        }
    }
}
