/*
 * Resolves names, config values and file locations for the SSL material of an ActiveMQ server, for
 * one cert type chosen at construction, broker or client. Most getters substitute the type's
 * lowercase name into a format string, then return the result, look it up in the shared config
 * map, or resolve it under an activemqserverSecurity subdirectory of the cert generation
 * directory. Keystore and truststore paths come from config as given rather than from that
 * directory. getCertTypesToImport tells which types' certificates belong in a given truststore.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ActiveMQServerSecurityHelper extends CertSecurityHelper
{
    static final String ACTIVEMQ_SERVER_SSL_CERT_DIR_NAME = "activemqserverSecurity";
    static final String ACTIVEMQ_SERVER_SSL_CERT_SUBJECT_NAME_FORMAT = "/CN=ActiveMQServer-%s";
    static final String ACTIVEMQ_SERVER_SSL_CERT_ALIAS_FORMAT = "activemqserver.ssl.%s.cert.alias";
    static final String ACTIVEMQ_SERVER_SSL_CERT_FILENAME_FORMAT = "activemqserver.ssl.%s.cert.file.name";
    static final String ACTIVEMQ_SERVER_SSL_CERT_BYTES_FORMAT = "activemqserver.ssl.%s.cert.bytes";
    static final String ACTIVEMQ_SERVER_SSL_KEY_FILENAME_FORMAT = "activemqserver.ssl.%s.key.file.name";
    static final String ACTIVEMQ_SERVER_SSL_KEY_BYTES_FORMAT = "activemqserver.ssl.%s.key.bytes";
    static final String ACTIVEMQ_SERVER_SSL_KEY_PASSWORD_FILENAME_FORMAT = "keypassword-%s.txt";
    static final String ACTIVEMQ_SERVER_SSL_KEYSTORE_TYPE = "jks";
    static final String ACTIVEMQ_SERVER_SSL_KEYSTORE_FILE = "activemqserver.ssl.%s.keystore.file";
    static final String ACTIVEMQ_SERVER_SSL_KEYSTORE_PASSWORD_FORMAT = "activemqserver.ssl.%s.keystore.password";
    static final String ACTIVEMQ_SERVER_SSL_KEYSTORE_PASSWORD_FILENAME_FORMAT = "keystorepassword-%s.txt";
    static final String ACTIVEMQ_SERVER_SSL_KEYSTORE_PKCS12_SUFFIX = ".pkcs12";
    static final String ACTIVEMQ_SERVER_SSL_TRUSTSTORE_FILE = "activemqserver.ssl.%s.truststore.file";
    static final String ACTIVEMQ_SERVER_SSL_TRUSTSTORE_PASSWORD_FORMAT = "activemqserver.ssl.%s.truststore.password";
    static final String ACTIVEMQ_SERVER_SSL_TRUSTSTORE_DER_SUFFIX = ".der";
    /**
     * Field initializers run after the superclass constructor, so m_certStorageDir is already set
     * when this subdirectory is resolved.
     */
    private final Path m_activeMQServerCertGenerationDir = m_certStorageDir.resolve(ACTIVEMQ_SERVER_SSL_CERT_DIR_NAME);

    /**
     * toString yields the lowercase name that fills every %s in the formats above.
     */
    public enum ActiveMQServerCertType
    {
        BROKER("broker"),
        CLIENT("client");

        private final String m_name;

        ActiveMQServerCertType(String name)
        {
            m_name = name;
        }

        public String toString()
        {
            return m_name;
        }
    }

    private final ActiveMQServerCertType m_activeMQServerCertType;

    public ActiveMQServerSecurityHelper(ActiveMQServerCertType certType, Path certGenerationDir, Map<String, Object> config)
    {
        super(certGenerationDir, config);
        m_activeMQServerCertType = certType;
    }

    private String getStringWithTypeForFormat(String stringFormat)
    {
        // For BROKER, "activemqserver.ssl.%s.cert.alias" becomes
        // "activemqserver.ssl.broker.cert.alias".
        return String.format(stringFormat, m_activeMQServerCertType.toString());
    }

    private String getConfigValueForFormat(String configKeyFormat)
    {
        // String.valueOf turns a missing key into the text "null" rather than a null reference, so
        // callers get a string either way.
        return String.valueOf(m_config.get(getStringWithTypeForFormat(configKeyFormat)));
    }

    public Path getActiveMQServerCertGenerationDir()
    {
        return m_activeMQServerCertGenerationDir;
    }
    public String getCertSubjectName()
    {
        // Built from the type alone, e.g. "/CN=ActiveMQServer-client"; not read from config.
        return getStringWithTypeForFormat(ACTIVEMQ_SERVER_SSL_CERT_SUBJECT_NAME_FORMAT);
    }
    public String getCertAlias()
    {
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_CERT_ALIAS_FORMAT);
    }
    public String getCertFileName()
    {
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_CERT_FILENAME_FORMAT);
    }
    public Path getCertFilePath()
    {
        // Both types resolve into the same subdirectory; only the configured file name differs.
        return m_activeMQServerCertGenerationDir.resolve(getCertFileName());
    }
    public String getCertBytesConfigKey()
    {
        // Returns the config key itself, whereas getCertBytes reads that key's value and decodes
        // it.
        return getStringWithTypeForFormat(ACTIVEMQ_SERVER_SSL_CERT_BYTES_FORMAT);
    }
    public byte[] getCertBytes()
    {
        // The value must be standard Base64; otherwise the decoder throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_CERT_BYTES_FORMAT));
    }
    public String getKeyFileName()
    {
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_KEY_FILENAME_FORMAT);
    }
    public Path getKeyFilePath()
    {
        return m_activeMQServerCertGenerationDir.resolve(getKeyFileName());
    }
    public String getKeyBytesConfigKey()
    {
        return getStringWithTypeForFormat(ACTIVEMQ_SERVER_SSL_KEY_BYTES_FORMAT);
    }
    public byte[] getKeyBytes()
    {
        return Base64.getDecoder().decode(getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_KEY_BYTES_FORMAT));
    }
    public String getKeyPassword()
    {
        // Reads the keystore password key, so this returns the same value as getKeystorePassword.
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_KEYSTORE_PASSWORD_FORMAT);
    }
    public Path getKeyPasswordFilePath()
    {
        // Named from the type, not config, e.g. "keypassword-broker.txt".
        String keyPasswordFile = getStringWithTypeForFormat(ACTIVEMQ_SERVER_SSL_KEY_PASSWORD_FILENAME_FORMAT);
        return m_activeMQServerCertGenerationDir.resolve(keyPasswordFile);
    }
    public String getKeystoreType()
    {
        return ACTIVEMQ_SERVER_SSL_KEYSTORE_TYPE;
    }
    public Path getKeystoreFilePath()
    {
        // A relative configured path resolves against the working directory, not against the
        // generation directory.
        return Paths.get(getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_KEYSTORE_FILE));
    }
    public String getKeystorePassword()
    {
        // Overrides the base class's fixed password with the configured per-type value.
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_KEYSTORE_PASSWORD_FORMAT);
    }
    public Path getKeystorePasswordFilePath()
    {
        String keystorePassphraseFile = getStringWithTypeForFormat(ACTIVEMQ_SERVER_SSL_KEYSTORE_PASSWORD_FILENAME_FORMAT);
        return m_activeMQServerCertGenerationDir.resolve(keystorePassphraseFile);
    }
    public Path getPkcs12FilePath()
    {
        // Appends the suffix to the configured cert file name, e.g. "broker.crt" gives
        // "broker.crt.pkcs12".
        String pkcs12FileName = getCertFileName() + ACTIVEMQ_SERVER_SSL_KEYSTORE_PKCS12_SUFFIX;
        return m_activeMQServerCertGenerationDir.resolve(pkcs12FileName);
    }
    public Path getTruststoreFilePath()
    {
        return Paths.get(getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_TRUSTSTORE_FILE));
    }
    public String getTruststorePassword()
    {
        return getConfigValueForFormat(ACTIVEMQ_SERVER_SSL_TRUSTSTORE_PASSWORD_FORMAT);
    }
    public Path getDerCertFilePath()
    {
        // Same pattern with ".der", e.g. "broker.crt.der".
        String derCertFilePath = getCertFileName() + ACTIVEMQ_SERVER_SSL_TRUSTSTORE_DER_SUFFIX;
        return m_activeMQServerCertGenerationDir.resolve(derCertFilePath);
    }

    public static Collection<ActiveMQServerCertType> getCertTypesToImport(ActiveMQServerCertType trustStoreType)
    {
        List<ActiveMQServerCertType> certTypesToImport = new ArrayList<>();
        // A broker truststore takes both types and a client truststore only the broker's; each
        // call returns a new mutable list, and a null argument throws NullPointerException at the
        // switch.
        switch(trustStoreType)
        {
            case BROKER:
                certTypesToImport.add(ActiveMQServerCertType.BROKER);
                certTypesToImport.add(ActiveMQServerCertType.CLIENT);
                break;
            case CLIENT:
                certTypesToImport.add(ActiveMQServerCertType.BROKER);
                break;
        }
        return certTypesToImport;
    }
}
