/*
 * Builds one flat map of string settings for the bootstrapper. The map is filled either from
 * command-line options, which JewelCli parses into a proxy of the private option interface, or by
 * copying another IConfiguration. The argument constructor runs validateParsedArgs before storing
 * anything, so a bad argument fails with no half-filled map. mergePodSettings then reads
 * pod-settings.yaml from the stored install.dir and overwrites matching keys with the resolved
 * cluster defaults. The deploy-mode and flag getters read back from the same map, and property
 * watching is not supported.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;
import com.elverel.tabadmin.exceptions.BootstrapperException;
import com.elverel.tabadmin.exceptions.BootstrapperExitCode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * Bootstrapper configuration.
 * It must be instantiable from command line.
 */
public class HostedBootstrapperConfiguration implements IConfiguration {
    /*
     *  Various configuration keys that the bootstrapper logic needs read
     */
    public static final String ARTIFACTORY_RETRYCOUNT = "artifactory.retrycount";
    public static final String ARTIFACTORY_RETRYDELAYMILLIS = "artifactory.retrydelaymillis";
    public static final String ARTIFACTORY_MAXDELAYMILLIS = "artifactory.maxdelaymillis";
    public static final String ENVIRONMENT_PATH = "environment.path";
    /**
     * These three keys are private and are read only through the is... getters below, so callers
     * never parse their raw strings themselves.
     */
    private static final String DEPLOY_MODE = "deploy.mode";
    private static final String CONFIG_OVERRIDES_ENABLED = "config.overrides.enabled";
    private static final String LOCAL_ARTIFACTS_ENABLED = "local.artifacts.enabled";

    /*
     *  Cluster configuration constants
     */
    public static final String DEFAULT_CONFIGS_ROOT_NAME = "data";
    public static final String DEFAULT_CONFIG_NAME = "tabsvc";
    public static final String LOCAL_ENVIRONMENT_CONFIGURATION_FILENAME = "pod-settings.yaml";
    public static final String VERSIONED_ENVIRONMENT_CONFIGURATION_FILENAME_PREFIX = "pod-settings";
    public static final String VERSIONED_ENVIRONMENT_CONFIGURATION_FILENAME_SUFFIX = "yaml";
    public static final String CONFIGURATION_VERSION = "configuration.version";

    public static final String LOCAL_ENVIRONMENT_TOPOLOGY_FILENAME = "topology.json";
    public static final String VERSIONED_ENVIRONMENT_TOPOLOGY_FILENAME_PREFIX = "topology";
    public static final String VERSIONED_ENVIRONMENT_TOPOLOGY_FILENAME_SUFFIX = "json";
    public static final String TOPOLOGY_VERSION = "topology.version";
    public static final String TOPOLOGY_TEMPLATE = "topology.template";
    public static final String DEFAULT_SERVICESTATE_FILENAME = "servicestate.json";
    public static final String S3_ARTIFACT_CONFIGURATION_BUCKET_NAME = "s3artifact.configuration.bucket";
    public static final String ARTIFACT_REPOSITORY = "artifact.repository";
    public static final String S3_ARTIFACT_TSM_BUCKET_NAME = "s3artifact.tsm.bucket";
    public static final String AWS_REGION = "aws.region";

    /**
     * Enumeration of deploy modes that can be passed in for the command line option --deployMode.
     */
    public enum DeployMode {
        /**
         * The text values are what the command line must pass for deploy.mode; the predicates
         * compare them with case-sensitive String.equals, so "deployzk" matches no mode.
         */
        DEPLOY_ZK("deployZK"),
        CONFIGURE_ZK("configureZK"),
        DEPLOY_AGENT("deployAgent"),
        INIT_DB("initDB");


        private final String m_text;

        DeployMode(String text) {
            this.m_text = text;
        }

        @Override
        public String toString() {
            // Returns the command-line text rather than the constant name, which is why the
            // predicates compare against toString() and not name().
            return m_text;
        }
    }

    /**
     * Note: the configuration properties are read in as command line arguments.
     */
    private interface IConfigArgs {
        /**
         * Install and data directories must be absolute; validateParsedArgs rejects relative paths
         * before either is stored.
         */
        @Option
        File getInstallDir();

        @Option
        File getDataDir();

