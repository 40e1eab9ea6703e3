package com.elverel.tabadmin.agent.util.configuration;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/*
 * Abstraction for access to TSM configuration settings.  Note that this interface
 * does not include any "set" capabilities.
 */
public interface IConfiguration {

    /* Version of the configuration to be used for upgrades.  Always include this
     * entry in the config file, so the mismatch of the current version and this
    * tabsvc config version can be detected.
    */
   String CONFIGURATION_VERSION_KEY   = "config.version";
   /**
    * Bump this whenever the stored configuration layout changes, so that a config file written
    * under an older layout can be told apart by comparing its config.version entry with this
    * number.
    */
   int CURRENT_CONFIGURATION_VERSION = 24;
   /**
    * Key names in this interface are the exact strings looked up in the property source; renaming
    * a value breaks every file and caller that already uses the old string, while renaming the
    * constant does not.
    */
   String CLUSTER_ID   = "cluster.id";
    String NODE_ID  = "node.id";
    String CONFIG_NAME  = "config.name";
    String CONFIG_FILE  = "config.file";

    /**
     * Install directory.
     */
    String INSTALL_DIR              = "install.dir";
    /**
     * Data directory
     */
    String DATA_DIR                 = "data.dir";

    /**
     * Data directory name which is changed during upgrades.
     */
    String DATA_DIR_NAME = "data.dir.name";

    /**
     * Version
     */
    String VERSION                 = "version";

    /**
     * Old version
     */
    String OLD_VERSION                 = "version.old";

    /**
     * Same key as ZK_CONN_STRING_CONFIG_PARAM, which is defined as this constant, so changing this
     * value changes both.
     */
    String COORDINATIONSERVICE_HOSTS = "coordinationservice.hosts";

    // The port on which the AdminController will listen for the agent status updates.
    String CONTROLLER_PORT = "tabadmincontroller.port";

    // The hostname of the agent running the AdminController service. This also corresponds to agent.server.host
    String CONTROLLER_HOST ="server.host";

    /**
     * Paired with CONTROLLER_HOST to identify which node runs the AdminController service.
     */
    String CONTROLLER_NODE_ID ="server.node.id";

    String GATEWAY_PORT                     = "gateway.port";

    String VIZPORTALMAINTENANCE_PORT        = "vizportalmaintenance.port";

    /**
     * Feature flags such as this one are read as strings; getProperty with a Boolean type and a
     * default is the usual way to read them, so a missing key falls back to the caller's default.
     */
    String ENABLE_LEGACY_PATHS        = "legacypaths.enable";

    // Valid Values: Null (i.e. This property should not be present upon fresh installation)/present.
    // When set to present, indicates that this is a PRE TSM upgrade.
    String PRETSM_UPGRADE                 = "preTsmUpgrade";
    // Timeout parameter for all postgres commands
    String POSTGRES_TIMEOUT               = "postgres.timeout";
    // The timeout (in seconds) for leader election run time for each start/restart.
    String LEADER_TIMEOUT                 = "leader.timeout";
    // Enables the actuator endpoints.
    String ENABLE_ACTUATOR                = "endpoints.enabled";
    /**
     * Kept separate from ENABLE_ACTUATOR so the health endpoint can be switched on its own.
     */
    String ENABLE_HEALTH_ACTUATOR         = "endpoints.health.enabled";
    // Disable Service reliability features for tests.
    String DISABLE_SERVICE_RELIABILITY_FOR_TESTS = "disableServiceReliabilityFeaturesForTests";
    //Suppress TSM awareness.This means TabProcess will only listen for sigint and tabcmd will bypass the server cluster check when true
    String SUPPRESS_TSM = "tsm.suppress";
    //Trust Controller Certificate for bootstrap/recover.
    String TRUST_ADMIN_CONTROLLER_CERT = "trustAdminControllerCert";
    //No Prompt mode for bootstrap/recover.
    String NO_PROMPT_MODE = "noPrompt";
    //Skip preflight check for bootstrap.
    String SKIP_PFC = "skipPreflightCheck";
   // Timeout parameter for app installer service, AppInstallerService to be exact.
   String APP_INSTALLER_SERVICE_INSTALL_TIMEOUT_IN_SECONDS = "serviceInstall.timeoutInSeconds";
   // Curator client configs.
   String CURATOR_CONNECTION_TIMEOUT_IN_MS = "curator.config.connectionTimeoutInMs";

