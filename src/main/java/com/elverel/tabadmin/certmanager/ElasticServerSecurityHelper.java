/*
 * Derives certificate names, config keys and generation paths for three Elasticsearch server
 * certificates, root, node and admin, by substituting the type's lowercase name into format
 * strings. Generated files land in an elasticServerSecurity subdirectory of the cert generation
 * directory, while the trusted root cert location and key passphrases are read from config. The
 * alias is one constant shared by all three types.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class ElasticServerSecurityHelper extends CertSecurityHelper
{
    protected static final String ELASTICSERVER_CERT_ALIAS = "elasticserver-ssl";
    protected static final String CERT_SUBJECT_NAME_FORMAT = "/CN=%s.ElasticServer";
    protected static final String CERT_SUBJECT_ALT_NAME_FORMAT = "DNS:%s.ElasticServer";
    protected static final String ELASTICSERVER_CERT_BYTES_FORMAT = "elasticserver.ssl.%s.cert.bytes";
    protected static final String ELASTICSERVER_KEY_BYTES_FORMAT = "elasticserver.ssl.%s.key.file_bytes";

    protected static final String ELASTICSERVER_KEY_PASSPHRASE_FORMAT = "elasticserver.ssl.%s.key.passphrase";
    protected static final String ELASTICSERVER_CERT_FILENAME_FORMAT = "elasticserver.%s.crt";
    protected static final String ELASTICSERVER_KEY_FILENAME_FORMAT = "elasticserver.%s.key";
    protected static final String ELASTICSERVER_PKCS8_KEY_FILENAME_FORMAT = "elasticserver.pkcs8.%s.key";
    protected static final String ELASTICSERVER_CSR_FILENAME_FORMAT = "elasticserver.%s.csr";
    protected static final String ELASTICSERVER_EXTENSION_FILE_NAME = "elasticserver.ext";
    protected static final String ELASTICSERVER_CERT_SAN_EXTENSION = "SAN_%s";

    protected static final String ELASTICSERVER_ROOT_CERT_FILEPATH_CONFIG = "elasticserver.ssl.root.cert.file";

    /**
     * Initialized after the superclass constructor has set m_certStorageDir.
     */
    private final Path m_elasticserverCertStorageDir = m_certStorageDir.resolve("elasticServerSecurity");

    /**
     * Declaration order matters: getSerialId returns the ordinal, so ROOT is 0, NODE 1 and ADMIN
     * 2, and reordering changes the serials.
     */
    public enum ElasticCertType
    {
        ROOT("root"),
        NODE("node"),
        ADMIN("admin");

        private String m_name;

        ElasticCertType(String name)
        {
            m_name = name;
        }

        @Override
        public String toString()
        {
            return m_name;
        }
    }

    public ElasticServerSecurityHelper(Path certStorageDir, Map<String, Object> config)
    {
        super(certStorageDir, config);
    }

    @Override
    public String getCertAlias()
    {
        return ELASTICSERVER_CERT_ALIAS;
    }

    public String getCertSubjectName(ElasticCertType type)
    {
        // NODE gives "/CN=node.ElasticServer", and the alternative name below gives
        // "DNS:node.ElasticServer".
        return String.format(CERT_SUBJECT_NAME_FORMAT, type.toString());
    }

    public String getCertSubjectAlternativeName(ElasticCertType type)
    {
        return String.format(CERT_SUBJECT_ALT_NAME_FORMAT, type.toString());
    }

    public String getCertBytesKey(ElasticCertType type)
    {
        // Only builds the key name; ROOT gives "elasticserver.ssl.root.cert.bytes".
        return String.format(ELASTICSERVER_CERT_BYTES_FORMAT, type.toString());
    }

    public String getKeyBytesKey(ElasticCertType type)
    {
        // Key bytes use a "key.file_bytes" suffix, unlike the "cert.bytes" suffix for
        // certificates.
        return String.format(ELASTICSERVER_KEY_BYTES_FORMAT, type.toString());
    }

    public String getKeyPassphrase(ElasticCertType type)
    {
        // A direct cast, so a missing key returns null rather than the text "null" that
        // String.valueOf would give.
        return (String) m_config.get(String.format(ELASTICSERVER_KEY_PASSPHRASE_FORMAT, type.toString()));
    }

    public Path getCertFileGenerationPath(ElasticCertType type)
    {
        return m_elasticserverCertStorageDir.resolve(String.format(ELASTICSERVER_CERT_FILENAME_FORMAT, type.toString()));
    }

    public Path getKeyFileGenerationPath(ElasticCertType type)
    {
        return m_elasticserverCertStorageDir.resolve(String.format(ELASTICSERVER_KEY_FILENAME_FORMAT, type.toString()));
    }

    public Path getExtensionFilePath()
    {
        // One extension file shared by all types; each type's section is named by
        // getSANExtensionSection.
        return m_elasticserverCertStorageDir.resolve(ELASTICSERVER_EXTENSION_FILE_NAME);
    }

    public Path getPkcs8KeyFileGenerationPath(ElasticCertType type)
    {
        return m_elasticserverCertStorageDir.resolve(String.format(ELASTICSERVER_PKCS8_KEY_FILENAME_FORMAT, type.toString()));
    }

    public Path getCsrFileGenerationPath(ElasticCertType type)
    {
        // Every generated file name embeds the type, e.g. ADMIN gives elasticserver.admin.csr.
        return m_elasticserverCertStorageDir.resolve(String.format(ELASTICSERVER_CSR_FILENAME_FORMAT, type.toString()));
    }

    public int getSerialId(ElasticCertType type)
    {
        // Derived only from enum position, so it needs no config.
        return type.ordinal();
    }

    public Path getElasticServerCertGenerationDir()
    {
        return m_elasticserverCertStorageDir;
    }

    public Path getTrustStorePath()
    {
        // Configured root certificate location, separate from the root cert generated under
        // getCertFileGenerationPath(ROOT).
        return Paths.get((String) m_config.get(ELASTICSERVER_ROOT_CERT_FILEPATH_CONFIG));
    }

    public String getSANExtensionSection(ElasticCertType type)
    {
        // For example, NODE gives "SAN_node".
        return String.format(ELASTICSERVER_CERT_SAN_EXTENSION, type.toString());
    }
}
