/*
 * Abstract base for per-component certificate helpers: holds the shared config map and generation
 * directory and reads common settings from config, while each subclass supplies its certificate
 * alias.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public abstract class CertSecurityHelper
{
    /**
     * Public constant returned by getKeystorePassword unless a subclass overrides it.
     */
    public static final String JVM_KEYSTORE_PWD = "changeit";
    protected final Map<String, Object> m_config;
    protected final Path m_certStorageDir;

    protected static final String CONFIG_NAME = "config.name";
    protected static final String JAVA_CACERTS_FILE = "java.cacerts.file";
    protected static final String OPENSSL_CONFIG_FILE = "openssl.config.file";
    protected static final String SSL_CERT_VALIDITY_DAYS = "ssl.cert.validity.days";
    protected static final String SSL_KEY_ALGORITHM = "ssl.key.alg";

    public CertSecurityHelper(Path certGenerationDir, Map<String, Object> config)
    {
        m_config = config;
        m_certStorageDir = certGenerationDir;
    }

    public Path getCertGenerationDir()
    {
        return m_certStorageDir;
    }

    public abstract String getCertAlias();

    public Path getJavaKeyStorePath()
    {
        // The config value is cast to String, so a non-String entry throws ClassCastException.
        return Paths.get((String) m_config.get(JAVA_CACERTS_FILE));
    }

    public String getKeystorePassword()
    {
        return JVM_KEYSTORE_PWD;
    }

    public Path getOpenSSLConfigPath()
    {
        return Paths.get((String) m_config.get(OPENSSL_CONFIG_FILE));
    }

    public String getSSLKeyAlgorithm()
    {
        return String.valueOf(m_config.get(SSL_KEY_ALGORITHM));
    }

    public int getCertValidityDays()
    {
        // Accepts an Integer or a numeric string, e.g. 365 or "365"; a missing key becomes "null"
        // and throws NumberFormatException.
        return Integer.valueOf(String.valueOf(m_config.get(SSL_CERT_VALIDITY_DAYS)));
    }
}