    /**
     * The zookeeper ports.
     */
    String   ZOOKEEPER_0_CLIENT_PORT  = "appzookeeper_0.client.port";
    /**
     * The "appzookeeper_0" prefix ties these ports to a single instance index; keys for other
     * instances are not defined here.
     */
    String   ZOOKEEPER_0_PEER_PORT  = "appzookeeper_0.peer.port";
    String   ZOOKEEPER_0_LEADER_PORT  = "appzookeeper_0.leader.port";
    String   ZOOKEEPER_0_SECURE_CLIENT_PORT = "appzookeeper_0.secure_client.port";

    /**  Authentication method for communicating with zookeeper */
    String ZOOKEEPER_AUTHENTICATION_METHOD = "zookeeper.tsm.authentication.method";

    /** Username for communicating with zookeeper */
    String ZOOKEEPER_USERNAME = "zookeeper.tsm.username";

    /** Password for communicating with zookeeper */
    String ZOOKEEPER_PASSWORD = "zookeeper.tsm.password";

    /** Whether versioned storage will bypass the TQS locking mechanism **/
    String ZOOKEEPER_VERSIONED_STORAGE_BYPASS_LOCKING = "zookeeper.versioned_storage.bypass_locking";

    // Timeout for connections to Zookeeper.
    String ZOOKEEPER_CONNECTION_TIMEOUT_IN_SECS = "coordinationservice.connectionTimeoutInSecs";

    // Number of maximum retries for connection issues with Zookeeper.
    String ZOOKEEPER_CONNECTION_MAX_NUMBER_OF_RETRIES = "coordinationservice.connectionMaxNumberOfRetries";
    
    // Config to pass a comma separated list of authorized groups for TSM authorization
    String TSM_AUTHORIZED_GROUPS = "tsm.authorized.groups";

    // Keys mean to try to get the privileged/unprivileged account on linux.
    String LINUX_UNPRIVILEGED_ACCOUNT_CONFIG_KEY = "service.linux.unprivileged_user";

    /**
     * Counterpart of LINUX_UNPRIVILEGED_ACCOUNT_CONFIG_KEY; the two are looked up separately.
     */
    String LINUX_PRIVILEGED_ACCOUNT_CONFIG_KEY = "service.linux.privileged_user";

    // The host.
    String HOST                  = "host";
    // The agent will use this port to listen for gateway file transfer requests
    String FILETRANSFER_PORT     = "tabadminagent.filetransfer.port";
    //Spellcheck port
   String COLUMBO_PORT          = "tabadminagent.columbo.port";
    //Rate at which the tabadminagent status writer will update the status znode (in seconds)
    String AGENT_STATUS_DELAY    = "tabadminagent.statuswriter.delay.seconds";
    //Maximum interval between tabadminagent status updates (in minutes)
    String AGENT_MAX_STATUS_INTERVAL    = "tabadminagent.statuswriter.max_interval_in_minutes";
    //Rate at which the tabadminagent external service status writer will update the status znode (in seconds)
    String AGENT_EXTERNAL_SERVICE_STATUS_DELAY    = "tabadminagent.externalservice.status.delay.seconds";
    //Rate at which the filetransferservice will clean up when package file exceeds retention limit (in seconds)
    String FILETRANSFER_CLEANUP_INTERVAL_SECONDS = "filetransfer.cleanup_interval_in_seconds";
    // The maximum number of znode children. This is used for the following:
    // Maximum number of active transactions that an admin can keep at any given time.
    // Maximum number of transactions that can be return by a call to list transactions
    // Maximum number of nodes that one can have in the topology.
    // Number of past agent facing errors in the log
   // The maximum number of status children (one for each agent) that will be returned or checked by tsm.
    // This limits the number of agents in the system (all clusters).
    String MAX_ZNODE_CHILDREN     = "tsm.znode_children.max";
    // The reconciler for local packages on the configured agent directories
    String ARTIFACTS_RECONCILER_ENABLED     = "artifacts_reconciler.enabled";
    // The remote artifact repository fetch for installing or upgrading
    String ENABLE_REMOTE_ARTIFACT_REPOSITORY_FETCH     = "remote_artifact_repository_fetch.enabled";
    /**
     * The worker prefix: worker[x]
     */
    String WORKER_WORKER             = "worker%d";
    // The min of the range of ports installable processes can randomly bind to
    String PORT_RANGE_MIN = "ports.range.min";
    // The max of the range of ports installable processes can randomly bind to
    String PORT_RANGE_MAX = "ports.range.max";
    //Ports or regex patterns that can not be opened by third party supportive service.
    String PORTS_BLOCKLIST = "ports.blocklist";
    // Maximum wait time for topologystore lock.
    String MAX_WAIT_FOR_LOCK_SECS_KEY = "topologystore.config.maxWaitForLock";
    // Whether the cluster is enabled on servicenow cell. This is stored in the config on cell initialization and read by
    // servicenow to determine if a cluster is on its cell.
    String SAAS_ENABLED = "saas.enabled";