        @Option(defaultValue=DEFAULT_CONFIGS_ROOT_NAME)
        String getConfigsRootDirName();

        @Option(defaultValue = DEFAULT_CONFIG_NAME)
        String getConfigName();

        /**
         * The empty default is replaced in getClusterId, so with no options at all the cluster id
         * becomes "tabsvc-clusterid".
         */
        @Option(defaultValue = "")
        String getClusterId();

        /**
         * Unlike the cluster id, an empty node id is stored as the empty string.
         */
        @Option(defaultValue = "")
        String getNodeId();

        @Option
        String getEnvironmentPath();

        @Option
        String getArtifactoryEndpoint();

        @Option
        String getArtifactoryUsername();

        @Option
        String getArtifactoryPassword();

        @Option
        String getConfigurationVersion();

        @Option
        String getTopologyVersion();

        @Option
        String getDeployMode();

        /**
         * The retry settings stay unparsed strings in the map, so a non-numeric value passes
         * construction unchanged.
         */
        @Option(defaultValue="5")
        String getArtifactoryRetryCount();

        @Option(defaultValue="5000")
        String getArtifactoryRetryDelayMillis();

        /**
         * Both flags are read with Boolean.parseBoolean, so any value other than a
         * case-insensitive "true" counts as false.
         */
        @Option(defaultValue="false")
        String getConfigOverridesEnabled();

        @Option(defaultValue="false")
        String getLocalArtifactsEnabled();

        @Option(defaultValue="dev-hosted.topology.json")
        String getTopologyTemplate();

        // s3 configuration client properties with default value
        @Option(defaultValue="sdp-sandbox-configuration")
        String getConfigBucketName();

        @Option(defaultValue="artifactory")
        String getRepository();

        // s3 artifact client properties with default value
        @Option(defaultValue="sdp-tsm-sandbox-uw2-artifacts")
        String getArtifactsBucketName();

        @Option(defaultValue="us-east-2")
        String getAWSRegion();

        @Option(defaultValue="3000")
        String getCuratorConnectionTimeoutInMs();

        @Option(defaultValue="300")
        String getZookeeperConnectionTimeoutInMs();

        @Option(defaultValue="3")
        String getZookeeperConnectionMaxNumberOfRetries();
    }


    /**
     * Single backing store for every getter; keySet hands out a live view of it and nothing here
     * synchronizes access.
     */
    private final Map<String, String> m_properties = new HashMap<>();

    /**
     * Parse CLI args.
     */
    public HostedBootstrapperConfiguration(final String[] args) throws IOException {
        IConfigArgs parsedArgs = null;
        try {
            // A validation failure from JewelCli is rethrown unchecked as a RuntimeException
            // wrapping the original exception.
            parsedArgs = CliFactory.parseArguments(IConfigArgs.class, args);
        } catch (ArgumentValidationException e) {
            throw new RuntimeException(e);
        }

        // Runs before any put, so a relative directory, bad URL, malformed environment path or
        // missing credential leaves the map empty.
        validateParsedArgs(parsedArgs);
        // normalize() drops "." and ".." segments, e.g. "/opt/tab/../tab2" is stored as
        // "/opt/tab2".
        String installDir = parsedArgs.getInstallDir().toPath().normalize().toString();
        String dataDir = parsedArgs.getDataDir().toPath().normalize().toString();
        m_properties.put("data.dir", dataDir);
        m_properties.put("data.dir.name", parsedArgs.getConfigsRootDirName());
        m_properties.put("install.dir", installDir);
        m_properties.put("cluster.id", getClusterId(parsedArgs));
        m_properties.put("node.id", parsedArgs.getNodeId());
        m_properties.put("config.name", parsedArgs.getConfigName());
        m_properties.put(CONFIGURATION_VERSION, parsedArgs.getConfigurationVersion());
        m_properties.put(TOPOLOGY_VERSION, parsedArgs.getTopologyVersion());
        m_properties.put(TOPOLOGY_TEMPLATE, parsedArgs.getTopologyTemplate());
        // These two entries are fixed and do not depend on any argument.
        m_properties.put("artifacts_reconciler.enabled", "false");
        m_properties.put(DEPLOY_MODE, parsedArgs.getDeployMode());
        m_properties.put(ENVIRONMENT_PATH, parsedArgs.getEnvironmentPath());
        m_properties.put(ARTIFACTORY_RETRYCOUNT, parsedArgs.getArtifactoryRetryCount());
        m_properties.put(ARTIFACTORY_RETRYDELAYMILLIS, parsedArgs.getArtifactoryRetryDelayMillis());
        m_properties.put(CONFIG_OVERRIDES_ENABLED, parsedArgs.getConfigOverridesEnabled());
        m_properties.put(LOCAL_ARTIFACTS_ENABLED, parsedArgs.getLocalArtifactsEnabled());
        m_properties.put("legacypaths.enable", "true");
        m_properties.put(S3_ARTIFACT_CONFIGURATION_BUCKET_NAME, parsedArgs.getConfigBucketName());
        m_properties.put(ARTIFACT_REPOSITORY, parsedArgs.getRepository());
        m_properties.put(S3_ARTIFACT_TSM_BUCKET_NAME, parsedArgs.getArtifactsBucketName());
        m_properties.put(AWS_REGION, parsedArgs.getAWSRegion());
        m_properties.put("curator.config.connectionTimeoutInMs",
                parsedArgs.getCuratorConnectionTimeoutInMs());
        m_properties.put("coordinationservice.connectionTimeoutInSecs",
                parsedArgs.getZookeeperConnectionTimeoutInMs());
        m_properties.put("coordinationservice.connectionMaxNumberOfRetries",
                parsedArgs.getZookeeperConnectionMaxNumberOfRetries());
    }

