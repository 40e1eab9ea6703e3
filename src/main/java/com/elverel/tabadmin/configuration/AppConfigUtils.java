package com.elverel.tabadmin.configuration;

import com.google.common.base.Strings;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.util.CryptoPropertiesFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Contains common methods that are needed to generate both App file
 * and Config file given appropriate template file */
public class AppConfigUtils
{
    private static Logger s_logger = LoggerFactory.getLogger(AppConfigUtils.class);

    /** Name of the suffix of template format filename for workgroup, vizqlserver, etc. */
    private static final String TEMPLATE_FILENAME_SUFFIX = ".ftl";
    /** File filter for template format file like filename with .ftl suffix */
    private static final Pattern TEMPLATE_FILENAME_PATTERN = Pattern.compile(String.format("[\\S]*\\%s$",
                                                                                           TEMPLATE_FILENAME_SUFFIX));

    /** Write out a string template (*.ftl) file based on the replacement mapping */
    public static void populatePlaceholderFile(AppFileCustomizer file) throws IOException
    {
        // The target is opened before the source, so a missing source throws after the target has
        // already been created or truncated.
        try (BufferedWriter writer = Files.newBufferedWriter(file.targetFilePath());
             BufferedReader reader = Files.newBufferedReader(file.sourceFilePath()))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Each line is replaced on its own, so a placeholder split across two lines is
                // never matched; every output line ends with the platform line separator, whatever
                // the source used.
                writer.write(file.replace(line));
                writer.newLine();
            }
        }
    }

    /**
     * Write an configuration to the filesystem as a properties file.
     *
     * @param targetFile the path to write the properties file.
     * @param settings the configuration from which to take the data.
     * @throws Exception failed to write the file
     */
    public static void writeAppPropertiesFile(Path targetFile, IConfigurationSettings settings)
                                              throws Exception
    {
        Properties cleanedProperties = new Properties();

        // Every value is turned into a string here, because Properties can only hold string values
        // for saving.
        for (String key : settings.keySet())
        {
            Object property = settings.get(key);
            if (property == null)
            {
                // null values are written as an empty string
                cleanedProperties.setProperty(key, "");
            }
            else
            {
                cleanedProperties.setProperty(key, String.valueOf(property));
            }
        }

        // The crypto provider is built from the same cleaned properties it will encrypt, so the
        // settings that choose the provider have to be present in this configuration.
        IConfigurationCryptoProvider cryptoProvider =
                CryptoProviderFactory.constructConfigurationCryptoProviderFromApplicationProperties(cleanedProperties);
        CryptoPropertiesFile.saveApplicationProperties(cleanedProperties,
                                                       targetFile,
                                                       cryptoProvider);
    }

    /** Add service specific configuration into properties.
     * Let's treat appConfig as a parent, and add some child nodes to properties based on appType */
    public static void putServiceAttributesToProperties(IConfigurationSettings properties, String appType, IConfigurationSettings appConfig)
    {
        // Per-service keys are copied down to unprefixed keys, so
        // "vizqlserver.external_cache.num_connections" becomes "external_cache.num_connections"
        // when appType is "vizqlserver".
        properties.put("native_api.external_cache_disable", appConfig.get(appType + ".native_api.external_cache_disable"));

        properties.put("external_cache.num_connections",
                       appConfig.get(appType + ".external_cache.num_connections"));
        properties.put("external_cache.concurrency_limit",
                        appConfig.get(appType + ".external_cache.concurrency_limit"));

        // The flag is only set when true; a false value leaves any existing key in properties
        // untouched rather than writing false.
        if (appConfig.getBoolean(appType + ".external_abstract_query_cache_disable"))
        {
            properties.put("external_abstract_query_cache_disable", true);
        }

        if (appConfig.getBoolean(appType + ".external_native_query_cache_disable"))
        {
            properties.put("external_native_query_cache_disable", true);
        }

        // These removals run after the copies above, so for appType "vizqlserver" the values are
        // already in their unprefixed form before the prefixed keys go.
        properties.remove("vizqlserver.external_abstract_query_cache_disable");
        properties.remove("vizqlserver.external_native_query_cache_disable");
        properties.remove("vizqlserver.external_cache.concurrency_limit");

        // process_type is set last, so it always overrides any earlier value under that key.
        properties.put("process_type", appType);
    }

    /** Returns the template format filename suffix */
    public static String getTemplateFilenameSuffix()
    {
        return TEMPLATE_FILENAME_SUFFIX;
    }

    /** Returns the regular expression pattern that matches a template format filename */
    public static Pattern getTemplateFilenamePattern()
    {
        return TEMPLATE_FILENAME_PATTERN;
    }

    /** Returns the collection of template format files under the specified configuration directory */
    public static Collection<File> getTemplateFilesFromDirectory(Path templateSourceRootDirectoryPath)
    {
        File templateSourceRootDirectory = templateSourceRootDirectoryPath.toFile();
        // A missing path or a plain file gives an empty list instead of the exception that
        // listFiles would throw.
        if (!(templateSourceRootDirectory.isDirectory()))
        {
            s_logger.info("No templates found because {} is not a directory.", templateSourceRootDirectoryPath);
            return Collections.emptyList();
        }

        // TrueFileFilter as the directory filter makes the search recurse into every subdirectory.
        return FileUtils.listFiles(templateSourceRootDirectory,
                                   new IOFileFilter()
                                   {
                                        @Override
                                        public boolean accept(File fileOrDir)
                                        {
                                            String fileName = fileOrDir.getName();
                                            return TEMPLATE_FILENAME_PATTERN.matcher(fileName).matches();
                                        }

                                        @Override
                                        public boolean accept(File dir, String name)
                                        {
                                            return TEMPLATE_FILENAME_PATTERN.matcher(name).matches();
                                        }
                                   },
                                   TrueFileFilter.INSTANCE);
    }

    /** Returns the collection of non-template files under the specified configuration directory */
    public static Collection<File> getNonTemplateFilesFromDirectory(Path templateSourceRootDirectoryPath)
    {
        // Unlike the template lookup, this method has no directory check, so a path that is not a
        // directory is passed straight to listFiles.
        return FileUtils.listFiles(templateSourceRootDirectoryPath.toFile(),
                                   new IOFileFilter()
                                   {
                                        @Override
                                        public boolean accept(File fileOrDir)
                                        {
                                            String fileName = fileOrDir.getName();
                                            return !TEMPLATE_FILENAME_PATTERN.matcher(fileName).matches();
                                        }

                                        @Override
                                        public boolean accept(File dir, String name)
                                        {
                                            return !TEMPLATE_FILENAME_PATTERN.matcher(name).matches();
                                        }
                                   },
                                   TrueFileFilter.INSTANCE);
    }

    /** Extract certificate from the IdP cert file and stuff the base 64 encoded data into
     * the configuration map entry wgserver.saml.cert.content for further processing
     * @param config configurations used to generate wgserver_config.xml file */
    public static void setSamlCertContent(IConfigurationSettings config)
    {
        String samlCertFile = config.getString("wgserver.saml.cert.file");
        // Return now if no cert file is there to extract content from
        if (Strings.isNullOrEmpty(samlCertFile))
        {
            return;
        }

        // Backslashes become forward slashes so a Windows-style path in the configuration can
        // still be resolved.
        Path samlCertPath = Paths.get(samlCertFile.replace("\\", "/"));
        // A configured file that does not exist is skipped quietly and leaves the content key
        // unset.
        if (Files.exists(samlCertPath))
        {
            s_logger.debug("Extracting certificate from {}.", samlCertFile);
            // The captured group stops at the first "-", so it holds only the base 64 body,
            // including its line breaks and trailing whitespace.
            Pattern certPattern = Pattern.compile("-{5}BEGIN CERTIFICATE-{5}\\s+([^-]+)-{5}END CERTIFICATE-{5}");
            try
            {
                Matcher matcher = certPattern.matcher(getCharSequenceForRegex(samlCertPath));
                if (matcher.find()) // Only find the first
                {
                    String match = matcher.group(1);
                    config.put("wgserver.saml.cert.content", match);
                }
            }
            catch (IOException e)
            {
                s_logger.warn("Failed to extract certificate from {}", samlCertFile);
                // Read failures are rethrown unchecked, so callers don't have to declare
                // IOException.
                throw new RuntimeException(e);
            }
        }
    }

    /** Reads the entire contents of a UTF-8 file as a CharSequence for regex matching. */
    private static CharSequence getCharSequenceForRegex(Path filePath)
            throws IOException
    {
        // Read the entire contents of the file into a CharSequence
        byte[] byteContents = Files.readAllBytes(filePath);
        return new String(byteContents, "utf-8");
    }
}