    // Whether the cluster is enabled on public cell. This is stored in the config on cell initialization and read by
    // servicenow to determine if a cluster is on the public cell.
    String PUBLIC_ENABLED = "public.enabled";

    // Zookeeper connection and retry timeouts in seconds.
    String ZOOKEEPER_CONNECTION_TIMEOUT_SECONDS = "zookeeper.connection.timeout_in_seconds";
    /**
     * Both values are in seconds, unlike ZK_CONNECTION_TIMEOUT_CONFIG_PARAM and
     * ZK_SESSION_TIMEOUT_CONFIG_PARAM, which are in milliseconds.
     */
    String ZOOKEEPER_CONNECTION_RETRY_INTERVAL_SECONDS = "zookeeper.connection_retry_interval_in_seconds";

    // Retry delay for connection in seconds.
    String SOCKET_CONNECTION_RETRY_DELAY_SECONDS = "socket.connection_retry_delay_in_seconds";

    // Number of times to retry connection for restore in TSM API.
    String RESTORE_CONNECTION_RETRY_COUNT = "restore.connection_retry_count";

    ///////////////////////////////////////
    // Component Specific Configs
    // The idea here is to allow specific components to be subtly different from others
    // when it comes to certain configs; so, we want to have the ability to change a specific
    // config for a specific component/job but don't have to affect the other components using
    // the same config.
    ///////////////////////////////////////

