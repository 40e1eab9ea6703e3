/*
 * Generates a Search Server certificate and passphrase-protected private key and stores both,
 * Base64-encoded, in the pending configuration under keys that SearchServerSecurityHelper
 * supplies. setupSSLIfNeeded checks the pending user configuration and regenerates only when at
 * least one of the two entries is absent. forceSetupSSL always regenerates. Both routes build the
 * helper from the data directory and the pending configuration, and both end in the private
 * forceSetupSSL. That method does all file work under a static lock and removes its temporary
 * files whether or not it succeeds.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.collect.ImmutableList;
import com.vallalor.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.SearchServerSecurityHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchServerSecurityService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchServerSecurityService.class);
    private static final Object LOCK = new Object();
    private final ServiceEnvironment m_serviceEnvironment;
    private final ConfigurationService m_configurationService;
    private final IJavaCertManager m_javaCertManager;

    @Autowired
    public SearchServerSecurityService(ServiceEnvironment serviceEnvironment, ConfigurationService configurationService,
                                       IJavaCertManager javaCertManager)
    {
        m_serviceEnvironment = serviceEnvironment;
        m_configurationService = configurationService;
        m_javaCertManager = javaCertManager;
    }

    public void setupSSLIfNeeded() throws Exception
    {
        SearchServerSecurityHelper helper =
                new SearchServerSecurityHelper(m_serviceEnvironment.getDataDir(),
                                               m_configurationService.getPendingConfiguration());

        // Skipped only when both the cert entry and the key entry already exist.
        if(isSSLSetupNeeded(helper))
        {
            forceSetupSSL(helper);
        }
        else
        {
            LOGGER.info("Search Server SSL is already set up. Skipping.");
        }
    }

    boolean isSSLSetupNeeded(SearchServerSecurityHelper helper) throws Exception
    {
        // Looks in the pending user configuration rather than in the pending configuration the
        // helper was built from.
        IClusterConfiguration pendingUserConfig = m_configurationService.getPendingUserConfiguration();
        List<String> keysToGenerate = ImmutableList.of(helper.getCertBytesKey(),
                                                       helper.getKeyBytesKey());

        // True if either key lacks a shared value, ignoring overrides; for example, a stored cert
        // with a missing key returns true, and both are then generated afresh.
        return keysToGenerate.stream()
                .anyMatch(key -> !pendingUserConfig
                        .tryGetSharedValueWithoutOverrides(key, Object.class)
                        .isPresent());
    }

    public void forceSetupSSL() throws Exception
    {
        SearchServerSecurityHelper helper =
                new SearchServerSecurityHelper(m_serviceEnvironment.getDataDir(),
                                               m_configurationService.getPendingConfiguration());
        forceSetupSSL(helper);
    }

    private void forceSetupSSL(SearchServerSecurityHelper helper) throws Exception
    {
        LOGGER.debug("Starting setupSSL");

        synchronized(LOCK)
        {
            try
            {
                Files.createDirectories(helper.getSolrCertGenerationDir());
                LOGGER.info("Generating Search Server SSL certificate and private key files and saving to {}", helper.getSolrCertGenerationDir());
                // The passphrase is written to a file first because the cert manager takes the key
                // password as a file path, passed last.
                CertificateUtils.writePasswordToFile(helper.getKeyPasswordFile(), helper.getKeyPassphrase());
                m_javaCertManager.generatePkcs10CertAndEncryptedKey(helper.getCertFileGenerationPath(), helper.getKeyFileGenerationPath(), helper.getSSLKeyAlgorithm(), helper.getCertValidityDays(), helper.getCertSubjectName(), helper.getOpenSSLConfigPath(), helper.getKeyPasswordFile());
                byte[] certBytes = Files.readAllBytes(helper.getCertFileGenerationPath());
                byte[] keyBytes = Files.readAllBytes(helper.getKeyFileGenerationPath());

                Map<String, Object> newConfig = new HashMap<>();
                newConfig.put(helper.getCertBytesKey(), Base64.getEncoder().encodeToString(certBytes));
                newConfig.put(helper.getKeyBytesKey(), Base64.getEncoder().encodeToString(keyBytes));
                // Both entries go into one merge, so the cert and key are updated together.
                m_configurationService
                    .mergePendingConfiguration(ConfigurationSettingsImpl
                                                   .newConfigurationSettings(newConfig));
            }
            catch (Exception e)
            {
                // Failures are rethrown with the search server message key; the finally block
                // still runs before the exception leaves this method.
                throw new InternalSecurityConfigurationException("security.errors.searchserver.ssl", e);
            }
            finally
            {
                // Runs on success and on failure, so the passphrase file and both generated files
                // are removed while the lock is still held.
                Files.deleteIfExists(helper.getKeyPasswordFile());
                Files.deleteIfExists(helper.getKeyFileGenerationPath());
                Files.deleteIfExists(helper.getCertFileGenerationPath());
            }
        }
        // Logged only when no exception escaped.
        LOGGER.debug("Finished setupSSL");
    }
}
