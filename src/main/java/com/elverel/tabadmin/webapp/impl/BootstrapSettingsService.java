/*
 * Converts between a flat set of bootstrap configuration keys and a BootstrapType entity, and
 * checks an entity for missing values. Per-type maps pair each key with a method reference bound
 * to one shared BootstrapType instance. The setter maps fill that instance from
 * IConfigurationSettings in fromKeys and fromKeysPartialForDiff, and the getter maps read it back
 * out in toKeys and validate. Those four methods first rebuild the maps, which rebinds them and
 * re-reads the ZooKeeper mTLS, JMX SSL and Thrift mTLS switches to decide which extra keys take
 * part. Methods that touch the shared entity and maps are synchronized because a call can replace
 * them.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.IZooKeeperConnectionInfoProvider;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.viewmodels.BootstrapType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; its key set depends on feature switches read from the injected
 * configuration each time the maps are rebuilt.
 */
@Component
public class BootstrapSettingsService implements IConfigEntityFunctions<BootstrapType> {

    static final String CONFIG_NAME_KEY = "config.name";
    private static Logger s_logger = LoggerFactory.getLogger(BootstrapSettingsService.class);
    /**
     * Source of the feature switches; it is consulted on every map rebuild, not only at
     * construction.
     */
    private IConfiguration m_configuration;

    /**
     * The single entity all getter and setter maps are bound to, and the object fromKeys and
     * fromKeysPartialForDiff return. Setters only run right after a rebuild onto a new instance,
     * so an entity returned earlier is not written by later calls.
     */
    private BootstrapType m_bootstrapEntity;

    /**
     * Union of the keys of the three getter maps, replaced on each rebuild; setter keys are not
     * added here.
     */
    private ImmutableSet<String> m_configKeys;
    /**
     * Getter maps read typed values from m_bootstrapEntity by key for toKeys and validate, and the
     * setter maps below write to it for the fromKeys variants. All six are immutable Guava maps
     * that are replaced whole, never changed in place.
     */
    private Map<String, Supplier<String>> m_stringGetters;
    private Map<String, Supplier<Integer>> m_integerGetters;
    private Map<String, Supplier<Boolean>> m_booleanGetters;
    private Map<String, Consumer<String>> m_stringSetters;
    private Map<String, Consumer<Integer>> m_integerSetters;
    private Map<String, Consumer<Boolean>> m_booleanSetters;

    /**
     * Builds the mappings once against an empty entity so backingConfigKeys has a key set before
     * any conversion call.
     */
    @Autowired
    public BootstrapSettingsService(IConfiguration cfg) {
        m_configuration = cfg;
        setupFunctionMappings();
    }