    // Timeouts
    String PGSQL_APPLY_CUSTOM_PERMISSIONS_TIMEOUT_SECONDS = "pgsql.applycustompermissions.timeout_in_seconds";
    /**
     * The unit is part of each key name (_in_minutes, _in_seconds, _s), so callers must read the
     * value in that unit. For example, a value of 30 here means 30 minutes, not 30 seconds.
     */
    String INITIALIZE_PRETSM_TIMEOUT_MINUTES = "initialize.pretsm.timeout_in_minutes";
    String INITIALIZE_SERVER_TIMEOUT_MINUTES = "initialize.server.timeout_in_minutes";
    String START_SERVER_TIMEOUT_MINUTES = "start.server.timeout_in_minutes";
    String RESTART_SERVER_TIMEOUT_MINUTES =  "restart.server.timeout_in_minutes";
    String STOP_SERVER_TIMEOUT_MINUTES = "stop.server.timeout_in_minutes";
    String SERVICE_CONFIGURATION_TIMEOUT_MINUTES = "service.configuration.timeout_in_minutes";
    String PGSQL_INTERACTIONS_TIMEOUT_MINUTES = "pgsql.interactions.timeout_in_minutes";
    /**
     * Unlike its neighbours, this value is in seconds, as the "_s" suffix shows.
     */
    String PGSQL_STOP_TIMEOUT_SECONDS = "pgsql.command.stop.timeout_s";
    String DATABASE_MAINTENANCE_CONNECTION_TIMEOUT_MINUTES = "database_maintenance.connection.timeout_in_minutes";
    String DATABASE_MAINTENANCE_SOCKET_READ_TIMEOUT_MINUTES = "database_maintenance.socket_read.timeout_in_minutes";
    String ZIPLOGS_TIMEOUT_MINUTES = "ziplogs.timeout_in_minutes";
    String SENDLOGS_TIMEOUT_MINUTES = "sendlogs.timeout_in_minutes";
    String GENERATE_BACKUP_TIMEOUT_MINUTES = "generate_backup.timeout_in_minutes";
   // The snapshot job is split into two halves with separate timeouts:
   // a prepare step to freeze the PG
   // a cleanup step to thaw the PG and clean up all snapshots created
    String SNAPSHOT_PREPARE_TIMEOUT_MINUTES = "snapshot.prepare.timeout_in_minutes";
    /**
     * Second half of the snapshot job, timed separately from SNAPSHOT_PREPARE_TIMEOUT_MINUTES.
     */
    String SNAPSHOT_COMPLETE_TIMEOUT_MINUTES = "snapshot.complete.timeout_in_minutes";
    String UPGRADE_COMPLETE_TIMEOUT_MINUTES = "upgrade.complete.timeout_in_minutes";
   // Config params for site exports
    String SITE_EXPORT_TIMEOUT_MINUTES = "site.export.timeout_in_minutes";
    /**
     * Each site job step has its own key, so export, validation, import and unlock can be tuned
     * independently.
     */
    String SITE_RESOURCE_VALIDATION_TIMEOUT_MINUTES = "site.resource_validation.timeout_in_minutes";
    String SITE_IMPORT_TIMEOUT_MINUTES = "site.import.timeout_in_minutes";
    String SITE_UNLOCK_TIMEOUT_MINUTES = "site.unlock.timeout_in_minutes";
    // Config params for filestore
    String FILESTORE_DECOMMISSION_TIMEOUT_MINUTES = "filestore.decommission.timeout_in_minutes";
    // Config params for regenerating internal tokens
    String REGENERATE_INTERNAL_TOKENS_TIMEOUT_MINUTES = "regenerate_internal_tokens.timeout_in_minutes";
   // Config params for regenerating encryption keys
   String REGENERATE_ENCRYPTION_KEYS_TIMEOUT_MINUTES = "regenerate_encryption_keys.timeout_in_minutes";
    // Config params for the rotate zookeeper secrets job
    String ROTATE_ZOOKEEPER_SECRETS_TIMEOUT_MINUTES = "rotate_zookeeper_secrets.timeout_in_minutes";
    // Config params for the finalize zookeeper truststores job
    String FINALIZE_ZOOKEEPER_TRUSTSTORE_TIMEOUT_MINUTES = "finalize_zookeeper_truststore.timeout_in_minutes";
    // Config params for section of features run during leader failover
    String REPOSITORY_FAILOVER_TIMEOUT_MINUTES = "repository.failover.timeout_in_minutes";
    // Cleanup interval for jobs
    String CLEANUP_TIMEOUT_MINUTES = "cleanup.timeout_in_minutes";
   // Config params for Search Server configuration job
   String CONFIGURE_SEARCH_SERVER_JOB_TIMEOUT_MINUTES = "searchserver.configure_job.timeout_in_minutes";
    // Config params for ExternalStorage job
   String EXTERNAL_STORAGE_JOB_TIMEOUT_MINUTES = "external_storage.job.timeout_in_minutes";
   // Config params for Rebuild Search Index job
   String REBUILD_SEARCH_INDEX_TIMEOUT_MINUTES = "rebuild.search_index.timeout_in_minutes";
    // Config params for Elastic Server Initialization
   String ELASTIC_SERVER_INITIALIZE_TIMEOUT_MINUTES = "elasticserver.initialize.timeout_in_minutes";
   // Config params for KMS change mode job
   String KMS_CHANGE_MODE_TIMEOUT_MINUTES = "kms.change_mode.timeout_in_minutes";
   // Config params for Default Identity Store Instance Initialization
   String DEFAULT_IDENTITY_STORE_INSTANCE_INITIALIZE_TIMEOUT_MINUTES = "default_identity_store_instance.initialize.timeout_in_minutes";
   // Config params for IUpdateServerTopologyJobFactory job
   String UPDATE_SERVER_TOPOLOGY_TIMEOUT_MINUTES = "update_server_topology.timeout_in_minutes";
   // Config params for PostUpgradeJobV2 job
   String POST_UPGRADE_JOB_TIMEOUT_MINUTES = "post_upgrade_job.timeout_in_minutes";

