package com.elverel.tabadmin.util;

import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.keys.Keystore;
import com.vallalor.crypto.util.KeystoreUtility;
import com.elverel.service.ServiceEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CryptoUtils {

    public static final String KEYSTORES = "keystores";

    public static final String CRYPTO_DIR = "crypto";

    public static final String CRYPTO_CONFIG_FILE = "config.properties";

    private static Logger s_logger = LoggerFactory.getLogger(CryptoUtils.class);

    /**
     * Writes only the active key ids, algorithms and the configuration key value; a null from any
     * getter other than the key value fails with NullPointerException before the file is opened.
     */
    public static void writeCryptoConfig(ICryptoConfig config, Path to) throws IOException {
        Properties props = new Properties();
        props.setProperty("crypto.configuration.active_key_id", config.getActiveConfigurationEncryptionKeyId().toString());
        props.setProperty("crypto.configuration.active_key_algorithm",
                config.getActiveConfigurationEncryptionAlgorithm().toString());
        props.setProperty("crypto.configuration.active_key_value", config.getActiveConfigurationEncryptionKey());
        props.setProperty("crypto.master.active_key_id", config.getActiveMasterKeyId().toString());
        props.setProperty("crypto.master.active_key_algorithm", config.getActiveMasterKeyAlgorithm().toString());
        try (OutputStream out = new FileOutputStream(to.toFile())) {
            props.store(out, null);
        }
    }

    /**
     * Generate tks crypto keystore if tks doesn't exist in the cluster crypto keystores.
     * If jks doesn't exist return false.
     *
     * @param agentServiceEnvironment
     *            The service environment of the agent
     * @return false if jks keystore doesn't exist otherwise return true
     */
    public static boolean generateToksCryptoKeystoreIfDoesntExist(ServiceEnvironment agentServiceEnvironment) {
        s_logger.debug("Generate tks crypto keystore if tks doesn't exist in cluster keystore.");

        // Cluster paths are derived from the agent's config dir, two levels up, under
        // crypto/keystores.
        Path sourceClusterKeystoreFile = getClusterKeystoreFile("tableauserver.jks", agentServiceEnvironment);
        Path sourceToksClusterKeystoreFile = getClusterKeystoreFile("tableauserver.tks", agentServiceEnvironment);
        // Without the jks keystore there is nothing to derive a tks from, so false tells the
        // caller nothing was done.
        if (!Files.exists(sourceClusterKeystoreFile)) {
            s_logger.debug("Jks keystore doesn't exist in cluster. Do nothing.");
            return false;
        }
        if (!Files.exists(sourceToksClusterKeystoreFile)) {
            s_logger.debug("Tks keystore doesn't exist in cluster. Will generate one.");
            try {
                // The jks is loaded and saved to the tks path with the empty password; this
                // method then returns true.
                KeyStore sourceClusterKeystore = KeystoreUtility.loadKeystore(sourceClusterKeystoreFile,
                                                                              Keystore.EMPTY_PASSWORD);
                KeystoreUtility.saveKeystore(sourceClusterKeystore, sourceToksClusterKeystoreFile, Keystore.EMPTY_PASSWORD);
            } catch (IOException e) {
                // IOException is wrapped unchecked, so callers see a RuntimeException rather than
                // a false return.
                throw new RuntimeException("Failed to generate tks keystore for cluster.", e);
            }
        }
        return true;
    }

    /**
     * Copy tks file from cluster to the new agent during upgrading if tks
     * doesn't exist in agent.
     *
     * @param agentServiceEnvironment
     *            The service environment of the agent
     */
    public static void copyToksCryptoKeystoreFromClusterToAgentIfDoesntExist(ServiceEnvironment agentServiceEnvironment) {
        s_logger.debug("Copy tks file from cluster to new agent during upgrading if tks doesn't exist in agent.");

        Path sourceToksClusterKeystoreFile = getClusterKeystoreFile("tableauserver.tks", agentServiceEnvironment);
        Path agentToksServiceKeystoreFile = getAgentKeystoreFile("tableauserver.tks", agentServiceEnvironment);
        // An existing agent tks is never overwritten, even if it differs from the cluster copy.
        if (!Files.exists(agentToksServiceKeystoreFile)) {
            s_logger.debug("Missing Tks keystore in the new agent. Copying from the cluster.");
            try {
                // copyKeystore throws IOException when the cluster tks is absent, which becomes a
                // RuntimeException here.
                copyKeystore(sourceToksClusterKeystoreFile, agentToksServiceKeystoreFile);
            } catch (IOException e) {
                throw new RuntimeException("Failed to copy tks file from cluster to the new agent.", e);
            }
        }
    }

    /**
     * Copy a keystore, replacing any existing file at the destination.
     *
     * @param from
     *            Path to the source keystore.
     * @param to
     *            Path to which the keystore should be copied
     * @throws IOException
     *             If an I/O Error occurs
     */
    private static void copyKeystore(final Path from, final Path to) throws IOException {
        if (!Files.exists(from)) {
            throw new IOException("Source file does not exist: " + from.toFile().getAbsolutePath());
        }

        s_logger.debug("Copying from {} to {}", from, to);

        // Creates the destination directory so a fresh agent without a keystores folder can
        // receive the copy.
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        // The result of setWritable is ignored, so a failure to make the copy writable goes
        // unreported.
        to.toFile().setWritable(true);
    }

    /**
     * Resolves to configDir/configName/keystores/keystoreName.
     */
    private static Path getAgentKeystoreFile(String keystoreName, ServiceEnvironment agentServiceEnvironment) {
        return agentServiceEnvironment.getConfigDir()
                .resolve(agentServiceEnvironment.getConfigName())
                .resolve("keystores")
                .resolve(keystoreName);
    }

    private static Path getClusterKeystoreFile(String keystoreName, ServiceEnvironment agentServiceEnvironment) {
        return agentServiceEnvironment.getConfigDir()
                .getParent()
                .getParent()
                .resolve("crypto")
                .resolve(KEYSTORES)
                .resolve(keystoreName);
    }
}
