/*
 * Supplies fixed names, config keys and paths for Hyper's SSL certificate: the root cert and key
 * are generated under a hyperSecurity subdirectory of the cert generation directory, while the
 * root cert location to use is read from config.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class HyperSecurityHelper extends CertSecurityHelper
{
    /**
     * Fixed subject; unlike the ActiveMQ and Elastic helpers it has no type to substitute.
     */
    public static final String CERT_SUBJECT_NAME = "/CN=Hyper";
    protected static final String HYPER_CERT_ALIAS = "hyper-ssl";
    public static final String HYPER_CERT_BYTES = "hyper.ssl.cert.bytes";
    public static final String HYPER_KEY_BYTES = "hyper.ssl.key.file_bytes";
    // hyper online TLS cert and key config names
    public static final String HYPER_ONLINE_PREVIOUS_CERT_BYTES = "previous.hyper.tls.cert";
    public static final String HYPER_ONLINE_CERT_BYTES = "hyper.tls.cert";
    public static final String HYPER_ONLINE_PENDING_CERT_BYTES = "pending.hyper.tls.cert";
    public static final String HYPER_ONLINE_KEY_BYTES = "hyper.tls.key";
    // hyper ssl root cert location config name
    public static final String HYPER_CERT_FILEPATH_CONFIG = "hyper.connection.ssl.root_cert_file";
    /**
     * These initializers run after the superclass constructor, in order, so each path builds on
     * the one before.
     */
    private final Path m_hyperCertStorageDir = m_certStorageDir.resolve("hyperSecurity");
    private final Path m_certFilePath = m_hyperCertStorageDir.resolve("hyper.root.crt");
    private final Path m_keyFilePath = m_hyperCertStorageDir.resolve("hyper.root.key");

    public HyperSecurityHelper(Path certStorageDir, Map<String, Object> config)
    {
        super(certStorageDir, config);
    }

    @Override
    public String getCertAlias()
    {
        return HYPER_CERT_ALIAS;
    }

    public Path getCertFileGenerationPath()
    {
        return m_certFilePath;
    }

    public Path getKeyFileGenerationPath()
    {
        return m_keyFilePath;
    }

    public Path getHyperCertGenerationDir()
    {
        return m_hyperCertStorageDir;
    }

    public Path getCertFilePath()
    {
        // Unlike getCertFileGenerationPath, this reads the configured root cert file, cast to
        // String, rather than the fixed generated location.
        return Paths.get((String) m_config.get(HYPER_CERT_FILEPATH_CONFIG));
    }
}