   // Config params for IndependentGatewaysJob
   String INDEPENDENT_GATEWAYS_JOB_TIMEOUT_IN_MINUTES = "independent_gateways_job.timeout_in_minutes";
   /**
    * Covers the disable path and is separate from INDEPENDENT_GATEWAYS_JOB_TIMEOUT_IN_MINUTES.
    */
   String DISABLE_IND_GW_TIMEOUT_MINUTES = "disable_independent_gateways_job.timeout_in_minutes";
   // Config params for InitializeServicesV2 job
   String INDEX_AND_SEARCH_SERVER_INITIALIZE_TIMEOUT_MINUTES = "indexandsearchserver.initialize.timeout_in_minutes";
   // Config params for UpdateJmxJob job
   String UPDATE_JMX_TIMEOUT_MINUTES = "update_jmx_job.timeout_in_minutes";
   // Config params for tsm package clean up
   String TSM_PACKAGE_CLEANER_CRON_SCHEDULE = "tabadminagent.tsm_package_cleaner.cron_schedule";


    //////////////////////////////////////////////////
    //Topology
    /////////////////////////////////////////////////
    //The name of the keystores directory (found under the secrets directory)
    String   KEYSTORES_DIR  = "keystores";

   //Configuration for license server
   String LICENSE_SERVER = "license.server";
   /**
    * These keys sit with LICENSE_SERVER and are read alongside it.
    */
   String LICENSESERVICE_VENDOR_DAEMON_PORT = "licenseservice.vendor_daemon.port";
   String SERVERAUTHORIZATIONTORUN_ENABLED = "serverauthorizationtorun.enabled";
   String SERVERAUTHORIZATIONTORUN_CHOICE = "serverauthorizationtorun.choice";

    //config keys for high availability
    String HA_ENABLED = "ha2.enabled";
    /**
     * Read separately from HA_ENABLED, so the filestore part has its own switch.
     */
    String HA_FILESTORE = "ha2.filestore.enabled";

    //config keys for crash dump upload
    String SERVER_CRASH_UPLOAD_WORK_DIR = "servercrashupload.work.dir";
    /**
     * Directory and application keys used together for crash dump upload.
     */
    String SERVER_CRASH_UPLOAD_LOG_DIR = "servercrashupload.log.dir";
    String SERVER_CRASH_UPLOAD_CONFIG_DIR = "servercrashupload.config.dir";
    String SERVER_CRASH_UPLOAD_APP = "servercrashupload.app";
    /**
     * The dumps directories use the "service.crashdump" prefix, not "servercrashupload", so their
     * key strings do not follow the constant names.
     */
    String SERVER_CRASH_UPLOAD_DUMPS_DIR = "service.crashdump.dir";
    String SERVER_CRASH_UPLOAD_DUMPS_TEMP_DIR = "service.crashdump.temp.dir";

    //SSL Config keys
    String KEYSTORE_PWD = "server.ssl.key-store-password";
    /**
     * Spring Boot "server.ssl.*" property names; the values must match what that framework
     * expects.
     */
    String KEY_PWD = "server.ssl.key-password";
    String SSL_KEYSTORE_FILENAME = "server.ssl.key-store";
    String SSL_KEY_ALIAS = "server.ssl.key-alias";
    String SSL_CIPHER = "server.ssl.ciphers";
    String SSL_ENABLED_KEY = "server.ssl.enabled";
    String SSL_PROTOCOL_SETTING = "server.ssl.protocol";