    /**
     * Copies all properties from the given configuration.
     */
    public HostedBootstrapperConfiguration(final IConfiguration config) {
        // A null source fails immediately with a NullPointerException from checkNotNull.
        Preconditions.checkNotNull(config);
        for (String key : config.keySet()) {
            // Entries are copied into this object's own map, so later puts on either object do not
            // show up in the other.
            m_properties.put(key, config.getProperty(key));
        }
    }

    /**
     * Read pod-settings.yaml file and update configurations with the default cluster configurations
     */
    public void mergePodSettings() {
        // The path comes from install.dir, so this needs that key present, as the argument
        // constructor guarantees.
        Path podSettingsPath = getEnvironmentConfigurationFilePath();
        // A missing file ends the bootstrap with the FileNotFound exit code rather than merging
        // nothing.
        if (!Files.exists(podSettingsPath)) {
            throw new BootstrapperException("Could not find pod settings file: " + podSettingsPath,
                    BootstrapperExitCode.FileNotFound);
        }
        final IConfigurationSettings defaultClusterConfig = getDefaultConfigurationFromClusterConfig(podSettingsPath.toFile());
        // Cluster defaults overwrite any key already present, and Objects.toString turns a null
        // value into the text "null".
        defaultClusterConfig.forEach((k, v) -> m_properties.put(k, Objects.toString(v)));
    }

    private static IConfigurationSettings getDefaultConfigurationFromClusterConfig(final File clusterConfigFile) {
        // The cluster configuration is built from the file content and resolved with every
        // override ignored, so only the shared defaults flow back.
        final IClusterConfiguration clusterConfiguration = ClusterConfigurationBuilder.newBuilderFromFileContent(clusterConfigFile).build();
        return clusterConfiguration.createResolvedConfigurationIgnoringOverrides();
    }

    /**
     * Overwrites any existing value for the key without validation.
     */
    public void put(final String key, final String value) {
        m_properties.put(key, value);
    }

    private static String getClusterId(final IConfigArgs parsedArgs) {
        String clusterId = parsedArgs.getClusterId();
        // Covers both a null and an empty option, falling back to configName plus "-clusterid",
        // e.g. "mycfg" gives "mycfg-clusterid".
        if (clusterId == null || clusterId.isEmpty()) {
            clusterId = parsedArgs.getConfigName() + "-clusterid";
        }
        return clusterId;
    }

    public boolean isLocalArtifactsEnabled() {
        // A missing key gives parseBoolean(null), which is false.
        return Boolean.parseBoolean(m_properties.get(LOCAL_ARTIFACTS_ENABLED));
    }

    public boolean isConfigureZookeeper() {
        // deploy.mode must be present; otherwise get returns null and equals throws a
        // NullPointerException. The same holds for the two predicates below.
        return m_properties.get(DEPLOY_MODE).equals(DeployMode.CONFIGURE_ZK.toString());
    }

