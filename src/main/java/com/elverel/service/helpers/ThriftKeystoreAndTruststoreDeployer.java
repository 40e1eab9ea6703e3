package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Paths;

/**
 * Writes the keystore and truststore of a service's Thrift connections when they use mutual TLS
 * ({@code features.ThriftMTLS}).
 */
public final class ThriftKeystoreAndTruststoreDeployer {
    /**
     * The keystore entry and the truststore entry share this alias.
     */
    private static final String ALIAS = "thrift-mtls";

    private ThriftKeystoreAndTruststoreDeployer() {
    }

    /**
     * Writes the Thrift certificate and key to {@code thrift.mtls.keystore.filepath}, and a
     * truststore trusting that certificate to {@code thrift.mtls.truststore.filepath}.
     *
     * @param environment the service environment
     * @param config the service's configuration
     */
    public static void deploy(ServiceEnvironment environment, IConfigurationSettings config)
            throws Exception {
        // An absent flag counts as false: no files are written, and files from an earlier deploy
        // are left in place.
        if (!config.getBoolean("features.ThriftMTLS", false)) {
            return;
        }
        // The one certificate goes into the keystore with its key and into the truststore, so a
        // peer using these files trusts the certificate it presents.
        String certificate = config.getString("thrift.mtls.cert.bytes");
        KeyStoreFiles.writeKeyStore(environment, Paths.get(config.getString("thrift.mtls.keystore.filepath")),
                config.getString("thrift.mtls.keystore.password"), ALIAS, certificate,
                config.getString("thrift.mtls.key.bytes"), config.getString("thrift.mtls.key.passphrase"));
        KeyStoreFiles.writeTrustStore(Paths.get(config.getString("thrift.mtls.truststore.filepath")),
                config.getString("thrift.mtls.truststore.password"), ALIAS, certificate);
    }
}
