package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

/**
 * Writes the keystore of a service's JMX connector when JMX over SSL is on
 * ({@link JmxSecurityHelper#isJMXSSLEnabled()}: {@code features.SecureJMX} and {@code jmx.ssl.enabled}).
 */
public final class JmxKeystoreDeployer {
    private JmxKeystoreDeployer() {
    }

    /**
     * Writes the JMX certificate and key of the configuration to {@code jmx.ssl.keystore.file}.
     *
     * @param environment the service environment
     * @param config the service's configuration
     */
    public static void deployKeystore(ServiceEnvironment environment, IConfigurationSettings config)
            throws Exception {
        JmxSecurityHelper helper = new JmxSecurityHelper(config);
        // With JMX over SSL off no keystore is written, and an existing one is left as it is.
        if (!helper.isJMXSSLEnabled()) {
            return;
        }
        // The keystore password also protects the key entry; the passphrase only unlocks the PEM
        // key.
        KeyStoreFiles.writeKeyStore(environment, helper.getKeyStorePath(),
                config.getString(JmxSecurityHelper.JMX_KEYSTORE_PASSWORD),
                JmxSecurityHelper.JMX_CERT_ALIAS,
                config.getString(JmxSecurityHelper.JMX_CERT_BYTES),
                config.getString(JmxSecurityHelper.JMX_KEY_BYTES),
                config.getString(JmxSecurityHelper.JMX_SSL_KEY_PASSPHRASE));
    }
}