    //Bootstrap-specific keys
    String CA_KEYSTORE_FILENAME = "ca.keystore";
    /**
     * Keys used only during bootstrap.
     */
    String OPENSSL_CONF_FILE = "openssl.config.file";
    String BOOTSTRAP_USER_NAME = "bootstrap.user.name";
    String BOOTSTRAP_USER_PASSWORD = "bootstrap.user.password";
    String BOOTSTRAP_SETTINGS_FILE = "bootstrap.file";
    String BOOTSTRAP_CERTIFICATE = "bootstrap.ssl.cert";
    String BOOTSTRAP_CRYPTO_KEYSTORE = "bootstrap.crypto.keystore";
    String BOOTSTRAP_TOKS_CRYPTO_KEYSTORE = "bootstrap.toks.crypto.keystore";
    // Cookie Bootstrap config.
    String BOOTSTRAP_COOKIE_AUTH_VALUE = "bootstrap.cookie.value";
    /**
     * Settings for cookie-based bootstrap authentication, read as a group with
     * BOOTSTRAP_COOKIE_AUTH_VALUE.
     */
    String BOOTSTRAP_COOKIE_AUTH_USER = "bootstrap.cookie.user";
    String BOOTSTRAP_COOKIE_AUTH_NAME = "bootstrap.cookie.name";
    String BOOTSTRAP_COOKIE_AUTH_MAXAGE = "bootstrap.cookie.maxAge";
    String BOOTSTRAP_COOKIE_AUTH_ENABLED = "bootstrap.cookie.enabled";
    // Passwordless Bootstrap Feature flag
    String PASSWORDLESS_BOOTSTRAP_ENABLED = "features.PasswordlessBootstrapInit";

    //Upgrade-specific keys
    String CONFIG_TIMESTAMP = "config.timestamp";
    /**
     * Upgrade-time values, read together with CONFIG_TIMESTAMP.
     */
    String PG_VERSION = "pg.version";
    String BACKUP_FILENAME = "backup.filename";
    String IS_DOWNGRADE = "version.downgrade";


    // Client facing File Service Config
    String CFS_FILE_PORT = "clientfileservice.port";
    /**
     * Status port, kept apart from the file port CFS_FILE_PORT.
     */
    String CFS_STATUS_PORT = "clientfileservice.status.port";

    // Password used by EasyClientFileService to connect to the Zookeeper cluster
    String CFS_ZOOKEEPER_PASSWORD = "clientfileservice.zookeeper.password";

    // Username used by EasyClientFileService to connect to the Zookeeper cluster
    String CFS_ZOOKEEPER_USERNAME = "clientfileservice.zookeeper.username";

    // Number of max retries for zookeeper operations
    String ZK_OPERATION_RETRY_LIMIT_CONFIG_PARAM = "coordinationservice.operationretrylimit";

    // Time in seconds to wait before retrying zookeeper operations
    String ZK_OPERATION_RETRY_DELAY_CONFIG_PARAM = "coordinationservice.operationretrydelay";

    // Time in milli seconds for the zookeeper client connection timeout between the server and the standalone zookeeper quorum.
    // This value is used to initialize the client connection in the server side.
    String ZK_CONNECTION_TIMEOUT_CONFIG_PARAM = "coordinationservice.operationtimeout";

    // Time in milli seconds for the zookeeper session timeout between the server and the standalone zookeeper quorum.
    // This value is used to initialize the client connection in the server side.
    String ZK_SESSION_TIMEOUT_CONFIG_PARAM = "coordinationservice.sessiontimeout";

    // This config gets the zookeeper connection string (comma separated [host]:[port] entries).
    String ZK_CONN_STRING_CONFIG_PARAM = COORDINATIONSERVICE_HOSTS;

    //whether TSM should run in Standalone Mode, or should it spawn Configuration service,
    // Zookeeper service, Service discovery service or Metrics Collector Service
    String STANDALONE_MODE = "mode.standalone.enabled";

    // The worker hosts.
    String WORKER_HOSTS_CFG_STRING = "worker.hosts";

