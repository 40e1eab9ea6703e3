/*
 * Supplies the file locations, config keys and alias for a database server certificate. The
 * generated cert and key sit at the fixed names server.crt and server.key directly in the
 * inherited storage directory. Destination paths and flags are read from config on each call.
 */
package com.elverel.tabadmin.certmanager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class PgsqlSecurityHelper extends CertSecurityHelper {

    public static final String CERT_SUBJECT_NAME = "/CN=PostgresDB";

    public static final String PGSQL_SSL_ENABLED = "pgsql.ssl.enabled";
    public static final String PGSQL_SSL_REQUIRED = "pgsql.ssl.required";
    public static final String PGSQL_SSL_SSLMODE = "pgsql.ssl.sslmode";
    public static final String EXTERNAL_REPOSITORY_ENABLED_KEY = "external.service.pgsql.enabled";

    private static final String PGSQL_SSL_CERT_DIR = "pgsql.ssl.cert.dir";
    private static final String PGSQL_SSL_CERT_FILE = "pgsql.ssl.cert.file";
    private static final String PGSQL_SSL_KEY_FILE = "pgsql.ssl.key.file";
    public static final String PGSQL_CERT_BYTES = "pgsql.ssl.cert.bytes";
    public static final String PGSQL_KEY_BYTES = "pgsql.ssl.key.bytes";

    private final Path m_certFilePath;
    private final Path m_keyFilePath;

    /**
     * Both generation paths are resolved once here, with no subdirectory added.
     */
    public PgsqlSecurityHelper(Path certGenerationDir, Map<String, Object> config) {
        super(certGenerationDir, config);
        m_certFilePath = m_certStorageDir.resolve("server.crt");
        m_keyFilePath = m_certStorageDir.resolve("server.key");
    }

    public Path getCertFileGenerationPath() {
        return m_certFilePath;
    }

    public Path getKeyFileGenerationPath() {
        return m_keyFilePath;
    }

    /**
     * Reads the path string from config at call time; a missing key makes Paths.get throw
     * NullPointerException, as for the other two destination getters.
     */
    public Path getCertFileDestinationPath() {
        return Paths.get((String)m_config.get(PGSQL_SSL_CERT_FILE));
    }

    public Path getKeyFileDestinationPath() {
        return Paths.get((String)m_config.get(PGSQL_SSL_KEY_FILE));
    }

    public Path getCertDestinationDir() {
        return Paths.get((String)m_config.get(PGSQL_SSL_CERT_DIR));
    }

    /**
     * Appends the config.name value; if that key is absent, String.format renders null, giving
     * postgresnull.
     */
    @Override
    public String getCertAlias() {
        return String.format("postgres%s", m_config.get("config.name"));
    }

    /**
     * Returns a file only when both external.service.pgsql.enabled and pgsql.ssl.enabled are true,
     * each defaulting to false when missing; otherwise it returns null. With config.name A, the
     * file is postgresA.cert in the storage directory.
     */
    public File getSslCertificate() {
        return ((Boolean)m_config.getOrDefault(EXTERNAL_REPOSITORY_ENABLED_KEY, false)
                && (Boolean)m_config.getOrDefault(PGSQL_SSL_ENABLED, false))
                ? m_certStorageDir.resolve(getCertAlias() + ".cert").toFile()
                : null;
    }
}
