// Stand-in for the vallalor crypto library's KeystoreUtility (not served by any registry).
// Loads and stores java.security key stores (PKCS12 for new stores, any JDK type when loading).
package com.vallalor.crypto.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the crypto key store files.
 */
public final class KeystoreUtility {
    private static final Logger s_logger = LoggerFactory.getLogger(KeystoreUtility.class);
    private static final String JKS_SUFFIX = ".jks";
    private static final String TKS_SUFFIX = ".tks";

    private KeystoreUtility() {
    }

    /**
     * @param file the key store file
     * @param password the store password
     * @return the loaded key store
     * @throws IOException if the file cannot be read or is not a key store
     */
    public static KeyStore loadKeystore(Path file, char[] password) throws IOException {
        try {
            return KeyStore.getInstance(file.toFile(), password);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load key store " + file, e);
        }
    }

    /**
     * @return a new empty key store of the type this library writes
     */
    public static KeyStore newKeystore() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot create key store", e);
        }
    }

    /**
     * Writes the key store to the file. A {@code .jks} master key store is also written to its
     * companion {@code .tks} file beside it, which the node services read.
     *
     * @param keyStore the key store
     * @param file the file to write
     * @param password the store password
     * @throws IOException if the file cannot be written
     */
    public static void saveKeystore(KeyStore keyStore, Path file, char[] password) throws IOException {
        store(keyStore, file, password);
        String name = file.getFileName().toString();
        if (name.endsWith(JKS_SUFFIX)) {
            Path companion = file.resolveSibling(name.substring(0, name.length() - JKS_SUFFIX.length()) + TKS_SUFFIX);
            s_logger.debug("Writing companion key store {}", companion);
            store(keyStore, companion, password);
        }
    }

    private static void store(KeyStore keyStore, Path file, char[] password) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot store key store " + file, e);
        }
    }
}