    public boolean isDeployZookeeper() {
        return m_properties.get(DEPLOY_MODE).equals((DeployMode.DEPLOY_ZK.toString()));
    }

    public boolean isInitializeDatabase() {
        return m_properties.get(DEPLOY_MODE).equals((DeployMode.INIT_DB.toString()));
    }

    public boolean isConfigOverridesEnabled() {
        return Boolean.parseBoolean(m_properties.get(CONFIG_OVERRIDES_ENABLED));
    }

    private void validateParsedArgs(IConfigArgs parsedArgs) {
        // Only absoluteness is checked here; the directory does not have to exist.
        if (!parsedArgs.getInstallDir().isAbsolute()) {
            throw new IllegalArgumentException("Install dir must be an absolute path");
        }
        if (!parsedArgs.getDataDir().isAbsolute()) {
            throw new IllegalArgumentException("Data dir must be an absolute path");
        }

        // Verify that the artifactory endpoint is a valid URL
        try {
            @SuppressWarnings("unused")
            URL ignored = new URL(parsedArgs.getArtifactoryEndpoint());
        } catch (MalformedURLException e) {
            throw new BootstrapperException("Artifactory endpoint is not a valid URL: " + parsedArgs.getArtifactoryEndpoint(),
                    BootstrapperExitCode.InvalidArtifactoryEndpoint, e);
        }

        // Anchored with ^ and $, so find() must match the whole string: "dev/west_1/pod-7" passes,
        // but "dev/west-1/pod-7" fails because hyphens are allowed only in the last segment.
        Pattern environmentPathPattern = Pattern.compile("^[a-zA-Z]+/[a-zA-Z0-9_]+/[a-zA-Z0-9_-]+$");
        final Matcher matcher = environmentPathPattern.matcher(parsedArgs.getEnvironmentPath());
        if (!matcher.find()) {
            // A malformed path is reported with the ArtifactNotFound exit code.
            throw new BootstrapperException("Invalid environment path for the configuration settings artifact: " +
                    parsedArgs.getEnvironmentPath() + ". Environment path must be {domain}/{universe}/{pod}",
                    BootstrapperExitCode.ArtifactNotFound);
        }

        // Validate required artifactory authentication arguments.
        if (Strings.isNullOrEmpty(parsedArgs.getArtifactoryUsername())) {
            // isNullOrEmpty rejects both a missing and an empty value, and the password is checked
            // only after the username.
            throw new IllegalArgumentException("Artifactory username not provided.");
        }

        if (Strings.isNullOrEmpty(parsedArgs.getArtifactoryPassword())) {
            throw new IllegalArgumentException("Artifactory password or API key not provided.");
        }
    }

    public Path getEnvironmentConfigurationFilePath() {
        // For install.dir "/opt/tab" this resolves to "/opt/tab/pod-settings.yaml".
        return Paths.get(getInstallDirectory().toString(), LOCAL_ENVIRONMENT_CONFIGURATION_FILENAME);
    }

    public Path getInstallDirectory() {
        // Normalized again because put or the copy constructor may have stored an un-normalized
        // path.
        return Paths.get(m_properties.get("install.dir")).normalize();
    }

    /**
     * Return null if key doesn't exist in property.
     */
    @Override
    public String getProperty(final String key) {
        // A key that is absent gives null; a stored "null" string from mergePodSettings is
        // returned as that text.
        return m_properties.get(key);
    }

    @Override
    public Set<String> keySet() {
        // Removing through this view removes the entry from the backing map.
        return m_properties.keySet();
    }

    /**
     * Lists the properties sorted by key.
     */
    @Override
    public String toString() {
        // Entries are sorted by key, so output is stable despite HashMap order, e.g. "[a.key=1,
        // b.key=2]".
        return m_properties.entrySet().stream()
                .sorted(Comparator.comparing(map -> map.getKey().toString()))
                .collect(Collectors.toList())
                .toString();
    }

    public void watchTheseProperties(final Set<String> keysToWatch, final IPropertiesChangeListener listener, final String listeningComponentName) {
        // Watching is not supported: the call throws every time, whatever its arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * Like watchTheseProperties, this throws every time.
     */
    public void stopWatching(final String listeningComponentName) {
        throw new UnsupportedOperationException();
    }
}