    //configurable amount of tsm packages on non-pending nodes before deleting
    String TSM_RETAINED_PACKAGE_VERSION_COUNT = "tabadminagent.retained_package_versions.count";

    // Service discovery config
    String SERVICE_DISCOVERY_DIR = "config.service_discovery.dir";

    // The feature flag for Key Management System integration feature
    String KMS_ENABLED = "features.KMS_EncryptionAtRest";

    // The feature flag for AWS Key Management System integration feature
    String AWS_KMS_ENABLED = "features.AWS_KMS_EncryptionAtRest";

    // The feature flag for smtp tls/ssl feature
    String SMTP_TLS_FEATURE_FLAG = "features.SMTPTLSSupport";

    // The byte contents of a custom SSL certificate specified by the user.
    String CUSTOM_CERT_FILE_BYTES = "custom.ssl.cert.file_bytes";

    // The Secrets Management change in progress.
    String SECRETS_MANAGEMENT_CHANGE = "secrets_management.change";

    // The feature flag for Secrets Provider.
    String SECRETS_PROVIDER_FEATURE_FLAG = "features.SecretsStorageInOnline";

    // Secrets Provider enable flag.
    String SECRETS_PROVIDER_ENABLED_FLAG = "secretsprovider.client.enabled";

    // Secrets Provider provider source flag.
    String SECRETS_PROVIDER_SOURCE_FLAG = "secretsprovider.secrets_source.enabled";

    // Hosted Commander API Authentication Flag.
    String HOSTEDCOMMANDER_API_AUTH_FLAG = "hostedcommander.api.authentication.enabled";

    // The feature flag for Zookeeper mTLS
    String ZOOKEEPER_MTLS_FEATURE_FLAG = "features.ZkMTLS";

    // Config param to require secure client connections
    String ZOOKEEPER_REQUIRE_SECURE_CLIENT_CONNECTIONS = "zookeeper.server.require_secure_client_connections";
    /**
     * Creates IConfiguration supplied by wrapped properties.  Values are read directly
     * from the given Properties object.
     *
     * CAUTION: Listeners are not supported for this implementation.
     *
     * @param properties the properties to wrap
     * @return an IConfiguration abstraction around a Properties object
     */
    public static IConfiguration getIConfigurationFromProperties (final Properties properties) {
        // Read-only adapter over the given Properties. Later changes to that object show through,
        // because lookups go straight to it on every call.
        return new IConfiguration() {
            // Uses getProperty, so defaults chained inside the Properties object are also found,
            // and a missing key yields null.
            @Override
            public String getProperty(String key) {
                // Returns null for an absent key; the default methods below depend on this.
                return properties.getProperty(key);
            }

            // Includes default-property keys and only keys whose key and value are both Strings.
            @Override
            public Set<String> keySet() {
                // stringPropertyNames returns a fresh set, so callers cannot change the Properties
                // object through it.
                return properties.stringPropertyNames();
            }

            // Watching is not possible over a plain Properties object.
            @Override
            public void watchTheseProperties(Set<String> keysToWatch, IPropertiesChangeListener listener, String listeningComponentName) {
                // Always throws; callers must not register listeners on this implementation.
                throw new UnsupportedOperationException();
            }

            // Likewise unsupported; it is never valid here, since nothing can be registered.
            @Override
            public void stopWatching(String listeningComponentName) {
                // Always throws, even for a name that was never registered.
                throw new UnsupportedOperationException();
            }
        };
    }


    /**
     * Gets a String property from the configuration.
     */
    String getProperty (String key);

    /**
     * @return Set<String> of the keys in underlying property source.
     */
    Set<String> keySet ();



    /**
     * Used to watch a list of properties defined in keysToWatch. Caller should implement IPropertiesChangeListener
     * to listener for any change in properties.
     * @param keysToWatch The list of properties to watch.
     * @param listener A listener object which will be invoked when the properties in the watched list changes.
     * @param listeningComponentName The name of listening component. Needed to be able to remove the listener.
     */
    void watchTheseProperties(Set<String> keysToWatch, IPropertiesChangeListener listener, String listeningComponentName);

