// Stand-in for the vallalor crypto library's KeystoresConfig (not served by any registry).
package com.vallalor.crypto.config;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Where the crypto key stores live: the master keys are kept in {@code tableauserver.jks} in the
 * given directory, with its companion copy {@code tableauserver.tks} beside it.
 */
public class KeystoresConfig {
    private static final String KEYSTORE_FILE = "tableauserver.jks";

    private final Path m_keystoresDir;

    /**
     * @param keystoresDir directory holding the key stores
     */
    public KeystoresConfig(Path keystoresDir) {
        m_keystoresDir = Preconditions.checkNotNull(keystoresDir, "keystoresDir");
    }

    /**
     * @return the key store file holding the master keys
     */
    public Path getKeystoreFile() {
        return m_keystoresDir.resolve(KEYSTORE_FILE);
    }
}
