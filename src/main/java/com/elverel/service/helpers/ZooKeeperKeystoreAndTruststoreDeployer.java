package com.elverel.service.helpers;

import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Paths;

/**
 * Writes the keystore and truststore a service uses to reach ZooKeeper over mutual TLS.
 */
public final class ZooKeeperKeystoreAndTruststoreDeployer {
    private ZooKeeperKeystoreAndTruststoreDeployer() {
    }

    /**
     * Writes the ZooKeeper client certificate and key to {@code zookeeper.client.keystore.filepath},
     * and a truststore trusting the ZooKeeper server certificate to
     * {@code zookeeper.truststore.filepath}. Nothing is written until the certificates exist: mutual
     * TLS is in force only once the server certificate is set, and rotating the ZooKeeper secrets
     * reconfigures the services before it sets the first certificates.
     *
     * @param environment the service environment
     * @param config the configuration holding the certificates and passwords
     */
    public static void deployClient(ServiceEnvironment environment, IConfigurationSettings config)
            throws Exception {
        // Null and empty both count as absent and skip both files. Only the server certificate is
        // checked; the client settings are read after it as they are.
        if (Strings.isNullOrEmpty(config.getString("zookeeper.server.certificate"))) {
            return;
        }
        // The keystore is written first, so an exception here leaves the truststore unwritten.
        KeyStoreFiles.writeKeyStore(environment, Paths.get(config.getString("zookeeper.client.keystore.filepath")),
                config.getString("zookeeper.client.keystore.password"), "zookeeper-client",
                config.getString("zookeeper.client.certificate"), config.getString("zookeeper.client.key"),
                config.getString("zookeeper.client.password"));
        KeyStoreFiles.writeTrustStore(Paths.get(config.getString("zookeeper.truststore.filepath")),
                config.getString("zookeeper.truststore.password"), "zookeeper-server",
                config.getString("zookeeper.server.certificate"));
    }
}