    /**
     * Removes a listener.
     * @param listeningComponentName The name of listening component. Needed to be able to remove the listener.
     */
    void stopWatching(String listeningComponentName);

    /**
     * Reads the given property from configuration, and converts to requested type.  If no such property is found,
     * throws an IllegalArgumentException.
     *
     * @param key the property key
     * @param type the requested type.  This should theoretically be inferred from usage, due to generics, but captured here because
     *             of Java's type erasure.
     * @param <T> the requested type
     * @return the requested property in the given type
     * @throws IllegalArgumentException if the property is missing or if the property conversion is not supported
     */
    default <T> T getRequiredProperty(String key, Class<T> type) {
        // Missing and null are treated the same; an empty string is present and passes on to
        // conversion.
        String value = getProperty(key);
        // Fails before any conversion, naming both the key and the requested type.
        if (value == null) {
            throw new IllegalArgumentException(String.format("Missing value for property [%s] of type [%s]", key, type.getSimpleName()));
        }

        // A new conversion service is built on every call; it holds Spring's default String to
        // primitive, number, boolean and enum converters.
        ConversionService conversionService = new DefaultConversionService();
        if (conversionService.canConvert(String.class, type)) {
            // Conversion failures such as "abc" for Integer are not caught here and surface as
            // Spring's ConversionFailedException.
            return conversionService.convert(value, type);
        } else {
            // Only reached when no converter exists for the type, not when a value is malformed.
            throw new IllegalArgumentException(String.format("Cannot convert value [%s] to target type [%s]", value, type.getSimpleName()));
        }
    }

    /**
     * Gets a value from the configuration, and attempts to convert it to the given type.  If the type
     * cannot be converted or if the value does not exist, returns the specified default value.
     * @param key the config key
     * @param type the requested type.  This should theoretically be inferred from usage, due to generics, but captured here because
     *             of Java's type erasure.
     * @param defaultValue the default value
     * @param <T> the expected type
     * @return the desired value of the desired type, or defaultValue if none found/conversion not supported
     */
    default <T> T getProperty(String key, Class<T> type, T defaultValue) {
        // An absent key returns defaultValue, which may be null.
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }

        // Same converter set as getRequiredProperty, built again on every call.
        ConversionService conversionService = new DefaultConversionService();
        // Only an unsupported target type falls back to the default. A malformed value, such as
        // "x" read as Integer, still throws from convert.
        if (conversionService.canConvert(String.class, type)) {
            // For example, "true" read as Boolean gives TRUE, and "15" read as Integer gives 15.
            return conversionService.convert(value, type);
        } else {
            // Type not convertible from String at all, so the default is returned.
            return defaultValue;
        }
    }

    /**
     * Live view: every map read goes back through this configuration, and values stay as the raw
     * Strings.
     */
    default Map<String, Object> toMap() {
        return new IConfigurationWrapperMap(this);
    }

    /**
     * Read-only Map over an IConfiguration. AbstractMap methods such as get and size are built on
     * entrySet, so each call rebuilds the whole entry set.
     */
    public static class IConfigurationWrapperMap extends AbstractMap<String, Object> {

        /**
         * Holds the wrapped configuration itself, not a copy, so the map reflects later changes to
         * it.
         */
        final private IConfiguration m_configuration;

        /**
         * No null check; a null configuration only fails on first map access.
         */
        public IConfigurationWrapperMap(IConfiguration configuration) {
            // put is not overridden, so AbstractMap rejects writes with
            // UnsupportedOperationException.
            this.m_configuration = configuration;
        }
        /**
         * A fresh snapshot is built on each call; removing from it does not affect the
         * configuration.
         */
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A HashSet gives no key order.
            Set<Entry<String, Object>> entrySet = new HashSet<>();
            // A key removed between keySet and getProperty yields an entry with a null value.
            for (String key : m_configuration.keySet()) {
                // SimpleEntry allows null values, which a vanished key can produce.
                entrySet.add(new AbstractMap.SimpleEntry<>(key, m_configuration.getProperty(key)));
            }
            // The snapshot is returned as is; changes to it do not reach the configuration.
            return entrySet;
        }
    }
}