    /**
     * When the given entity equals the current one, the existing maps are kept. Otherwise the
     * given entity, or a new empty BootstrapType when none is given, becomes m_bootstrapEntity and
     * every map is rebuilt. Passing Optional.empty() therefore always yields a fresh entity.
     */
    private void setupFunctionMappings(Optional<BootstrapType> bootstrapEntity) {
        // Equality uses BootstrapType.equals, so an equal but distinct instance also takes this
        // early return and leaves the maps bound to the earlier object.
        if(bootstrapEntity.isPresent() && bootstrapEntity.get().equals(m_bootstrapEntity)) {
            return;
        }
        m_bootstrapEntity = bootstrapEntity.orElse(new BootstrapType());
        // These method references capture the m_bootstrapEntity just assigned, so the maps must be
        // built after it. Guava's builder rejects duplicate keys at build(), so a key placed here
        // and again in one of the add...IfNeeded methods would throw IllegalArgumentException.
        m_stringGetters = new ImmutableMap.Builder<String, Supplier<String>>()
                .put(CONFIG_NAME_KEY, m_bootstrapEntity::getConfigName)
                .put("coordinationservice.hosts", m_bootstrapEntity::getCoordinationServiceHosts)
                .put("coordinationservice.production.ensemble_id",
                        m_bootstrapEntity::getCoordinationServiceEnsembleId)
                .put("crypto.configuration.active_key_id",
                        m_bootstrapEntity::getCryptoConfigurationActiveKeyId)
                .put("crypto.configuration.active_key_algorithm",
                        m_bootstrapEntity::getCryptoConfigurationActiveKeyAlgorithm)
                .put("crypto.configuration.active_key_value",
                        m_bootstrapEntity::getCryptoConfigurationActiveKeyValue)
                .put("crypto.master.active_key_id",
                        m_bootstrapEntity::getCryptoMasterActiveKeyId)
                .put("crypto.master.active_key_algorithm",
                        m_bootstrapEntity::getCryptoMasterActiveKeyAlgorithm)
                .put("zookeeper.tsm.authentication.method",
                        m_bootstrapEntity::getZookeeperAuthMethod)
                .put("zookeeper.tsm.username", m_bootstrapEntity::getTSMZookeeperUsername)
                .put("zookeeper.tsm.password", m_bootstrapEntity::getTSMZookeeperPassword)
                .build();
        // The four port keys hold Integer values; a getter that returns null makes validate report
        // that key as missing.
        m_integerGetters = ImmutableMap.of(
                "tabadminagent.filetransfer.port", m_bootstrapEntity::getAgentFileTransferPort,
                "tabadminagent.columbo.port", m_bootstrapEntity::getAgentColumboPort,
                "ports.range.min", m_bootstrapEntity::getPortRangeMin,
                "ports.range.max", m_bootstrapEntity::getPortRangeMax);
        m_booleanGetters = ImmutableMap.of("service.port_remapping.enabled",
                m_bootstrapEntity::isPortRemappingEnabled);
        // Setter keys mirror the getter keys one for one. Keep the spellings identical, because
        // the check at the end of this method compares only counts.
        m_stringSetters = new ImmutableMap.Builder<String, Consumer<String>>()
                .put("config.name", m_bootstrapEntity::setConfigName)
                .put("coordinationservice.hosts", m_bootstrapEntity::setCoordinationServiceHosts)
                .put("coordinationservice.production.ensemble_id",
                        m_bootstrapEntity::setCoordinationServiceEnsembleId)
                .put("crypto.configuration.active_key_id",
                        m_bootstrapEntity::setCryptoConfigurationActiveKeyId)
                .put("crypto.configuration.active_key_algorithm",
                        m_bootstrapEntity::setCryptoConfigurationActiveKeyAlgorithm)
                .put("crypto.configuration.active_key_value",
                        m_bootstrapEntity::setCryptoConfigurationActiveKeyValue)
                .put("crypto.master.active_key_id",
                        m_bootstrapEntity::setCryptoMasterActiveKeyId)
                .put("crypto.master.active_key_algorithm",
                        m_bootstrapEntity::setCryptoMasterActiveKeyAlgorithm)
                .put("zookeeper.tsm.authentication.method",
                        m_bootstrapEntity::setZookeeperAuthMethod)
                .put("zookeeper.tsm.username", m_bootstrapEntity::setTSMZookeeperUsername)
                .put("zookeeper.tsm.password", m_bootstrapEntity::setTSMZookeeperPassword)
                .build();
        m_integerSetters = ImmutableMap.of(
                "tabadminagent.filetransfer.port", m_bootstrapEntity::setAgentFileTransferPort,
                "tabadminagent.columbo.port", m_bootstrapEntity::setAgentColumboPort,
                "ports.range.min", m_bootstrapEntity::setPortRangeMin,
                "ports.range.max", m_bootstrapEntity::setPortRangeMax);
        m_booleanSetters = ImmutableMap.of("service.port_remapping.enabled",
                m_bootstrapEntity::setPortRemappingEnabled);

        // The optional groups are added after the base maps exist and before the key set and the
        // size check, so their keys appear in backingConfigKeys and are counted. Each group
        // extends a map by copying it into a new builder.
        addZookeeperMTLSSettingsToFunctionMappingsIfNeeded();
        addJmxSecureSettingsIfNeeded();
        addThriftMtlsSettingsIfNeeded();

        // Only getter keys are collected, and a key appearing in more than one type map would be
        // merged into one entry by the set builder.
        m_configKeys = new ImmutableSet.Builder<String>()
                .addAll(m_stringGetters.keySet())
                .addAll(m_integerGetters.keySet())
                .addAll(m_booleanGetters.keySet())
                .build();
        // Just be safe, we should always have the same sizes for the getters and setters
        if(m_stringSetters.size() != m_stringGetters.size() ||
                m_integerSetters.size() != m_integerGetters.size() ||
                m_booleanSetters.size() != m_booleanGetters.size()) {
            // Thrown when a getter map and its setter map differ in size. With a feature switch
            // on, the same code runs from the constructor and from every conversion call.
            throw new RuntimeException("Each configuration key must have a corresponding getter " +
                    "and setter.");
        }
    }

