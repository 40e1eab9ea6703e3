// Stand-in for the vallalor core config library's FileWatchingAppConfig (not served by any registry).
// Reads the service's properties file named by the config.properties system property (a file URI,
// as the service launcher sets it), reloads it when it changes and decrypts encrypted values.
package com.vallalor.core.config;

import com.vallalor.crypto.CryptoFactory;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IAppConfig} over the service's properties file, kept up to date with the file.
 */
public class FileWatchingAppConfig implements IAppConfig {
    private static final Logger s_logger = LoggerFactory.getLogger(FileWatchingAppConfig.class);
    /**
     * System property holding the file URI of the properties file.
     */
    public static final String CONFIG_PROPERTIES = "config.properties";

    private final Path m_file;
    private FileTime m_loadedTime;
    private Properties m_properties = new Properties();

    /**
     * Watches the file named by the {@value #CONFIG_PROPERTIES} system property.
     *
     * @throws IOException if the property is not set or the file cannot be read
     */
    public FileWatchingAppConfig() throws IOException {
        String location = System.getProperty(CONFIG_PROPERTIES);
        if (location == null) {
            throw new IOException("System property " + CONFIG_PROPERTIES + " names no properties file");
        }
        m_file = location.startsWith("file:") ? Paths.get(URI.create(location)) : Paths.get(location);
        reloadIfChanged();
    }

    @Override
    public synchronized Properties getAllProperties() {
        try {
            reloadIfChanged();
        } catch (IOException e) {
            s_logger.warn("Cannot reload {}, keeping the settings read before", m_file, e);
        }
        Properties copy = new Properties();
        copy.putAll(m_properties);
        return copy;
    }

    private synchronized void reloadIfChanged() throws IOException {
        FileTime modified = Files.getLastModifiedTime(m_file);
        if (modified.equals(m_loadedTime)) {
            return;
        }
        Properties raw = new Properties();
        try (InputStream in = Files.newInputStream(m_file)) {
            raw.load(in);
        }
        IConfigurationCryptoProvider cryptoProvider = CryptoFactory.initializeCrypto(raw);
        Properties decrypted = new Properties();
        raw.forEach((k, v) -> decrypted.put(k, cryptoProvider.decryptValueIfNecessary(k.toString(), v)));
        m_properties = decrypted;
        m_loadedTime = modified;
        s_logger.debug("Loaded settings from {}", m_file);
    }
}
