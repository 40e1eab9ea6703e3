/*
 * Moves a cluster configuration builder forward one config version at a time until config.version
 * reaches 24, rewriting its shared values in place. The constructor fills a map from each source
 * version (13 through 23) to a step method, and upgrade reads the current version, runs the
 * matching step and calls itself again until the versions agree. Each step first writes its own
 * target version and then renames, removes, encrypts or adds keys. Pre-TSM mode is on whenever the
 * workgroup properties passed in are non-empty. Those properties also supply fallback Postgres SSL
 * paths and per-node instance counts used to expand port overrides.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableSet;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;
import com.elverel.service.ServiceConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades a configuration to the latest required version so TabAdmin can use it.
 */
public class ConfigurationUpgrader implements IConfigurationUpgrader {
    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationUpgrader.class);
    /**
     * Keyed by the version a step upgrades from; a version with no entry makes the protected
     * upgrade throw IllegalStateException.
     */
    private final Map<Integer, Consumer<ClusterConfigurationBuilder>> m_upgradeOperators = new HashMap<>();
    /**
     * Used to encrypt every shared value in the version 16 step and the embedded SSL file bytes;
     * newInstance supplies a NoOpConfigurationCryptoProvider.
     */
    private final IConfigurationCryptoProvider m_cryptoProvider;
    private final YmlConfigReader m_ymlConfigReader;
    private final boolean m_preTsm;
    /**
     * Consulted only as a fallback source of pgsql.ssl.*.file paths when the configuration itself
     * lacks them.
     */
    private final Properties m_preTsmWorkgroupYml;

    /* Last released pre-TSM config version */
    private static final int LAST_RELEASED_PRE_TSM_VERSION = 17;

    /* First 'official' TSM config version */
    private static final int FIRST_RELEASED_TSM_VERSION = 18;

    /**
     * Removed at the start of every upgrade pass, whatever the configuration's version, but only
     * when a String value can be read for the key.
     */
    public static final Set<String> DEPRECATED_SETTINGS =
            ImmutableSet.of("authentication.servicepassword",
                    "authorization.servicepassword",
                    "recommendations.servicepassword",
                    "telemetry.servicepassword",
                    "vizportal.servicepassword");

    /**
     * Non-empty properties switch on pre-TSM mode; empty properties give the same behaviour as
     * newInstance apart from the crypto provider.
     */
    public static IConfigurationUpgrader newInstanceForPreTsmUpgrade(
            IConfigurationCryptoProvider cryptoProvider, Properties preTsmWorkgroupYml) {
        return new ConfigurationUpgrader(cryptoProvider, preTsmWorkgroupYml);
    }

    /**
     * Empty properties leave pre-TSM mode off, give no fallback SSL paths, and make each service's
     * instance count 1 unless the reader yields topology entries from them.
     */
    public static IConfigurationUpgrader newInstance() {
        return new ConfigurationUpgrader(new NoOpConfigurationCryptoProvider(), new Properties());
    }

    protected ConfigurationUpgrader(
            IConfigurationCryptoProvider cryptoProvider, Properties preTsmWorkgroupYml) {
        // Each step sets config.version to its key plus one, so a configuration at 13 passes
        // through all eleven steps to reach 24.
        m_upgradeOperators.put(13, this::upgradeToVersion14);
        m_upgradeOperators.put(14, this::upgradeToVersion15);
        m_upgradeOperators.put(15, this::upgradeToVersion16);
        m_upgradeOperators.put(16, this::upgradeToVersion17);
        m_upgradeOperators.put(17, this::upgradeToVersion18);
        m_upgradeOperators.put(18, this::upgradeToVersion19);
        m_upgradeOperators.put(19, this::upgradeToVersion20);
        m_upgradeOperators.put(20, this::upgradeToVersion21);
        m_upgradeOperators.put(21, this::upgradeToVersion22);
        m_upgradeOperators.put(22, this::upgradeToVersion23);
        m_upgradeOperators.put(23, this::upgradeToVersion24);

        m_cryptoProvider = cryptoProvider;
        m_ymlConfigReader = new YmlConfigReader(preTsmWorkgroupYml);
        m_preTsmWorkgroupYml = preTsmWorkgroupYml;
        // Pre-TSM mode depends solely on whether the properties hold at least one entry.
        m_preTsm = !preTsmWorkgroupYml.isEmpty();
    }

    @Override
    public void upgrade(ClusterConfigurationBuilder config) {
        int currentVersion = getVersionFromConfig(config);
        if (m_preTsm && currentVersion >= FIRST_RELEASED_TSM_VERSION) {
            /* Version 17 is as high as we go for pre-TSM, if the version is greater it is an
             * unreleased version. Reset the version to 17 before upgrading. */
            s_logger.info("found unreleased pre-TSM config version {}, adjusting to version {}.",
                    currentVersion, LAST_RELEASED_PRE_TSM_VERSION);
            setConfigVersion(config, LAST_RELEASED_PRE_TSM_VERSION);
        }
        // The target must equal the version written by the last registered step; a higher target
        // would hit a missing operator.
        upgrade(config, 24);
    }

    /**
     * Apply all upgrades from current configuration version to requested configuration
     * version.
     *
     * @param config The current configuration
     * @param requestedVersion The desired configuration version (1, 2, 3, etc...)
     */
    protected void upgrade(ClusterConfigurationBuilder config, int requestedVersion) {
        /*
         * It's possible for a user config to contain settings which were added historically then
         * removed for active versions. We should delete them as part of the upgrade process so
         * they do not interfere with the active config.
         */
        removeDeprecatedSettings(config);

        // Read again after the deprecated keys are dropped; every recursive call repeats that
        // removal, which finds nothing after the first pass.
        int currentVersion = getVersionFromConfig(config);
        // Recursion ends only here, so each step must write a version different from the one it
        // was looked up under. A request below the current version never matches and ends in the
        // exception below.
        if (currentVersion == requestedVersion) {
            s_logger.info("Config is at the requested version {}", requestedVersion);
            return;
        }
        s_logger.info(
                "Current config.version {}. Requested {}. Upgrading to next version.",
                currentVersion, requestedVersion);
        Consumer<ClusterConfigurationBuilder> upgradeFunction = m_upgradeOperators.get(currentVersion);
        if (upgradeFunction == null) {
            throw new IllegalStateException(String.format("Config version %d is not supported in "
                + "this Tableau Server version.", currentVersion));
        }
        // The step mutates config, including config.version, and the recursive call then reads the
        // new version to choose the next step.
        upgradeFunction.accept(config);
        upgrade(config, requestedVersion);
    }

    /**
     * Reads the base shared value only, ignoring overrides; a configuration without config.version
     * cannot be upgraded at all and fails with IllegalArgumentException.
     */
    private int getVersionFromConfig(ClusterConfigurationBuilder config) {
        Optional<Integer> version = config.getSharedValueWithoutOverrides("config.version", Integer.class);
        if (!version.isPresent()) {
            throw new IllegalArgumentException("Configuration to upgrade must contain valid config.version key.");
        }
        return version.get();
    }

    /**
     * Each old logo setting that is present is copied to both the header and sign-in keys; absent
     * settings produce no new keys.
     */
    private void upgradeToVersion14(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 14);

        Optional<Boolean> customLogo = config.getSharedValueWithoutOverrides("wgserver.custom_logo", Boolean.class);
        Optional<String> logoPath = config.getSharedValueWithoutOverrides("wgserver.logo", String.class);
        Optional<String> mastheadLogoLink = config.getSharedValueWithoutOverrides("wgserver.masthead_logo.link", String.class);
        Optional<Integer> logoWidth = config.getSharedValueWithoutOverrides("wgserver.logo_width", Integer.class);
        Optional<Integer> logoHeight = config.getSharedValueWithoutOverrides("wgserver.logo_height", Integer.class);

        // Update wgserver logo keys to new values
        if (customLogo.isPresent()) {
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_HEADER_CUSTOM_KEY, customLogo.get());
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_SIGN_IN_CUSTOM_KEY, customLogo.get());
        }
        if (logoPath.isPresent()) {
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_HEADER_PATH_KEY, logoPath.get());
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_SIGN_IN_PATH_KEY, logoPath.get());
        }
        if (mastheadLogoLink.isPresent()) {
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_HEADER_LINK_KEY, mastheadLogoLink.get());
            // The sign-in link is set to an empty string rather than receiving the masthead link;
            // only the header gets the old link.
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_SIGN_IN_LINK_KEY, "");
        }
        if (logoWidth.isPresent()) {
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_HEADER_WIDTH_KEY, logoWidth.get());
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_SIGN_IN_WIDTH_KEY, logoWidth.get());
        }
        if (logoHeight.isPresent()) {
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_HEADER_HEIGHT_KEY, logoHeight.get());
            config.addSharedValueWithoutOverrides(OldLogoKeys.NEW_SIGN_IN_HEIGHT_KEY, logoHeight.get());
        }

        // Remove old wgserver logo settings
        removeKeyFromConfig(config, OldLogoKeys.CUSTOM);
        // The five old keys are removed whether or not they held a value.
        removeKeyFromConfig(config, OldLogoKeys.PATH);
        removeKeyFromConfig(config, OldLogoKeys.LINK);
        removeKeyFromConfig(config, OldLogoKeys.WIDTH);
        removeKeyFromConfig(config, OldLogoKeys.HEIGHT);
    }

    /**
     * This step changes nothing but the version number.
     */
    private void upgradeToVersion15(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 15);
    }

    private void upgradeToVersion16(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 16);
        // Runs the helper's encrypt over every shared value, so the crypto provider passed to the
        // constructor decides the result.
        encryptUnencryptedConfig(config);
    }

    private void upgradeToVersion17(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 17);

        Optional<String> login = config.getSharedValueWithoutOverrides("wgserver.authentication.login", String.class);

        if (login.isPresent()) {
            // The comparison is exact and case-sensitive; any other login value, or none, adds no
            // flag and leaves existing flags untouched.
            if (login.get().equals("saml")) {
                config.addSharedValueWithoutOverrides("wgserver.saml.enabled", true);
            } else if (login.get().equals("openid")) {
                config.addSharedValueWithoutOverrides("wgserver.openid.enabled", true);
            }
        }
    }

    /* This is the first release of config version 18 so the only upgrades from pre-TSM
     * will be performed here, any additional upgrades for new releases will have their
     * own method.*/
    private void upgradeToVersion18(ClusterConfigurationBuilder config) {
        // The order here is topology removal, then port expansion, default authentication, and
        // finally SSL file embedding.
        setConfigVersion(config, 18);

        removeTopologySettings(config);
        // Uses the workgroup properties for instance counts, so its results depend on pre-TSM
        // mode.
        upgradePortSettings(config);
        addDefaultAuthType(config);
        upgradeSSL(config);
    }

    private void upgradeToVersion19(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 19);

        Optional<Boolean> kerberosEnabled =
                config.getSharedValueWithoutOverrides("wgserver.kerberos.enabled", Boolean.class);
        Optional<Boolean> delegationEnabled =
                config.getSharedValueWithoutOverrides("wgserver.delegation.enabled", Boolean.class);
        // An explicit delegation setting wins; only a missing one inherits the Kerberos value,
        // whether true or false.
        if (kerberosEnabled.isPresent() && !delegationEnabled.isPresent()) {
            config.addSharedValueWithoutOverrides(
                    "wgserver.delegation.enabled", kerberosEnabled.get());
        }

        /* Ensure that SSL files are properly encrypted. */
        upgradeSSL(config);
    }

    /**
     * Runs in both steps 18 and 19. When a single pass runs both, the second call finds the old
     * gateway keys already gone and the Postgres bytes keys already set, so nothing is read twice.
     */
    private void upgradeSSL(ClusterConfigurationBuilder config) {
        Optional<Boolean> sslEnabled = config.getSharedValueWithoutOverrides("ssl.enabled", Boolean.class);
        // An absent or false flag leaves the old ssl.*.file keys in place untouched.
        if (sslEnabled.isPresent() && sslEnabled.get().equals(true)) {
            upgradeGatewaySslSetting(config, "cert");
            upgradeGatewaySslSetting(config, "key");
            upgradeGatewaySslSetting(config, "chain");
        }

        Optional<Boolean> pgsqlSslEnabled = config.getSharedValueWithoutOverrides("pgsql.ssl.enabled", Boolean.class);
        // Only cert and key are handled for Postgres; there is no chain file here, unlike the
        // gateway.
        if (pgsqlSslEnabled.isPresent() && pgsqlSslEnabled.get().equals(true)) {
            upgradePostgresSslSettings(config, "cert");
            upgradePostgresSslSettings(config, "key");
        }
    }

    private void upgradeToVersion20(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 20);

        Optional<Boolean> notificationsEnabled =
                config.getSharedValueWithoutOverrides("backgrounder.send_email_on_refresh_failure",
                        Boolean.class);
        // If both old and new keys exist, the old value overwrites the new one before the old key
        // is dropped.
        if (notificationsEnabled.isPresent()) {
            config.addSharedValueWithoutOverrides("backgrounder.notifications_enabled",
                    notificationsEnabled.get());
        }

        removeKeyFromConfig(config, "backgrounder.send_email_on_refresh_failure");
    }

    /**
     * Used through asPredicate, which calls find, so a key only has to contain a match such as
     * sos.type.x.primary rather than consist of it.
     */
    protected static final Pattern SOS_PRIMARY_TYPE_PATTERN = Pattern.compile("sos\\.type\\..*\\.primary");

    /**
     * With find, this selects keys that end in .vmopts and have at least one character before the
     * dot.
     */
    private static final Pattern VM_OPTS_PATTERN = Pattern.compile(".+\\.vmopts$");
    private static final Set<String> DEPRECATED_VM_OPTS = ImmutableSet.of(
        "-XX:+UseParNewGC",
        "-XX:+UseConcMarkSweepGC");
    /**
     * Two independent passes over the shared keys: drop storage type keys, then strip the listed
     * garbage collector flags from every vmopts value.
     */
    private void upgradeToVersion21(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 21);

        s_logger.info("Upgrading configuration from version 20 to 21");

        // remove keys which depend on external storage for state
        s_logger.info("Removing user configuration relating to external storage");
        // Matching keys are copied into a list first, so removals do not change the key collection
        // being streamed.
        config.getSharedKeys().stream()
                .filter(SOS_PRIMARY_TYPE_PATTERN.asPredicate())
                .collect(Collectors.toList())
                .forEach(key -> {
                    Optional<String> value = config.getSharedValueWithoutOverrides(key, String.class);
                    // Only keys readable as String are removed, and their value is logged before
                    // deletion.
                    if (value.isPresent()) {
                        removeKeyFromConfig(config, key);
                        s_logger.info("Deleting key {} with value {}",
                                key, value.get());
                    }
                });

        s_logger.info("Updating vmopts keys to be compatible with java 11");
        config.getSharedKeys().stream()
            .filter(VM_OPTS_PATTERN.asPredicate())
            .forEach(key -> {
                Optional<String> value = config.getSharedValueWithoutOverrides(key, String.class);
                // The contains check is a plain substring test, and either flag is enough to
                // trigger the rewrite.
                if (value.isPresent() &&
                        DEPRECATED_VM_OPTS.stream().anyMatch(opt -> value.get().contains(opt))) {
                    s_logger.info("Removing deprecated vm opts from key {} value {}", key, value.get());
                    // a deprecated option may or may not be followed by a space
                    String deprecatedOptsWithOptionalSpaceRegex = "(" +
                            DEPRECATED_VM_OPTS.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")\\s?";
                    // Example: "-Xmx1g -XX:+UseParNewGC -XX:+UseConcMarkSweepGC -Dx=1" loses both
                    // flags with their trailing spaces and becomes "-Xmx1g -Dx=1". A flag at the
                    // end leaves a trailing space that trim removes.
                    String newValue = value.get().replaceAll(deprecatedOptsWithOptionalSpaceRegex, "").trim();
                    config.addSharedValueWithoutOverrides(key, newValue);
                }
            });
    }

    private void upgradeToVersion22(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 22);

        // Copy the jdbc credentials to the external repository master user.
        Optional<Boolean> externalEnabled =
            config.getSharedValueWithoutOverrides("external.service.pgsql.enabled", Boolean.class);

        // An absent enabled flag counts as false, so nothing is copied and nothing is checked.
        if (externalEnabled.orElse(false)) {
            Optional<String> extUser = config.getSharedValueWithoutOverrides("jdbc.username", String.class);
            Optional<String> extSecret = config.getSharedValueWithoutOverrides("jdbc.password", String.class);
            if (extUser.isEmpty() || extSecret.isEmpty()) {
                // Thrown after config.version has already been set to 22 in the builder, and it
                // stops the whole upgrade.
                throw new RuntimeException(
                    "External repository is enabled but jdbc.username and jdbc.password are" +
                        "not both set");
            } else {
                config.addSharedValueWithoutOverrides("external.service.pgsql.masteruser.username", extUser.get());
                config.addSharedValueWithoutOverrides("external.service.pgsql.masteruser.password", extSecret.get());
            }
        }
    }

    private void upgradeToVersion23(ClusterConfigurationBuilder config) {
        setConfigVersion(config, 23);

        // Enable bootstrap properties
        Optional<String> flowProcessorVmOpts = config.getSharedValueWithoutOverrides(
            "flowprocessor.vmopts", String.class);
        // Absent vmopts keys are not created. A present value such as "-Xmx512m" becomes "-Xmx512m
        // -Dspring.cloud.bootstrap.enabled=true".
        if (flowProcessorVmOpts.isPresent()) {
            String newValue = flowProcessorVmOpts.get() + " -Dspring.cloud.bootstrap.enabled=true";
            config.addSharedValueWithoutOverrides("flowprocessor.vmopts", newValue);
        }

        Optional<String> flowEditorVmOpts = config.getSharedValueWithoutOverrides(
            "floweditor.vmopts", String.class);
        if (flowEditorVmOpts.isPresent()) {
            String newValue = flowEditorVmOpts.get() + " -Dspring.cloud.bootstrap.enabled=true";
            config.addSharedValueWithoutOverrides("floweditor.vmopts", newValue);
        }
    }

    private void upgradeToVersion24(ClusterConfigurationBuilder config) {
        // Enable legacy matching strategy by default if it hasn't already been set.
        setConfigVersion(config, 24);

        s_logger.info("Upgrading configuration to version 24, setting legacy identity matching strategy by default");
        // Only fills the key when it is absent, so an existing false is kept.
        config.addSharedValueWithoutOverridesIfAbsent("wgserver.authentication.legacy_identity_mode.enabled", Boolean.class, true);
    }

    private void removeDeprecatedSettings(ClusterConfigurationBuilder config) {
        DEPRECATED_SETTINGS.forEach(
                (k) -> {
                    if (config.getSharedValueWithoutOverrides(k, String.class).isPresent()) {
                        removeKeyFromConfig(config, k);
                    }
                });
    }

    /**
     * The fileType "cert" maps pgsql.ssl.cert.file to pgsql.ssl.cert.bytes. The old key is removed
     * before any check, so it disappears even when the bytes key already exists.
     */
    private void upgradePostgresSslSettings(ClusterConfigurationBuilder config, String fileType) {
        String oldConfigKey = String.format("pgsql.ssl.%s.file", fileType);
        String tsmConfigFileBytesKey = String.format("pgsql.ssl.%s.bytes", fileType);
        Optional<String> value = config.getSharedValueWithoutOverrides(oldConfigKey, String.class);
        removeKeyFromConfig(config, oldConfigKey);

        Optional<String> tsmValue = config.getSharedValueWithoutOverrides(tsmConfigFileBytesKey, String.class);
        if (tsmValue.isPresent()) {
            s_logger.info("TSM PGSQL SSL setting {} is already present. Skipping.", tsmConfigFileBytesKey);
            return;
        }

        /* If the settings are not present in the config we fall back to the pre-TSM workgroup.yml. */
        String path = value.isPresent() ? value.get() : m_preTsmWorkgroupYml.getProperty(oldConfigKey);
        if (path == null) {
            /* Nothing to upgrade without the old setting. */
            return;
        }

        setSslBytes(config, tsmConfigFileBytesKey, Paths.get(path));
    }

    /**
     * The fileType "key" with ssl.key.file set to /etc/ssl/server.key yields ssl.key.file_name =
     * "server.key" and ssl.key.file_bytes holding the encrypted Base64 of that file. Unlike the
     * Postgres variant, there is no fallback to the workgroup properties.
     */
    private void upgradeGatewaySslSetting(ClusterConfigurationBuilder config, String fileType) {
        String oldConfigKey = String.format("ssl.%s.file", fileType);
        String tsmConfigFileNameKey = String.format("ssl.%s.file_name", fileType);
        String tsmConfigFileBytesKey = String.format("ssl.%s.file_bytes", fileType);

        Optional<String> value = config.getSharedValueWithoutOverrides(oldConfigKey, String.class);
        if (!value.isPresent()) {
            /* Nothing to upgrade without the old setting. */
            return;
        }
        removeKeyFromConfig(config, oldConfigKey);

        Optional<String> tsmValue = config.getSharedValueWithoutOverrides(tsmConfigFileNameKey, String.class);
        // An existing file name key skips the bytes as well, although the old path key has already
        // been removed.
        if (tsmValue.isPresent()) {
            s_logger.info("TSM SSL setting {} is already present. Skipping.", tsmConfigFileNameKey);
            return;
        }

        Path oldPath = Paths.get(value.get());
        String fileName = oldPath.getFileName().toString();
        s_logger.info("Upgrading ssl setting {}:{} to {}:{}", oldConfigKey, oldPath.toString(), tsmConfigFileNameKey, fileName);
        config.addSharedValueWithoutOverrides(tsmConfigFileNameKey, fileName);

        setSslBytes(config, tsmConfigFileBytesKey, oldPath);
    }

    /**
     * Reads the whole file, Base64-encodes it, encrypts it under the target key's name and stores
     * the string form. Any IOException is logged and rethrown unchecked, which aborts the upgrade.
     */
    private void setSslBytes(ClusterConfigurationBuilder config, String key, Path path) {
        ConfigurationCryptoHelper configurationCryptoHelper =
                new ConfigurationCryptoHelper(m_cryptoProvider);
        try {
            String encodedBytes = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
            encodedBytes = configurationCryptoHelper.encrypt(key, encodedBytes).toString();
            config.addSharedValueWithoutOverrides(key, encodedBytes);
        } catch (IOException exception) {
            s_logger.error("Failed to read bytes for {}: {}", key, path);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Only fills the key when it is absent, so any existing authentication choice is kept.
     */
    private void addDefaultAuthType(ClusterConfigurationBuilder config) {
        /*
         * Default to local authentication if the key is missing.
         */
        config.addSharedValueWithoutOverridesIfAbsent(
                "wgserver.authenticate", String.class, "local");
    }

    @SuppressWarnings("unchecked")
    private void encryptUnencryptedConfig(ClusterConfigurationBuilder config) {
        ConfigurationCryptoHelper configurationCryptoHelper =
                new ConfigurationCryptoHelper(m_cryptoProvider);
        // Each shared key's value is passed through the helper with the key name, and config.apply
        // stores whatever the helper returns.
        config.getSharedKeys()
                .forEach(key -> config.apply(key, value -> configurationCryptoHelper.encrypt(key, value)));
    }

    @SuppressWarnings("unchecked")
    private void upgradePortSettings(ClusterConfigurationBuilder config) {
        s_logger.info("Upgrading preTsm port overrides.");
        /* A copy of the key set is iterated since config is being changed inside the for loop. */
        for (String key : config.getSharedKeys().stream().collect(Collectors.toSet())) {
            // Matching worker service port keys are dropped outright with no replacement, and the
            // loop goes on to test the same key against the service pattern.
            if (ConfigConstants.WORKER_SERVICE_PORT.matcher(key).matches()) {
                config.removeAllValues(key);
            }

            Matcher servicePortMatcher = ConfigConstants.SERVICE_PORT.matcher(key);
            if (servicePortMatcher.matches()) {
                // The first capture group of the service port pattern is taken as the service
                // name.
                String serviceName = servicePortMatcher.group(1);
                if (!servicePortOverrideRequiresUpgrade(serviceName)) {
                    continue;
                }

                // A key whose value cannot be read as an Integer is left unchanged.
                Optional<Integer> value = config.getSharedValueWithoutOverrides(key, Integer.class);
                if (!value.isPresent()) {
                    continue;
                }
                Integer port = value.get();
                int maxInstanceCount = getMaxInstanceCount(serviceName);

                /* Removal of old key has to happen before the addition of new keys below. */
                config.removeAllValues(key);

                // A base port of 8000 with a maximum instance count of 3 yields primary port keys
                // for instances 0, 1 and 2 with values 8000, 8001 and 8002.
                for (int i = 0; i < maxInstanceCount; i++) {
                    String newKeyName =
                            PortConfigurationKeyBuilder.getPortConfigKey(
                                    Optional.empty(), serviceName, i, "primary");
                    s_logger.info("Adding {}: {}", newKeyName, port + i);
                    config.addSharedValueWithoutOverrides(newKeyName, port + i);
                }
            }
        }
    }

    /**
     * Takes the largest count any pre-TSM node lists for the service, with a floor of 1. Nodes
     * listing 2 and 4 give 4, and a service that no node lists, or that only has zero counts,
     * gives 1.
     */
    private int getMaxInstanceCount(String serviceName) {
        int maxInstanceCount = 1;
        for (HashMap<String, Integer> preTsmNodeTopology :
                m_ymlConfigReader.getTopologyEntries().values()) {
            Integer nodeInstanceCount = preTsmNodeTopology.get(serviceName);
            if (nodeInstanceCount != null) {
                maxInstanceCount = Math.max(maxInstanceCount, nodeInstanceCount);
            }
        }

        return maxInstanceCount;
    }

    private boolean servicePortOverrideRequiresUpgrade(String name) {
        /* Port overrides of known services other than PGSQL are upgraded. */
        for (ServiceConfiguration c : ServiceConfiguration.values()) {
            // Names are compared exactly, and PGSQL is excluded, so its port overrides are kept as
            // they are.
            if (c.getServiceName().equals(name) && !c.equals(ServiceConfiguration.PGSQL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes pre-TSM topology settings from the cluster configuration.
     */
    private void removeTopologySettings(ClusterConfigurationBuilder config) {
        // Each pattern must match the whole key. Examples are worker.hosts (the dot matches any
        // character), worker1.vizqlserver.procs, worker0.x.enabled, repository.host and solr.host;
        // worker01.x.procs is not matched because of the leading zero.
        Set<Pattern> v18TopologyKeysToRemove = ImmutableSet.of(
                Pattern.compile("worker.hosts"),
                Pattern.compile("worker(0|[1-9][0-9]*)\\.(.*)\\.(procs|enabled)"),
                Pattern.compile("(repository|solr)\\.host"));

        // Matching keys are collected before any removal so that deleting does not disturb the
        // stream over the key set.
        Set<String> keysToRemove = config.getSharedKeys().stream()
                .filter(key -> v18TopologyKeysToRemove.stream()
                    .anyMatch(pattern -> pattern.matcher(key).matches()))
                .collect(Collectors.toSet());

        for (String key : keysToRemove) {
            removeKeyFromConfig(config, key);
        }
    }

    /**
     * Safe to call for an absent key; the key is logged and removeAllValues is called either way.
     */
    private void removeKeyFromConfig(ClusterConfigurationBuilder config, String key) {
        s_logger.info("Removing {} from user config during upgrade.", key);
        config.removeAllValues(key);
    }

    private void setConfigVersion(ClusterConfigurationBuilder config, int configVersion) {
        // Overwrites the base config.version value that getVersionFromConfig reads next.
        config.addSharedValueWithoutOverrides("config.version", configVersion);
    }

    /**
     * Five old single-logo keys, each of which the version 14 step copies to a header key and a
     * sign-in key.
     */
    private static class OldLogoKeys {
        private static final String CUSTOM = "wgserver.custom_logo";
        private static final String PATH = "wgserver.logo";
        private static final String LINK = "wgserver.masthead_logo.link";
        private static final String WIDTH = "wgserver.logo_width";
        private static final String HEIGHT = "wgserver.logo_height";
        private static final String NEW_HEADER_CUSTOM_KEY = "wgserver.header_logo.custom";
        private static final String NEW_HEADER_PATH_KEY = "wgserver.header_logo.path";
        private static final String NEW_HEADER_LINK_KEY = "wgserver.header_logo.link";
        private static final String NEW_HEADER_WIDTH_KEY = "wgserver.header_logo.width";
        private static final String NEW_HEADER_HEIGHT_KEY = "wgserver.header_logo.height";
        private static final String NEW_SIGN_IN_CUSTOM_KEY = "wgserver.sign_in_logo.custom";
        private static final String NEW_SIGN_IN_PATH_KEY = "wgserver.sign_in_logo.path";
        private static final String NEW_SIGN_IN_LINK_KEY = "wgserver.sign_in_logo.link";
        private static final String NEW_SIGN_IN_WIDTH_KEY = "wgserver.sign_in_logo.width";
        private static final String NEW_SIGN_IN_HEIGHT_KEY = "wgserver.sign_in_logo.height";
    }
}
