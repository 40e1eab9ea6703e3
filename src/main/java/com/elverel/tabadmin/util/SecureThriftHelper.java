/*
 * Builds mutual-TLS parameters for Thrift from four required configuration properties: the
 * keystore and truststore paths and their passwords. Both files must exist before the parameters
 * object is filled in, and client authentication is always required.
 */
package com.elverel.tabadmin.util;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains logic that is shared with mTLS Thrift.
 */
public class SecureThriftHelper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(SecureThriftHelper.class);

    /**
     * Returns the known Thrift server-client mTLS security params.
     */
    public static TSSLTransportFactory.TSSLTransportParameters getSecurityParams(IConfiguration configuration) {
        String keyStorePath = configuration.getRequiredProperty("thrift.mtls.keystore.filepath", String.class);
        String trustStorePath = configuration.getRequiredProperty("thrift.mtls.truststore.filepath", String.class);

        // Verify that the keystores exist to avoid failing with terrible associated error messages.
        if (!Files.exists(Path.of(keyStorePath))) {
            S_LOGGER.error("Could not locate keystore {} for mTLS Thrift", keyStorePath);
            // The FileNotFoundException is wrapped in an unchecked RuntimeException, so callers
            // need not declare it. The keystore is checked first, so if both files are missing,
            // only the keystore is logged and reported.
            throw new RuntimeException(new FileNotFoundException(keyStorePath));
        }
        if (!Files.exists(Path.of(trustStorePath))) {
            S_LOGGER.error("Could not locate truststore {} for mTLS Thrift", trustStorePath);
            throw new RuntimeException(new FileNotFoundException(trustStorePath));
        }

        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setKeyStore(keyStorePath, configuration.getRequiredProperty("thrift.mtls.keystore.password", String.class));
        params.setTrustStore(trustStorePath, configuration.getRequiredProperty("thrift.mtls.truststore.password", String.class));
        // With client authentication required, a server built from these parameters expects each
        // client to present a certificate, which is what makes the TLS mutual.
        params.requireClientAuth(true);
        return params;
    }
}
