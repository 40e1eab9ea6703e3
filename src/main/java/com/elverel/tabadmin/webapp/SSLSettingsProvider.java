/*
 * Fills in SSL server settings, leaving any key that already has a value untouched. These are two
 * random keystore passwords, absolute keystore paths under the data directory's keystores folder,
 * a key alias, a cipher list, the TLS protocol and an enabled flag. Generation is requested only
 * when the SSL keystore file or the generated properties file is missing. updateSettingsFile
 * separately pulls new values from another file, but only for keys the generated file already
 * holds.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.certificates.SSLUtils;
import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.helpers.LocalGeneratedSettingsProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Properties;

public class SSLSettingsProvider extends LocalGeneratedSettingsProvider
{
    private static final String CA_KEYSTORE_FILE = "cakeystore.jks";
    private static final String SSL_KEYSTORE_FILE = "tabadmincontroller.jks";

    public SSLSettingsProvider(ServiceEnvironment serviceEnvironment)
    {
        super(serviceEnvironment);
    }

    /**
     * Only existing keys are overwritten. If the generated file holds A=1 and B=2 and the updated
     * file holds B=3 and C=4, the result is A=1, B=3, and C is dropped. Either file may be absent,
     * through loadOrDefault.
     */
    public void updateSettingsFile(Path updatedPropertiesFile) throws IOException
    {
        Properties updatedProperties = PropertiesFile.loadOrDefault(updatedPropertiesFile);
        Properties generatedProperties = PropertiesFile.loadOrDefault(getLocalGeneratedPropertiesFileName());

        // copy any updated values of already generated properties
        for (String key : generatedProperties.stringPropertyNames())
        {
            if (updatedProperties.containsKey(key))
            {
                String updatedValue = updatedProperties.getProperty(key);
                generatedProperties.setProperty(key, updatedValue);
            }
        }
        PropertiesFile.storeSorted(getLocalGeneratedPropertiesFileName(), generatedProperties);
    }

    @Override
    protected Properties mergeWithPreviouslyGeneratedProperties(Properties properties)
    {
        // newPassword runs before the existence check, so a password is generated even when it is
        // then discarded.
        setPropertyIfNotExists(properties, "server.ssl.key-store-password", newPassword());
        setPropertyIfNotExists(properties, "server.ssl.key-password", newPassword());
        setPropertyIfNotExists(properties, "ca.keystore", getCAKeystoreFilename().toString());
        setPropertyIfNotExists(properties, "server.ssl.key-store", getSSLKeystoreFilename().toString());

        setPropertyIfNotExists(properties, "server.ssl.key-alias", "tableauservermanagerssl");
        setPropertyIfNotExists(
            properties,
            "server.ssl.ciphers",
            String.join(",", SSLUtils.SUPPORTED_CIPHER_SUITES));
        setPropertyIfNotExists(properties, "server.ssl.protocol", "TLSv1.2");
        setPropertyIfNotExists(properties, "server.ssl.enabled", Boolean.toString(true));

        return properties;
    }

    @Override
    protected boolean shouldGenerate()
    {
        // True when either the SSL keystore or the generated properties file is missing; the CA
        // keystore is not checked.
        return !keystoreAndSettingsFileExist();
    }

    private void setPropertyIfNotExists(Properties properties, String key, String value)
    {
        // Don't overwrite properties if they exist
        if (!properties.containsKey(key))
        {
            properties.setProperty(key, value);
        }
    }

    private String newPassword()
    {
        // Use 16*8 => 128 bits of randomness for the password
        return generatePassword(128);
    }

    private boolean keystoreAndSettingsFileExist()
    {
        return Files.exists(getSSLKeystoreFilename()) && Files.exists(getLocalGeneratedPropertiesFileName());
    }

    private String generatePassword(int bits)
    {
        SecureRandom secRng = new SecureRandom();
        // The BigInteger is uniform in 0 to 2^bits−1 and is rendered in hex without padding. So
        // 128 bits gives at most 32 characters, and fewer when leading bits are zero (255 becomes
        // "ff").
        return new BigInteger(bits, secRng).toString(16);
    }

    private Path getCAKeystoreFilename()
    {
        return getKeystoreFilename(CA_KEYSTORE_FILE);
    }

    private Path getSSLKeystoreFilename()
    {
        return getKeystoreFilename(SSL_KEYSTORE_FILE);
    }

    private Path getKeystoreFilename(String keystoreFileName)
    {
        Path dataDir = m_serviceEnvironment.getDataDir();
        // For a data directory of /data this yields /data/keystores/tabadmincontroller.jks. The
        // path is made absolute so the stored setting does not depend on the working directory.
        return dataDir.resolve("keystores").resolve(keystoreFileName).toAbsolutePath();
    }
}
