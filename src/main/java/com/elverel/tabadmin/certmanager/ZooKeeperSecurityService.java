/*
 * Generates ZooKeeper's certificate and key through the inherited flow, and turns configuration
 * settings into the system properties a ZooKeeper client reads for mutual TLS. Generation builds a
 * ZooKeeperSecurityHelper from the inherited secrets directory and OpenSSL config path, and closes
 * it afterwards so the password file is removed even if generation throws.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.nio.file.Path;

/**
 * This class is responsible for generating ZooKeeper certificate and key files.
 */
public class ZooKeeperSecurityService extends AbstractSecurityService {

    public static final String ZOOKEEPER_MTLS_FEATURE_FLAG = "features.ZkMTLS";
    public static final String ZOOKEEPER_CLIENT_KEYSTORE_FILEPATH = "zookeeper.client.keystore.filepath";
    public static final String ZOOKEEPER_CLIENT_KEYSTORE_PASSWORD = "zookeeper.client.keystore.password";
    public static final String ZOOKEEPER_TRUSTSTORE_FILEPATH = "zookeeper.truststore.filepath";
    public static final String ZOOKEEPER_TRUSTSTORE_PASSWORD = "zookeeper.truststore.password";

    public ZooKeeperSecurityService(ServiceEnvironment svcEnv) {
        super(svcEnv);
    }

    public CertificateKeyPair generateCertificateAndKey() throws Exception {
        // m_openSslConfigPath becomes the helper's configuration file path.
        try (ZooKeeperSecurityHelper zkSecHelper = new ZooKeeperSecurityHelper(m_secretsDirPath, m_openSslConfigPath)) {
            return internalGenerateCertificateAndKey(zkSecHelper);
        }
    }

    public ZooKeeperSecurityService(Path keytoolPath, Path openSslPath, Path openSslConfigPath, Path zkSecretsDirPath) {
        super(keytoolPath, openSslPath, openSslConfigPath, zkSecretsDirPath);
    }

    public static void setZooKeeperTLSSystemProperties(IConfiguration config) {
        // When the flag is false nothing is set, and any zookeeper properties already on the JVM
        // stay as they were.
        if (!config.getRequiredProperty(ZOOKEEPER_MTLS_FEATURE_FLAG, Boolean.class)) {
            return;
        }
        // These are JVM-wide system properties, so they apply to every ZooKeeper client in the
        // process created after this call.
        System.setProperty("zookeeper.clientCnxnSocket", "org.apache.zookeeper.ClientCnxnSocketNetty");
        System.setProperty("io.netty.tryReflectionSetAccessible", "true");
        System.setProperty("zookeeper.client.secure", "true");
        System.setProperty("zookeeper.ssl.hostnameVerification", "false");

        // Each store location and password is read as a required string under the key constants
        // declared above.
        System.setProperty("zookeeper.ssl.keyStore.location",
            config.getRequiredProperty(ZOOKEEPER_CLIENT_KEYSTORE_FILEPATH, String.class));
        System.setProperty("zookeeper.ssl.keyStore.password",
            config.getRequiredProperty(ZOOKEEPER_CLIENT_KEYSTORE_PASSWORD, String.class));
        System.setProperty("zookeeper.ssl.trustStore.location",
            config.getRequiredProperty(ZOOKEEPER_TRUSTSTORE_FILEPATH, String.class));
        System.setProperty("zookeeper.ssl.trustStore.password",
            config.getRequiredProperty(ZOOKEEPER_TRUSTSTORE_PASSWORD, String.class));
    }
}
