/*
 * Renders FreeMarker templates for configuration. One shared, lazily created instance holds a
 * FreeMarker Configuration and a map of template functions, and both are set up once in the
 * private constructor. evaluateConfigDefaults and processUserSettingsConfigTemplate build a model,
 * render a YAML template to a string and parse that output into new settings.
 * generateFilesFromTemplates renders each template in a map straight to its target file.
 * transformToHierarchicalMap turns flat dotted keys into nested maps so templates can write a.b.c.
 * The three rendering methods are synchronized because getTemplateforPath changes the shared
 * Configuration's interpolation syntax and template directory just before loading each template.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;
import com.elverel.tabadmin.configuration.freemarker.MiscFreemarkerFunctions;
import com.elverel.tabadmin.configuration.freemarker.NetworkingFreemarkerFunctions;
import com.elverel.tabadmin.configuration.freemarker.PathFreemarkerFunctions;
import com.elverel.tabadmin.configuration.freemarker.UserConfigFreemarkerFunctions;
import com.elverel.tabadmin.util.YamlFile;

import freemarker.cache.ConditionalTemplateConfigurationFactory;
import freemarker.cache.FileExtensionMatcher;
import freemarker.cache.FirstMatchTemplateConfigurationFactory;
import freemarker.cache.TemplateConfigurationFactory;
import freemarker.core.Environment;
import freemarker.core.HTMLOutputFormat;
import freemarker.core.JSONOutputFormat;
import freemarker.core.TemplateConfiguration;
import freemarker.core.XMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FreemarkerProcessor {
    private static Logger s_logger = LoggerFactory.getLogger(FreemarkerProcessor.class);
    /**
     * The 2.3.30 constant sets FreeMarker's incompatible-improvements level, which fixes the
     * defaults this Configuration starts from.
     */
    private Configuration m_freeMarkerConfig = new Configuration(Configuration.VERSION_2_3_30);
    /**
     * Maps a function name to its instance. It is filled in the constructor and merged into the
     * top level of every model before rendering.
     */
    private Map<String, Object> m_functions;
    private static List<Class<?>> s_functionClasses = ImmutableList.of(
        // classes whose public inner TemplateMethodModelEx classes are registered as template functions
        UserConfigFreemarkerFunctions.class,
        NetworkingFreemarkerFunctions.class,
        PathFreemarkerFunctions.class,
        MiscFreemarkerFunctions.class);

    private static class SingletonHelper {
        /**
         * The JVM initializes this holder class, and so runs the constructor, only on the first
         * getInstance call, and does so once.
         */
        private static final FreemarkerProcessor INSTANCE = new FreemarkerProcessor();
    }

    public static FreemarkerProcessor getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private FreemarkerProcessor() {
        m_freeMarkerConfig.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // With "c", booleans print as true and false in interpolations instead of needing ?c in
        // each template.
        m_freeMarkerConfig.setBooleanFormat("c");
        // a null loop variable does not fall back to a same-named variable from an outer scope
        m_freeMarkerConfig.setFallbackOnNullLoopVariable(false);
        // The handler writes an error marker into the output and then rethrows. Since FreeMarker's
        // own logging is switched off on the next line, the exception reaching the caller is the
        // only report.
        m_freeMarkerConfig.setTemplateExceptionHandler(new TableauTemplateExceptionHandler());
        m_freeMarkerConfig.setLogTemplateExceptions(false);
        // Unchecked exceptions thrown while a template runs, for example from a registered
        // function, reach the caller wrapped in a TemplateException.
        m_freeMarkerConfig.setWrapUncheckedExceptions(true);
        // The "computer" format prints numbers without grouping, so 1234567 renders as 1234567
        // rather than 1,234,567, which config parsers can read back.
        m_freeMarkerConfig.setNumberFormat("computer");
        m_functions = new HashMap<>();

        //add all freemarker functions to our function map
        for(Class<?> clazz : s_functionClasses) {
            for(int i = 0; i < clazz.getClasses().length; i++) {
                Class<?> staticInnerClazz = clazz.getClasses()[i];
                // Only public member classes whose first declared interface is
                // TemplateMethodModelEx are registered. Any other member class is skipped.
                if(staticInnerClazz.getInterfaces()[0] == TemplateMethodModelEx.class) {
                    try {
                        // The key is the simple class name, so a class Foo becomes callable as
                        // Foo(...) in templates. If two listed classes have a member with the same
                        // simple name, the one registered later overwrites the earlier one.
                        m_functions.put(staticInnerClazz.getSimpleName(), staticInnerClazz.getDeclaredConstructor().newInstance());
                    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException | NoSuchMethodException | SecurityException exc) {
                        // This runs during the holder's static initialization, so a reflection
                        // failure surfaces from getInstance as an ExceptionInInitializerError.
                        throw new RuntimeException(exc);
                    }
                }
            }
        }

        final TemplateConfiguration tcHTML = new TemplateConfiguration();
        tcHTML.setOutputFormat(HTMLOutputFormat.INSTANCE);

        final TemplateConfiguration tcXML = new TemplateConfiguration();
        tcXML.setOutputFormat(XMLOutputFormat.INSTANCE);

        final TemplateConfiguration tcJSON = new TemplateConfiguration();
        tcJSON.setOutputFormat(JSONOutputFormat.INSTANCE);

        // Templates named *.xml.ftl, *.html.ftl or *.json.ftl get the matching output format and
        // its auto-escaping. allowNoMatch lets every other template, such as .yml or .properties,
        // load with no output format.
        m_freeMarkerConfig.setTemplateConfigurations(new FirstMatchTemplateConfigurationFactory(new TemplateConfigurationFactory[] {
                                                         new ConditionalTemplateConfigurationFactory(new FileExtensionMatcher("xml.ftl"), tcXML),
                                                         new ConditionalTemplateConfigurationFactory(new FileExtensionMatcher("html.ftl"), tcHTML),
                                                         new ConditionalTemplateConfigurationFactory(new FileExtensionMatcher("json.ftl"), tcJSON)
                                                     }).allowNoMatch(true));
    }

    public synchronized IConfigurationSettings evaluateConfigDefaults(
        Path configDefaultsPath,
        IConfigurationSettings bootstrapConfiguration,
        IConfigurationSettings userSettings,
        IConfigurationSettings topologyDerivedSettings) throws IOException {
        Preconditions.checkNotNull(configDefaultsPath);
        Preconditions.checkNotNull(bootstrapConfiguration);
        Preconditions.checkNotNull(userSettings);
        Preconditions.checkNotNull(topologyDerivedSettings);
        // The checks run before any model is built, so a missing template fails fast with an
        // IllegalArgumentException.
        Preconditions.checkArgument(Files.exists(configDefaultsPath), "freemarker template file not found at " + configDefaultsPath.toString());
        
        final IConfigurationSettings dataSourceCopy = ConfigurationSettingsImpl.newConfigurationSettings();
        // Add bootstrap options under the "Cfg." prefix
        dataSourceCopy.putAll(bootstrapConfiguration.entrySet().stream().collect(Collectors.toMap(e -> "Cfg." + e.getKey(), e -> e.getValue())));
        // user_config and Topology are nested here and stored under keys without dots. The
        // transform below therefore keeps each as one subtree, while a bootstrap key x.y becomes
        // model.Cfg.x.y.
        dataSourceCopy.put("user_config", transformToHierarchicalMap(userSettings));
        dataSourceCopy.put("Topology", transformToHierarchicalMap(topologyDerivedSettings));
        Map<String, Object> model = transformToHierarchicalMap(dataSourceCopy);

        return evaluateYamlTemplate(model, configDefaultsPath);
    }

    private IConfigurationSettings evaluateYamlTemplate(Map<String, Object> model, Path templateFilePath) throws IOException {
        // Functions go in last, so a function name overwrites any model entry with the same
        // top-level key.
        model.putAll(m_functions);
        s_logger.debug("Reading freemarker yml template: {}", templateFilePath);
        Writer stringWriter = new StringWriter();
        try {
            Template template = getTemplateforPath(templateFilePath);
            template.process(model, stringWriter);
            
        } catch (TemplateException exc) {
            // Here a template error becomes unchecked, whereas generateFilesFromTemplates turns it
            // into an IOException.
            throw new RuntimeException(exc);
        }
        
        try (Reader reader = new StringReader(stringWriter.toString())) {
            // Output is fully rendered before parsing, so a template error never leaves partially
            // parsed settings behind.
            return ConfigurationSettingsImpl.newConfigurationSettings(YamlFile.loadWithNumbersAsLong(reader));
        }
    }

    public synchronized void generateFilesFromTemplates(Map<Path, Path> templateAndTargetFilePaths, IConfigurationSettings bootstrapConfiguration,
            IConfigurationSettings appConfig) throws IOException {
        Preconditions.checkNotNull(templateAndTargetFilePaths);
        Preconditions.checkNotNull(bootstrapConfiguration);
        Preconditions.checkNotNull(appConfig);
        
        final IConfigurationSettings flatModel = ConfigurationSettingsImpl.newConfigurationSettings();
        flatModel.putAll(appConfig);
        // Bootstrap entries are added after appConfig, so a Cfg.-prefixed key already present in
        // appConfig is replaced by the bootstrap value.
        flatModel.putAll(bootstrapConfiguration.entrySet().stream().collect(Collectors.toMap(e -> "Cfg." + e.getKey(), e -> e.getValue())));
        Map<String, Object> model = transformToHierarchicalMap(flatModel);
        // This is added after the transform, so templates can still reach the flat, dotted
        // appConfig keys under one name.
        model.put("__appconfig__", appConfig);
        model.putAll(m_functions);

        for(Map.Entry<Path, Path> entry : templateAndTargetFilePaths.entrySet()) {
            Path ftlPath = entry.getKey();
            s_logger.debug("Reading freemarker template: {}", ftlPath);
            File targetFile = entry.getValue().toFile();
            // Missing parent directories of the target are created before the file is opened for
            // writing.
            targetFile.getParentFile().mkdirs();
            s_logger.info("Writing evaluated freemarker template: {}", targetFile);
            try (Writer fileWriter = new FileWriter(targetFile)) {
                Template template = getTemplateforPath(ftlPath);
                template.process(model, fileWriter);
            } catch (TemplateException exc) {
                // Wrapping in IOException lets callers handle template and file errors through the
                // declared exception. Any earlier targets stay written.
                throw new IOException(exc);
            }
        }
    }
    
    private Template getTemplateforPath(Path templateFilePath) throws IOException {
        // .xml.ftl and .properties.ftl templates use [=...] interpolation, all others use ${...}
        String filename = templateFilePath.getFileName().toString();
        // For example, nginx.xml.ftl and app.properties.ftl use [=x], while defaults.yml.ftl uses
        // ${x}.
        if (filename.endsWith(".xml.ftl") || filename.endsWith(".properties.ftl")) {
            m_freeMarkerConfig.setInterpolationSyntax(Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX);
        } else {
            m_freeMarkerConfig.setInterpolationSyntax(Configuration.DOLLAR_INTERPOLATION_SYNTAX);   
        }
        // load the template from its own directory
        m_freeMarkerConfig.setDirectoryForTemplateLoading(templateFilePath.getParent().toFile());
        // The name is resolved against the directory set just above, so each template and any
        // files it includes load relative to the template's own folder.
        return m_freeMarkerConfig.getTemplate(templateFilePath.getFileName().toString(), StandardCharsets.UTF_8.name());
    }

    private Map<String, Object> transformToHierarchicalMap(Map<String, Object> configSettings) {
        // Nested maps are TreeMaps, so keys iterate in sorted order at every level.
        Map<String, Object> map = new TreeMap<>();
        for(Map.Entry<String, Object> entry : configSettings.entrySet()) {
            // For example, entries a.b=1 and a.c=2 become {a={b=1, c=2}}, and a key without dots
            // is stored as is.
            String[] keys = entry.getKey().split("\\.");
            Map<String, Object> container = map;
            int lastKeyIndex = keys.length-1;   // You dont want to add unnecessary Maps for the last one.
            for(int i = 0 ; i < lastKeyIndex ; i++) {
                // For all but the last one, we need to create a Map if there isnt one there.
                Object value = container.get(keys[i]);
                if (value == null) {
                    final Map<String, Object> subContainer = new TreeMap<>();
                    container.put(keys[i], subContainer);
                    container = subContainer;
                } else if (value instanceof Map) {
                    container = (Map<String, Object>) value;   
                } else {
                    // For example, a=5 followed by a.b=1 fails here, because a already holds a
                    // Long instead of a map.
                    throw new IllegalStateException(
                        String.format("Configuration key '%s', is already defined as a %s so a longer key '%s' cannot be defined as a %s.",
                                String.join(".", Arrays.copyOf(keys, i+1, String[].class)),
                                value.getClass().getSimpleName(),
                                entry.getKey(),
                                entry.getValue().getClass().getSimpleName()));
                }
            }
            
            // We need to treat the last Map specially as we dont want to add an unnecessary Map to it.
            // If a Map is already there (from a previously configured longer key), the keys conflict.
            Object obj = container.get(keys[lastKeyIndex]);
            if (obj != null && obj instanceof Map) {
                // The reverse order also fails: after a.b=1 has made a into a map, a later a=5
                // cannot replace it. Either order of conflicting keys throws.
                throw new IllegalStateException(
                            String.format("Configuration key '%s' cannot be set to a %s with value of %s because it's already defined as a parent of other longer configuration keys: %s",
                                    String.join(".", Arrays.copyOf(keys, lastKeyIndex+1, String[].class)),
                                    entry.getValue().getClass().getSimpleName(),
                                    entry.getValue(),
                                    obj));
            } else {
                container.put(keys[lastKeyIndex], entry.getValue());
            }
        }
        return map;
    }
    
    public synchronized IConfigurationSettings processUserSettingsConfigTemplate(Path userSettingsConfigTemplate, String configName, Path dataDir) throws IOException {
        Preconditions.checkNotNull(configName);
        // dataDir and the template must both exist. The derived directories are computed but not
        // checked.
        Preconditions.checkArgument(Files.exists(dataDir), "dataDir path not found at " + dataDir);
        Preconditions.checkArgument(Files.exists(userSettingsConfigTemplate), "freemarker template file not found at " + userSettingsConfigTemplate.toString());
        
        final Map<String, Object> userSettingsConfigModel = new HashMap<>();
        userSettingsConfigModel.put("is_linux", Platform.isLinux());
        userSettingsConfigModel.put("is_win32", Platform.isWindows());
        // For example, a dataDir of C:\x\wg with configName c1 yields tabroot_dir C:/x,
        // workgroup_dir C:/x/wg and config_root_dir C:/x/wg/data/c1.
        userSettingsConfigModel.put("tabroot_dir", putPath(dataDir.getParent()));
        userSettingsConfigModel.put("workgroup_dir", putPath(dataDir));
        userSettingsConfigModel.put("config_root_dir", putPath(dataDir.resolve("data").resolve(configName)));

        return evaluateYamlTemplate(userSettingsConfigModel, userSettingsConfigTemplate);
    }
    
    private static String putPath(Path path) {
        // The yml parser cant handle these slashes in model values, and this class is used on windows
        // so we have to convert them manually
        return path.toString().replace("\\", "/");
    }
    
    private static class TableauTemplateExceptionHandler implements TemplateExceptionHandler {
        @Override
        public void handleTemplateException(TemplateException te, Environment env,
                java.io.Writer out) throws TemplateException {
            try {
                // The marker is written into whatever output the template was rendering, so a
                // partially written target file ends with it. A failure to write the marker is
                // ignored so that the original template exception is still rethrown.
                out.write("[ERROR: " + te.getMessage() + "]");
            } catch (IOException e) {
                // already about to throw te so ignore e
            }
            throw te;
        }
    }
}