    /**
     * Adds nine ZooKeeper server, client and truststore string keys, plus the features.ZkMTLS
     * boolean, to both the getter and setter maps, only when that switch is true in the
     * configuration.
     */
    private void addZookeeperMTLSSettingsToFunctionMappingsIfNeeded() {

        if(isZookeeperMTLSFeatureEnabled()) {

            m_stringGetters = new ImmutableMap.Builder<String, Supplier<String>>()
                    .putAll(m_stringGetters.entrySet())
                    .put("zookeeper.server.certificate",
                            m_bootstrapEntity::getZookeeperServerCertificate)
                    .put("zookeeper.server.key",
                            m_bootstrapEntity::getZookeeperServerKey)
                    .put("zookeeper.server.password",
                            m_bootstrapEntity::getZookeeperServerPassword)
                    .put("zookeeper.server.keystore.password",
                        m_bootstrapEntity::getZookeeperServerKeystorePassword)
                    .put("zookeeper.client.certificate",
                            m_bootstrapEntity::getZookeeperClientCertificate)
                    .put("zookeeper.client.key",
                            m_bootstrapEntity::getZookeeperClientKey)
                    .put("zookeeper.client.password",
                            m_bootstrapEntity::getZookeeperClientPassword)
                    .put("zookeeper.client.keystore.password",
                            m_bootstrapEntity::getZookeeperClientKeystorePassword)
                    .put("zookeeper.truststore.password",
                            m_bootstrapEntity::getZookeeperTruststorePassword)
                    .build();

            m_stringSetters = new ImmutableMap.Builder<String, Consumer<String>>()
                    .putAll(m_stringSetters.entrySet())
                    .put("zookeeper.server.certificate",
                            m_bootstrapEntity::setZookeeperServerCertificate)
                    .put("zookeeper.server.key",
                            m_bootstrapEntity::setZookeeperServerKey)
                    .put("zookeeper.server.password",
                            m_bootstrapEntity::setZookeeperServerPassword)
                    .put("zookeeper.server.keystore.password",
                            m_bootstrapEntity::setZookeeperServerKeystorePassword)
                    .put("zookeeper.client.certificate",
                            m_bootstrapEntity::setZookeeperClientCertificate)
                    .put("zookeeper.client.key",
                            m_bootstrapEntity::setZookeeperClientKey)
                    .put("zookeeper.client.password",
                            m_bootstrapEntity::setZookeeperClientPassword)
                    .put("zookeeper.client.keystore.password",
                            m_bootstrapEntity::setZookeeperClientKeystorePassword)
                    .put("zookeeper.truststore.password",
                            m_bootstrapEntity::setZookeeperTruststorePassword)
                    .build();

            m_booleanGetters = new ImmutableMap.Builder<String, Supplier<Boolean>>()
                    .putAll(m_booleanGetters)
                    .put("features.ZkMTLS", m_bootstrapEntity::getZookeeperMTLSFeatureFlag)
                    .build();

            m_booleanSetters = new ImmutableMap.Builder<String, Consumer<Boolean>>()
                    .putAll(m_booleanSetters)
                    .put("features.ZkMTLS", m_bootstrapEntity::setZookeeperMTLSFeatureFlag)
                    .build();
        }
    }

    /**
     * The required Boolean is unboxed for the primitive return type, so a null result would throw
     * NullPointerException.
     */
    private boolean isZookeeperMTLSFeatureEnabled() {
        return m_configuration.getRequiredProperty("features.ZkMTLS", Boolean.class);
    }

