/*
 * Regenerates the Thrift mutual-TLS key pair and fresh keystore and truststore passwords, then
 * merges them into the pending configuration. Tool paths come from the service environment, and
 * the key pair is produced in a uniquely named temporary directory. Failures to create that
 * directory or to merge are rethrown unchecked. A failure to delete the directory afterwards is
 * only logged.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.base.Throwables;
import com.vallalor.utils.PasswordGenerator;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.CertPathResolver;
import com.elverel.tabadmin.certmanager.CertificateKeyPair;
import com.elverel.tabadmin.certmanager.ThriftCertificateHelper;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThriftCertificateGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThriftCertificateGenerator.class);
    private ServiceEnvironment m_serviceEnvironment;
    private ConfigurationService m_configService;

    @Autowired
    public ThriftCertificateGenerator(ServiceEnvironment serviceEnvironment, ConfigurationService configService) {
        m_serviceEnvironment = serviceEnvironment;
        m_configService = configService;
    }

    public void perform() {
        LOGGER.debug("Regenerating Thrift MTLS certificates and passwords");
        final Path keytool = CertPathResolver.getKeytoolPath(m_serviceEnvironment);
        final Path openssl = CertPathResolver.getOpenSSLPath(m_serviceEnvironment);
        final Path opensslConf = CertPathResolver.getOpenSSLConfPath(m_serviceEnvironment);
        // The millisecond timestamp suffix keeps concurrent or repeated runs from sharing a
        // directory.
        final Path tempDir = m_serviceEnvironment.getTempDir().resolve("regen-thrift-" + System.currentTimeMillis());

        if (!Files.exists(tempDir)) {
            try {
                Files.createDirectory(tempDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // keytool, openssl and its config file are passed to the helper, which writes into
        // tempDir.
        CertificateKeyPair keypair = ThriftCertificateHelper.generateKeyPair(keytool, openssl, opensslConf, tempDir);
        // Each password is generated independently, and neither is derived from the key
        // passphrase.
        String keystorePassword = PasswordGenerator.generatePassword();
        String truststorePassword = PasswordGenerator.generatePassword();

        // Key, certificate and passphrase come from the same key pair, so they must be merged
        // together to stay consistent.
        Map<String, Object> newConfig = new HashMap<>();
        newConfig.put("thrift.mtls.key.bytes", keypair.getPrivateKey());
        newConfig.put("thrift.mtls.cert.bytes", keypair.getPublicCert());
        newConfig.put("thrift.mtls.key.passphrase", keypair.getPassphrase());
        newConfig.put("thrift.mtls.keystore.password", keystorePassword);
        newConfig.put("thrift.mtls.truststore.password", truststorePassword);

        try {
            LOGGER.debug("Merging the new Thrift MTLS certificates and passwords into the configuration");
            m_configService.mergePendingConfiguration(newConfig);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            // deleteIfExists removes only an empty directory, so files left by the helper make it
            // throw. That case is logged here and does not fail the job.
            Files.deleteIfExists(tempDir);
        } catch (IOException e) {
            LOGGER.warn("Failed to delete {} due to {}", tempDir, Throwables.getRootCause(e).getMessage());
        }
    }
}
