/*
 * Reads a settings file into Properties by trying a .properties parser and a YAML parser in turn
 * and returning the first one that succeeds. The order depends on the file extension. If both
 * parsers fail, it throws.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.util.YamlFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabsvcProperties
{
    private static Logger s_logger = LoggerFactory.getLogger(TabsvcProperties.class);

    public static Properties readTabsvcProperties(Path propertiesPath) {
        List<Function<Path, Optional<Properties>>> handlers;
        // A path ending in "properties", such as "svc.properties", tries the properties parser
        // first; "svc.yml" tries YAML first. Properties.load accepts most text, so the first
        // handler usually decides the result.
        if (propertiesPath.toString().endsWith("properties")) {
            handlers = ImmutableList.of(
                TabsvcProperties::getPropertiesFromPropertiesFile,
                TabsvcProperties::getPropertiesFromYmlFile);
        } else {
            handlers = ImmutableList.of(
                TabsvcProperties::getPropertiesFromYmlFile,
                TabsvcProperties::getPropertiesFromPropertiesFile);
        }
        return processInChain(propertiesPath, handlers);
    }

    private static Properties processInChain(Path path, List<Function<Path, Optional<Properties>>> handlers)
    {
        for (Function<Path, Optional<Properties>> function : handlers) {
            Optional<Properties> result = function.apply(path);
            if (result.isPresent())
                return result.get();
        }
        // Reached only when every handler has returned empty.
        throw new RuntimeException("Failed to parse " + path.toString());  // if none work
    }

    private static Optional<Properties> getPropertiesFromPropertiesFile(Path path)
    {
        Properties properties = new Properties();
        try (final InputStream propsStream = new FileInputStream(path.toFile()))
        {
            properties.load(propsStream);
        }
        catch (Exception exception)
        {
            s_logger.warn(String.format("Error loading %s with Properties.class", path), exception);
            // Failures are reported as empty so that the chain can go on to the next parser.
            return Optional.empty();
        }
        return Optional.of(properties);
    }

    private static Optional<Properties> getPropertiesFromYmlFile(Path path)
    {
        Properties properties = new Properties();
        try {
            Map<String, Object> ymlSettings = YamlFile.load(path);
            // Null YAML values are dropped because Properties cannot hold null; other values,
            // including nested structures, are stored as their toString form.
            Map<String, String> filtered = ymlSettings.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().toString()));
            properties.putAll(filtered);
        }
        catch (Exception exception) {
            s_logger.error(String.format("Error loading %s with YamlFile.class", path), exception);
            return Optional.empty();
        }
        return Optional.of(properties);
    }

}