    /**
     * Add the JMX settings and the JMX security settings if JMX SSL is enabled.
     */
    private void addJmxSecureSettingsIfNeeded() {
        // JmxSecurityHelper decides from the whole configuration map whether JMX SSL is on. Only
        // then are three JMX boolean keys and eight JMX string keys added to both getters and
        // setters.
        JmxSecurityHelper helper = new JmxSecurityHelper(m_configuration.toMap());
        if(!helper.isJMXSSLEnabled()) {
            s_logger.debug("JMX is disabled. Not adding JMX configuration to the bootstrap entity.");
            return;
        }
        m_booleanGetters = new ImmutableMap.Builder<String, Supplier<Boolean>>()
                        .putAll(m_booleanGetters)
                        .put("service.jmx_enabled", m_bootstrapEntity::getJmxEnabled)
                        .put("features.SecureJMX", m_bootstrapEntity::getSecureJmxFeatureFlag)
                        .put("jmx.ssl.enabled", m_bootstrapEntity::getJmxSslEnabled)
                        .build();

        m_booleanSetters = new ImmutableMap.Builder<String, Consumer<Boolean>>()
                        .putAll(m_booleanSetters)
                        .put("service.jmx_enabled", m_bootstrapEntity::setJmxEnabled)
                        .put("features.SecureJMX", m_bootstrapEntity::setSecureJmxFeatureFlag)
                        .put("jmx.ssl.enabled", m_bootstrapEntity::setJmxSslEnabled)
                        .build();

        m_stringGetters = new ImmutableMap.Builder<String, Supplier<String>>()
            .putAll(m_stringGetters)
            .put("jmx.user.name", m_bootstrapEntity::getJmxUserName)
            .put("jmx.user.password", m_bootstrapEntity::getJmxUserPassword)
            .put("jmx.user.access", m_bootstrapEntity::getJmxUserAccess)
            .put("jmx.ssl.keystore.password", m_bootstrapEntity::getJmxSslKeystorePassword)
            .put("jmx.ssl.key.passphrase", m_bootstrapEntity::getJmxSslKeyPassphrase)
            .put("jmx.ssl.cert.bytes",
                 m_bootstrapEntity::getJmxSslCertBytes)
            .put("jmx.ssl.key.file_bytes",
                 m_bootstrapEntity::getJmxSslKeyFileBytes)
            .put("jmx.ssl.require_client_auth",
                 m_bootstrapEntity::getJmxSslRequireClientAuth)
            .build();
        m_stringSetters = new ImmutableMap.Builder<String, Consumer<String>>()
            .putAll(m_stringSetters)
            .put("jmx.user.name", m_bootstrapEntity::setJmxUserName)
            .put("jmx.user.password", m_bootstrapEntity::setJmxUserPassword)
            .put("jmx.user.access", m_bootstrapEntity::setJmxUserAccess)
            .put("jmx.ssl.keystore.password", m_bootstrapEntity::setJmxSslKeystorePassword)
            .put("jmx.ssl.key.passphrase", m_bootstrapEntity::setJmxSslKeyPassphrase)
            .put("jmx.ssl.cert.bytes",
                 m_bootstrapEntity::setJmxSslCertBytes)
            .put("jmx.ssl.key.file_bytes",
                 m_bootstrapEntity::setJmxSslKeyFileBytes)
            .put("jmx.ssl.require_client_auth",
                 m_bootstrapEntity::setJmxSslRequireClientAuth)
            .build();
    }

    /**
     * Adds the features.ThriftMTLS boolean and five Thrift mTLS string keys to both getters and
     * setters when that switch is true.
     */
    private void addThriftMtlsSettingsIfNeeded() {
        // The result is unboxed, so a null value here would throw NullPointerException
        // rather than be read as false.
        if(!m_configuration.getRequiredProperty("features.ThriftMTLS", Boolean.class)) {
            return;
        }

        m_booleanGetters = new ImmutableMap.Builder<String, Supplier<Boolean>>()
            .putAll(m_booleanGetters)
            .put("features.ThriftMTLS", m_bootstrapEntity::getThriftMtlsFeatureFlag)
            .build();

        m_booleanSetters = new ImmutableMap.Builder<String, Consumer<Boolean>>()
            .putAll(m_booleanSetters)
            .put("features.ThriftMTLS", m_bootstrapEntity::setThriftMtlsFeatureFlag)
            .build();

        m_stringGetters = new ImmutableMap.Builder<String, Supplier<String>>()
            .putAll(m_stringGetters)
            .put("thrift.mtls.key.bytes", m_bootstrapEntity::getThriftMtlsPrivateKeyBytes)
            .put("thrift.mtls.cert.bytes", m_bootstrapEntity::getThriftMtlsPublicCertBytes)
            .put("thrift.mtls.key.passphrase", m_bootstrapEntity::getThriftMtlsPrivateKeyPassphrase)
            .put("thrift.mtls.keystore.password", m_bootstrapEntity::getThriftMtlsKeystorePassword)
            .put("thrift.mtls.truststore.password",
                 m_bootstrapEntity::getThriftMtlsTruststorePassword)
            .build();
        m_stringSetters = new ImmutableMap.Builder<String, Consumer<String>>()
            .putAll(m_stringSetters)
            .put("thrift.mtls.key.bytes", m_bootstrapEntity::setThriftMtlsPrivateKeyBytes)
            .put("thrift.mtls.cert.bytes", m_bootstrapEntity::setThriftMtlsPublicCertBytes)
            .put("thrift.mtls.key.passphrase", m_bootstrapEntity::setThriftMtlsPrivateKeyPassphrase)
            .put("thrift.mtls.keystore.password", m_bootstrapEntity::setThriftMtlsKeystorePassword)
            .put("thrift.mtls.truststore.password",
                 m_bootstrapEntity::setThriftMtlsTruststorePassword)
            .build();
    }

    /**
     * Shorthand that always rebuilds against a new empty BootstrapType.
     */
    private void setupFunctionMappings() {
        setupFunctionMappings(Optional.empty());
    }

    public String name() {
        return "bootstrap";
    }

    /**
     * Fills a fresh entity from the settings and returns the shared m_bootstrapEntity, or null for
     * null settings. Every string key is set whether present or not. Integer and boolean keys are
     * set to null when absent and to their parsed value otherwise.
     */
    @Override
    public synchronized BootstrapType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        s_logger.debug("Getting bootstrap entity settings from the configuration");
        // Starting from a new entity means fields outside the current maps, such as those of a
        // switched-off feature group, keep their BootstrapType defaults.
        setupFunctionMappings();

        // Unconditionally set the string values
        m_stringSetters.forEach((key, setter) -> setter.accept(settings.getString(key)));

        // Nullable values should be nulled out when the key doesn't exist in the configuration.
        m_integerSetters.entrySet().stream()
                .filter(entry -> settings.get(entry.getKey()) == null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
                .forEach((key, setter) -> setter.accept(null));
        // Absent keys were nulled in the pass above and present ones are parsed here; the two
        // passes touch disjoint keys. Example: with ports.range.max present and ports.range.min
        // absent, setPortRangeMin receives null and setPortRangeMax receives
        // getInteger("ports.range.max").
        m_integerSetters.entrySet().stream()
                .filter(entry -> settings.get(entry.getKey()) != null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
                .forEach((key, setter) -> setter.accept(settings.getInteger(key)));

        // Nullable values should be nulled out when the key doesn't exist in the configuration.
        m_booleanSetters.entrySet().stream()
                .filter(entry -> settings.get(entry.getKey()) == null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
                .forEach((key, setter) -> setter.accept(null));
        // Booleans follow the same two passes; with service.port_remapping.enabled absent, the
        // entity field becomes null and validate would list it as missing.
        m_booleanSetters.entrySet().stream()
                .filter(entry -> settings.get(entry.getKey()) != null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
                .forEach((key, setter) -> setter.accept(settings.getBoolean(key)));

        return m_bootstrapEntity;
    }

    /**
     * Set the settings onto a BootstrapType iff they exist in the provided keys, for diffing.
     */
    @Override
    public synchronized BootstrapType fromKeysPartialForDiff(IConfigurationSettings settings) {
        // Copies only keys present in the settings onto a new entity, so the result carries just
        // the fields being changed and the rest keep BootstrapType defaults. Strings and booleans
        // are selected by containsKey, integers by a non-null get.
        if (settings == null) {
            return null;
        }
        setupFunctionMappings();

        // Only set the string values whose key exists in the settings.
        m_stringSetters.entrySet().stream()
            .filter(entry -> settings.containsKey(entry.getKey()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
            .forEach((key, setter) -> setter.accept(settings.getString(key)));

        // Only set the integer values that aren't null in the settings.
        m_integerSetters.entrySet().stream()
            .filter(entry -> settings.get(entry.getKey()) != null)
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
            .forEach((key, setter) -> setter.accept(settings.getInteger(key)));

        // Only set the boolean values whose key exists in the settings.
        m_booleanSetters.entrySet().stream()
            .filter(entry -> settings.containsKey(entry.getKey()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()))
            .forEach((key, setter) -> setter.accept(settings.getBoolean(key)));

        return m_bootstrapEntity;
    }

    /**
     * Writes each getter's value from the given entity into a new settings object through
     * ServiceUtils.setIfPresent: strings first, then integers, then booleans.
     */
    @Override
    public synchronized IConfigurationSettings toKeys(BootstrapType type) throws Exception {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        // Unless type equals the currently bound entity, this rebuild re-reads the feature
        // switches, so the emitted keys follow the current configuration. Optional.of throws
        // NullPointerException for a null type.
        setupFunctionMappings(Optional.of(type));

        m_stringGetters.forEach((key, getter) ->
                ServiceUtils.setIfPresent(userSettings, key, getter.get()));
        m_integerGetters.forEach((key, getter) ->
                ServiceUtils.setIfPresent(userSettings, key, getter.get()));
        m_booleanGetters.forEach((key, getter) ->
                ServiceUtils.setIfPresent(userSettings, key, getter.get()));
        return userSettings;
    }

    /**
     * This only checks if values are missing, they should be correct otherwise.
     */
    @Override
    public synchronized void validate(BootstrapType entityData, IConfigurationSettings settingsForValidation)
            throws Exception {
        s_logger.debug("Validating bootstrap settings");
        // Binding the getters to entityData lets the checks below read its fields by key; the
        // capacity hint only sizes the list.
        setupFunctionMappings(Optional.of(entityData));
        List<String> missingSettings = new ArrayList<>(m_configKeys.size());
        // A string counts as missing when it is null or empty, while integers and booleans count
        // as missing only when null, so a port of 0 or a false flag passes.
        m_stringGetters.entrySet().stream()
                .filter(entry -> Strings.isNullOrEmpty(entry.getValue().get()))
                .forEach(entry -> missingSettings.add(entry.getKey()));
        m_integerGetters.entrySet().stream()
                .filter(entry -> entry.getValue().get() == null)
                .forEach(entry -> missingSettings.add(entry.getKey()));
        m_booleanGetters.entrySet().stream()
                .filter(entry -> entry.getValue().get() == null)
                .forEach(entry -> missingSettings.add(entry.getKey()));
        // Both ZooKeeper credentials may be absent when the auth method is NOAUTH; for example
        // "noauth" upper-cases to NOAUTH, and both names are dropped from the list. Enum valueOf
        // throws IllegalArgumentException for a name that is not an AuthMethod constant.
        if(missingSettings.contains("zookeeper.tsm.username")
                || missingSettings.contains("zookeeper.tsm.password")) {
            String authMethod = m_stringGetters.get("zookeeper.tsm.authentication.method").get();
            if(!Strings.isNullOrEmpty(authMethod)
                    && IZooKeeperConnectionInfoProvider.AuthMethod.valueOf(authMethod.toUpperCase())
                     == IZooKeeperConnectionInfoProvider.AuthMethod.NOAUTH) {
                missingSettings.remove("zookeeper.tsm.username");
                missingSettings.remove("zookeeper.tsm.password");
            }
        }
        // Remaining names are logged and thrown together, comma-joined in the order strings,
        // integers, booleans, for example "config.name,ports.range.min".
        if(!missingSettings.isEmpty()) {
            s_logger.error("The following are missing in the bootstrap settings: {}",
                    String.join(",", missingSettings));
            throw new ResourceNotFoundException("errors.resource_not_found.detail.key",
                    String.join(",", missingSettings));
        }
    }

    /**
     * Get the set of backing config keys this service uses.
     *
     * @return A set of string config keys
     */
    @Override
    public synchronized Set<String> backingConfigKeys() {
        // Returns the key set from the most recent rebuild, so it can change after a call that saw
        // different feature switches.
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
