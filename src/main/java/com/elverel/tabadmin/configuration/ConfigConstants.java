/*
 * Holds, as public static members of one final class, the strings and objects that other code uses
 * to name configuration: dotted setting keys, features.* keys naming feature flags, printf-style
 * templates that become keys once an index or service name is filled in, regex patterns that split
 * such keys back into parts, and a few sets, lists and arrays grouping related keys or names.
 * There are no methods and no instance state; every member is set when the class initializes, and
 * building SOLR_CORES at that point loads the Core enum. Every reader shares the same set, list
 * and array objects, so a change made to one through any reader is seen by all.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableSet;
import com.elverel.solr.Core;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Configuration constants.
 */
public final class ConfigConstants {
    // Feature Flags
    public static final String MAESTRO_FEATURE_FLAG = "features.MaestroServerV1";
    /**
     * Like every features.* constant in this class, this is only the flag's key string; whether
     * the flag is on lives in the configuration that callers look up with it.
     */
    public static final String MAESTRO_FLOW_EDITING_FEATURE_FLAG = "features.MaestroFlowEditingServerV1";
    public static final String SECURE_SECRETS_FEATURE_FLAG = "features.SecureSecretStorage";

    // Tabadmin
    public static final String PORT_REMAPPING_CONFIG_KEY = "service.port_remapping.enabled";
    /**
     * Template for String.format with one %s: formatting it with vizportal yields
     * vizportal.debug.enable. Calling String.format on it with no argument throws
     * MissingFormatArgumentException instead of returning the template.
     */
    public static final String DEBUG_ENABLED_KEY_FORMAT = "%s.debug.enable";
    public static final String JMX_ENABLED_KEY = "service.jmx_enabled";
    /**
     * The flag key starts with features. while the settings below all start with jmx., so a lookup
     * by either prefix finds one group and not the other.
     */
    public static final String JMX_SECURE_FEATURE_FLAG = "features.SecureJMX";
    public static final String JMX_SECURITY_ENABLED = "jmx.security.enabled";
    /**
     * SERVICE_PASSWORD_KEYS near the end of the class refers to this constant, so changing the
     * string here changes that array's entry as well.
     */
    public static final String JMX_USER_PASSWORD = "jmx.user.password";
    public static final String JMX_USER_ACCESS = "jmx.user.access";
    public static final String JMX_SSL_ENABLED = "jmx.ssl.enabled";
    public static final String JMX_KEYSTORE_PASSWORD = "jmx.ssl.keystore.password";
    public static final String JMX_SSL_KEY_PASSPHRASE = "jmx.ssl.key.passphrase";
    /**
     * The certificate key ends in .bytes while the private-key key below ends in .file_bytes. The
     * gateway internal, search server, elastic server, index-and-search server and API gateway
     * keys use the same split, so one key cannot be built from the other by swapping cert for key.
     * The ActiveMQ keys further down use .key.bytes instead.
     */
    public static final String JMX_CERT_BYTES = "jmx.ssl.cert.bytes";
    public static final String JMX_KEY_BYTES = "jmx.ssl.key.file_bytes";
    public static final String JMX_SSL_REQUIRE_CLIENT_AUTH = "jmx.ssl.require_client_auth";

    public static final String CONTROLLER_RESTART_TRIGGER = "tabadmincontroller.restart.trigger";

    public static final String ZSTD_BACKUP_COMPRESSION = "features.ZstdBackupCompression";
    public static final String ZSTD_BACKUP_COMPRESSION_THREAD_COUNT = "backup.zstd.thread_count";

    public static final String BACKUP_EXCLUDE_NEWER_FILES = "features.BackupExcludeNewerFiles";
    /**
     * The unit is carried only in the key string, here _in_seconds. Other timing keys in this
     * class end in _ms, _s, .sec, .ms or .seconds, so code converting a value has to go by the
     * suffix of that particular key.
     */
    public static final String BACKUP_EXCLUSION_BUFFER_IN_SECONDS = "backup.exclusion_timeout_buffer_in_seconds";

    public static final String HOT_CONFIGURATION = "features.HotConfiguration";
    public static final String FLOW_PROCESSOR_LICENSING = "features.FlowProcessorLicensing";

    public static final String TOPOLOGY_VALIDATION_DISABLED = "topology.validation_disabled";
    public static final String TOPOLOGY_ROLES_HANDLE_ALL_JOBS_CONSTRAINT_DISABLED = "topology.roles_handle_all_jobs_constraint_disabled";
    public static final String SHARED_CONTAINERS_ENABLED = "shared.containers.enabled";

    public static final String SECURE_ASSETKEYS_FEATURE_FLAG = "features.SecureAssetKeys";

    /**
     * Unlike most keys here, the value has no dot between a service prefix and a setting name.
     */
    public static final String NLP_SERVICE_ENABLED = "nlpservice_enabled";

    public static final String TDS_SERVICE_FEATURE_FLAG = "features.TDSServiceDeploy";
    public static final String TDS_NATIVE_SERVICE_FEATURE_FLAG = "features.TDSNativeServiceDeploy";
    public static final String ANALYTICS_EXTENSIONS_FEATURE_FLAG = "features.ExtSvcSiteLevelSettings";

    public static final String MINERVA_FEATURE_FLAG = "features.MinervaDeploy";
    public static final String STATSSERVICE_FEATURE_FLAG = "features.YaxcatAsAService";
    public static final String CENTRALIZED_CONNECTION_MANAGEMENT_FEATURE_FLAG = "features.CentralizedConnectionManagement";
    public static final String QUERY_POLICIES_FEATURE_FLAG = "features.QueryPolicies";
    public static final String EXTRACT_SERVICE_FLAG = "features.ExtractService";
    
    public static final String DATA_PROFILING_SERVICE_FEATURE_FLAG = "features.DataProfilingService";

    public static final String AUTHN_SERVICE_SHADOW_FEATURE_FLAG = "features.AuthnServiceShadow";

    public static final String SCHEDULING_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.DeploySchedulingServiceWithTSM";

    public static final String CREDENTIALS_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.DeployCredentialsService";
	public static final String COLLECTIONS_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.DeployCollections";
	public static final String CONTENT_METADATA_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.DeployContentMetadata";

    public static final String VIZDATA_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.VizDataServiceDeploy";

    public static final String PREDICTIVE_MODELING_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.PredictiveModeling";

    public static final String QUESTRON_DEPLOYMENT_FEATURE_FLAG = "features.DeployQuestron";

    public static final String WEBHOOKS_ENABLED_SETTING = "vizportal.webhooks.server.enabled";

    public static final String WORKBOOK_PERSISTENCE_SERVICE_FEATURE_FLAG = "features.WebAuthoringAutoSaveEnabled";

    public static final String TABADMIN_INIT_WITH_SMART_DEFAULTS_ENABLE_FLAG = "tabadmincontroller.init.smart_defaults.enable";
    public static final String TABADMIN_STATEFUL_SERVICE_DELETE_VALIDATION_ENABLE_FLAG = "tabadmincontroller.validation.delete_stateful_services.enable";

    public static final String BASE_DEPLOY_DIR = "base.deploy.dir";
    /**
     * cluster.id is a different key from shareproductusagedata.cluster.id further down, so a value
     * stored under one is not found by a lookup of the other.
     */
    public static final String CLUSTER_ID = "cluster.id";
    public static final String LICENSE_SERVER = "license.server";
    public static final String LICENSE_SERVICE_CONFIG_FEATURE_FLAG = "features.LicenseServiceConfiguration";

    public static final String ATR_FOR_SERVER_FEATURE_FLAG = "features.AtrForServerV1";
    public static final String SERVER_AUTHORIZATION_TO_RUN_ENABLED_CONFIG = "serverauthorizationtorun.enabled";

    public static final String ALLEGRO_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.OnPremiseGovernance";

    public static final String TSM_CLONE_COMMAND = "features.TsmCloneCommand";

    /**
     * worker.hosts carries no index after worker, so WORKER_REGEX and WORKER_SERVICE_PORT do not
     * match it, because both need a digit straight after worker.
     */
    public static final String WORKER_HOSTS = "worker.hosts";
    /**
     * Template taking one integer through String.format: index 3 gives worker3.instance_id. A key
     * built this way has only one dot after the index, so it does not match WORKER_REGEX, which
     * needs two.
     */
    public static final String WORKER_INSTANCE_ID = "worker%d.instance_id";
    /**
     * With index 2 this yields worker2.host. Passing a non-integer argument such as a String makes
     * String.format throw IllegalFormatConversionException.
     */
    public static final String WORKER_HOST = "worker%d.host";
    /**
     * With 0 this yields worker0, the prefix that comes before the first dot of keys such as
     * worker0.host. A negative index formats as worker-1, which the worker patterns below cannot
     * match, because their index group allows only digits.
     */
    public static final String WORKER_WORKER = "worker%d";
    /**
     * config.worker_id and the bare worker_id below are two distinct keys, so a value stored under
     * one is not found by a lookup of the other.
     */
    public static final String CONFIG_WORKER_ID = "config.worker_id";
    public static final String WORKER_ID = "worker_id";
    /**
     * Group 1 is the worker index as written, and a leading zero is not allowed: worker01.x.y
     * fails to match while worker0.x.y matches. Group 2 is greedy and may contain dots, so
     * matching worker1.a.b.c as a whole gives group 2 = a.b and group 3 = c. Both groups may be
     * empty, as in worker0.. followed by nothing. A key needs at least two dots after the index,
     * so worker2.host does not match.
     */
    public static final Pattern WORKER_REGEX = Pattern.compile("worker(0|[1-9][0-9]*)\\.(.*)\\.(.*)");
    /**
     * Matches only keys ending in .port that have a non-empty middle: worker2.vizqlserver.port
     * gives group 1 = 2 and group 2 = vizqlserver, and because .+ is greedy, worker2.a.b.port
     * gives group 2 = a.b. Any such key also matches WORKER_REGEX with group 3 = port. It also
     * matches SERVICE_PORT below as a whole, with that pattern's group 1 = worker2.vizqlserver, so
     * the order in which a caller tries the two patterns decides which service name it gets.
     */
    public static final Pattern WORKER_SERVICE_PORT = Pattern.compile("worker(0|[1-9][0-9]*)\\.(.+)\\.port");
    // Produces service name as group 1
    public static final Pattern SERVICE_PORT = Pattern.compile("(.+)\\.port");
    public static final String DB_ADMIN_USERNAME = "pgsql.adminusername";
    public static final String DB_ADMIN_PASSWORD = "pgsql.adminpassword";
    public static final String DB_READONLY_PASSWORD = "pgsql.readonly_password";
    public static final String DB_REMOTE_PASSWORD = "pgsql.remote_password";
    /**
     * A boolean-style setting under the same pgsql. prefix as the admin and replica credentials
     * above it.
     */
    public static final String DB_TRUST_ENABLED = "pgsql.trust_main_server";
    public static final String PGSQL_HOST = "pgsql.host";
    /**
     * The numbered host and port keys are fixed literals for indexes 0 and 1 only, unlike the
     * worker keys, which come from %d templates. pgsql.host and pgsql.port carry no index at all.
     */
    public static final String PGSQL0_HOST = "pgsql0.host";
    public static final String PGSQL1_HOST = "pgsql1.host";
    public static final String PGSQL_PORT = "pgsql.port";
    public static final String PGSQL0_PORT = "pgsql0.port";
    public static final String PGSQL1_PORT = "pgsql1.port";

    // Gateway
    public static final String GATEWAY_SSL_ENABLED = "ssl.enabled";
    /**
     * Each of the cert, key and chain files has a file_name key and a file_bytes key, six keys in
     * all, and every one of them sits under ssl. with no gateway prefix in the string.
     */
    public static final String GATEWAY_SSL_CERT_FILE_NAME = "ssl.cert.file_name";
    public static final String GATEWAY_SSL_CERT_FILE_BYTES = "ssl.cert.file_bytes";
    public static final String GATEWAY_SSL_KEY_FILE_NAME ="ssl.key.file_name";
    public static final String GATEWAY_SSL_KEY_FILE_BYTES = "ssl.key.file_bytes";
    public static final String GATEWAY_SSL_CHAIN_FILE_NAME = "ssl.chain.file_name";
    public static final String GATEWAY_SSL_CHAIN_FILE_BYTES = "ssl.chain.file_bytes";
    /**
     * These internal gateway keys start with gateway.internal.ssl., a separate namespace from the
     * ssl.* keys above, so setting one group leaves the other untouched.
     */
    public static final String GATEWAY_INTERNAL_SSL_CERT_BYTES = "gateway.internal.ssl.cert.bytes";
    public static final String GATEWAY_INTERNAL_SSL_KEY_FILE_BYTES = "gateway.internal.ssl.key.file_bytes";
    public static final String GATEWAY_INTERNAL_SSL_KEY_PASSPHRASE = "gateway.internal.ssl.key.passphrase";
    public static final String GATEWAY_INTERNAL_SSL_COMMON_NAME = "gateway.internal.ssl.common_name";
    /**
     * Guava's ImmutableSet holds these 19 service names and iterates them in the order listed;
     * add, remove and clear throw UnsupportedOperationException. Entries are bare service names
     * rather than keys, so a membership test needs the name alone, for example gateway rather than
     * worker0.gateway.port.
     */
    public static final Set<String> GATEWAY_WATCHED_SERVICES = ImmutableSet.of(
        "backgrounder", "dataserver", "vizqlserver", "vizportal",
        "gateway", "samlservice", "vizhub", "relationshipservice", "flowprocessor", "interactive", "apigateway",
        "contentexploration", "floweditor", "collections", "contentmetadata", "wkbkpersistence", "dataprofiling", "questron", "clustercontroller"
    );


    /**
     * This token key is also an entry of SERVICE_PASSWORD_KEYS.
     */
    public static final String GATEWAY_SG_LOGS_SESSION_TOKEN = "gateway.sg.logs.session_token";

    // Clustering
    public static final String CLUSTERCONTROLLER_ZK_CONNECTION_TIMEOUT = "clustercontroller.zk_connection_timeout_ms";
    public static final String CLUSTERCONTROLLER_ZK_PASSWORD = "clustercontroller.zookeeper.password";
    /**
     * The connection and session timeout keys both end in _ms in their strings.
     */
    public static final String CLUSTERCONTROLLER_ZK_SESSION_TIMEOUT = "clustercontroller.zk_session_timeout_ms";
    public static final String CLUSTERCONTROLLER_ZK_USERNAME = "clustercontroller.zookeeper.username";

    // ZkMTLS
    public static final String ZOOKEEPER_MTLS_FEATURE_FLAG = "features.ZkMTLS";
    /**
     * Each of the six client and server certificate, key and password keys also has a previous.
     * and a pending. variant, eighteen keys in all. Every variant is the current key with that
     * prefix added: previous.zookeeper.client.certificate is previous. followed by the value of
     * ZOOKEEPER_CLIENT_CERTIFICATE.
     */
    public static final String ZOOKEEPER_CLIENT_CERTIFICATE = "zookeeper.client.certificate";
    public static final String ZOOKEEPER_CLIENT_KEY = "zookeeper.client.key";
    public static final String ZOOKEEPER_CLIENT_PASSWORD = "zookeeper.client.password";
    public static final String ZOOKEEPER_SERVER_CERTIFICATE = "zookeeper.server.certificate";
    public static final String ZOOKEEPER_SERVER_KEY = "zookeeper.server.key";
    public static final String ZOOKEEPER_SERVER_PASSWORD = "zookeeper.server.password";
    public static final String PREVIOUS_ZOOKEEPER_CLIENT_CERTIFICATE = "previous.zookeeper.client.certificate";
    public static final String PREVIOUS_ZOOKEEPER_CLIENT_KEY = "previous.zookeeper.client.key";
    public static final String PREVIOUS_ZOOKEEPER_CLIENT_PASSWORD = "previous.zookeeper.client.password";
    public static final String PREVIOUS_ZOOKEEPER_SERVER_CERTIFICATE = "previous.zookeeper.server.certificate";
    public static final String PREVIOUS_ZOOKEEPER_SERVER_KEY = "previous.zookeeper.server.key";
    public static final String PREVIOUS_ZOOKEEPER_SERVER_PASSWORD = "previous.zookeeper.server.password";
    public static final String PENDING_ZOOKEEPER_CLIENT_CERTIFICATE = "pending.zookeeper.client.certificate";
    public static final String PENDING_ZOOKEEPER_CLIENT_KEY = "pending.zookeeper.client.key";
    public static final String PENDING_ZOOKEEPER_CLIENT_PASSWORD = "pending.zookeeper.client.password";
    public static final String PENDING_ZOOKEEPER_SERVER_CERTIFICATE = "pending.zookeeper.server.certificate";
    public static final String PENDING_ZOOKEEPER_SERVER_KEY = "pending.zookeeper.server.key";
    public static final String PENDING_ZOOKEEPER_SERVER_PASSWORD = "pending.zookeeper.server.password";
    /**
     * The keystore and truststore keys name file paths and store passwords. They are separate from
     * the certificate, key and password keys above and have no previous or pending variants.
     */
    public static final String ZOOKEEPER_CLIENT_KEYSTORE_FILEPATH = "zookeeper.client.keystore.filepath";
    public static final String ZOOKEEPER_CLIENT_KEYSTORE_PASSWORD = "zookeeper.client.keystore.password";
    public static final String ZOOKEEPER_SERVER_KEYSTORE_FILEPATH = "zookeeper.server.keystore.filepath";
    public static final String ZOOKEEPER_SERVER_KEYSTORE_PASSWORD = "zookeeper.server.keystore.password";
    public static final String ZOOKEEPER_TRUSTSTORE_FILEPATH = "zookeeper.truststore.filepath";
    public static final String ZOOKEEPER_TRUSTSTORE_PASSWORD = "zookeeper.truststore.password";
    public static final String ZOOKEEPER_REQUIRE_SECURE_CLIENT_CONNECTIONS = "zookeeper.server.require_secure_client_connections";
    /**
     * Unlike most keys here, the last segment is written in camelCase, and Java string comparison
     * is case-sensitive, so a lookup has to match portUnification exactly.
     */
    public static final String ZOOKEEPER_PORT_UNIFICATION = "zookeeper.config.portUnification";
    public static final String ZOOKEEPER_CLIENT_PORT_UNIFICATION = "zookeeper.config.client.portUnification";

    // ThriftMTLS
    public static final String THRIFT_MTLS_FEATURE_FLAG = "features.ThriftMTLS";
    /**
     * The keystore and truststore paths, the key and certificate bytes, and the three secrets all
     * share the thrift.mtls. prefix, apart from the features.ThriftMTLS flag above them.
     */
    public static final String THRIFT_MTLS_KEYSTORE_FILEPATH = "thrift.mtls.keystore.filepath";
    public static final String THRIFT_MTLS_TRUSTSTORE_FILEPATH = "thrift.mtls.truststore.filepath";
    public static final String THRIFT_MTLS_PRIVATE_KEY_BYTES = "thrift.mtls.key.bytes";
    public static final String THRIFT_MTLS_PUBLIC_CERT_BYTES = "thrift.mtls.cert.bytes";
    public static final String THRIFT_MTLS_PRIVATE_KEY_PASSPHRASE = "thrift.mtls.key.passphrase";
    public static final String THRIFT_MTLS_KEYSTORE_PASSWORD = "thrift.mtls.keystore.password";
    public static final String THRIFT_MTLS_TRUSTSTORE_PASSWORD = "thrift.mtls.truststore.password";

    // Metrics
    public static final String METRICS_SERVICE_SSL_KEY_STORE_PATH = "metricsservices.ssl.key-store-path";
    /**
     * These metrics keys use hyphens inside the last segment, such as key-store-password, where
     * most keys in this class use underscores or dots, so a lookup needs the exact spelling.
     */
    public static final String METRICS_SERVICE_SSL_KEY_STORE_PASSWORD = "metricsservices.ssl.key-store-password";
    public static final String METRICS_SERVICE_SSL_KEY_STORE_TYPE = "metricsservices.ssl.key-store-type";
    /**
     * The key store has both a path key and a bytes key, while the trust store below has only a
     * path, a password and a type.
     */
    public static final String METRICS_SERVICE_SSL_KEY_STORE_BYTES = "metricsservices.ssl.key-store-bytes";
    public static final String METRICS_SERVICE_SSL_TRUST_STORE_PATH = "metricsservices.ssl.trust-store-path";
    public static final String METRICS_SERVICE_SSL_TRUST_STORE_PASSWORD = "metricsservices.ssl.trust-store-password";
    public static final String METRICS_SERVICE_SSL_TRUST_STORE_TYPE = "metricsservices.ssl.trust-store-type";
    public static final String METRICS_SERVICE_GATEWAY_HOST = "metricsservices.gateway.host";

    // Zookeeper
    public static final String COORDINATION_SERVICE_HOSTS = "coordinationservice.hosts";
    /**
     * With index 2 this yields coordinationservice.hosts2. The number follows hosts with no dot,
     * so the result starts with the whole COORDINATION_SERVICE_HOSTS string, and a prefix test on
     * that key also accepts these indexed keys.
     */
    public static final String COORDINATIONSERVICE_HOSTS_FORMAT = "coordinationservice.hosts%d";
    public static final String COORDINATIONSERVICE_PRODUCTION_ENSEMBLE_ID = "coordinationservice.production.ensemble_id";
    public static final String ZOOKEEPER_HOSTED = "zookeeper.hosted";
    /**
     * zookeeper.hosts and zookeeper.hosted above are distinct keys that differ only in their last
     * letters.
     */
    public static final String ZOOKEEPER_HOSTS = "zookeeper.hosts";
    public static final String FILESTORE_ENABLED = "filestore.enabled";
    public static final String FILESTORE_ZOOKEEPER_PASSWORD = "filestore.zookeeper.password";
    public static final String CFS_ZOOKEEPER_PASSWORD = "clientfileservice.zookeeper.password";
    public static final String SEARCHSERVER_ZOOKEEPER_PASSWORD = "searchserver.zookeeper.password";
    /**
     * The search server ZooKeeper password follows the same previous./pending. prefix scheme as
     * the ZooKeeper certificate keys.
     */
    public static final String PREVIOUS_SEARCHSERVER_ZOOKEEPER_PASSWORD = "previous.searchserver.zookeeper.password";
    public static final String PENDING_SEARCHSERVER_ZOOKEEPER_PASSWORD = "pending.searchserver.zookeeper.password";
    public static final String CFS_ZOOKEEPER_USERNAME = "clientfileservice.zookeeper.username";

    // Postgres
    public static final String JDBC_USERNAME = "jdbc.username";
    /**
     * None of the jdbc.* or relationship.jdbc.* passwords in this group appears in
     * SERVICE_PASSWORD_KEYS.
     */
    public static final String JDBC_PASSWORD = "jdbc.password";
    public static final String JDBC_ADMIN_VIEWS_USERNAME = "jdbc.admin_views_username";
    public static final String JDBC_ADMIN_VIEWS_PASSWORD = "jdbc.admin_views_password";
    public static final String JDBC_SERVER_ADMIN_VIEWS_USERNAME = "jdbc.server_admin_views_username";
    public static final String JDBC_SERVER_ADMIN_VIEWS_PASSWORD = "jdbc.server_admin_views_password";
    public static final String RELATIONSHIP_JDBC_USERNAME = "relationship.jdbc.app.username";
    public static final String RELATIONSHIP_JDBC_PASSWORD = "relationship.jdbc.app.password";

    // Redis
    public static final String REDIS_PASSWORD = "redis.password";
    /**
     * The value ends in _s, unlike the _ms timeouts used for the cluster controller.
     */
    public static final String REDIS_CONNECTION_TIMEOUT = "redis.connection_timeout_s";

    // Service RunAs
    public static final String SERVICE_RUNAS_USERNAME = "service.runas.username";
    public static final String SERVICE_RUNAS_PASSWORD = "service.runas.password";

    // wgserver
    public static final String WGSERVER_DOMAIN_DEFAULT = "wgserver.domain.default";

    // Directory Constants
    public static final String INSTALL_DIR = "install.dir";

    // grpc
    public static final String CACHE_SERVER_HOSTS = "cacheserver.hosts";
    /**
     * Each secret has an _alternate partner key below. SERVICE_PASSWORD_KEYS lists the request and
     * response secrets but not the two alternates, so code walking that array does not reach them.
     */
    public static final String GRPC_REQUEST_SECRET = "grpc.request.secret";
    public static final String GRPC_RESPONSE_SECRET = "grpc.response.secret";
    public static final String GRPC_REQUEST_SECRET_ALTERNATE = "grpc.request.secret_alternate";
    public static final String GRPC_RESPONSE_SECRET_ALTERNATE = "grpc.response.secret_alternate";

    public static final String SITE_SAML_ENABLED = "wgserver.site_saml.enabled";

    // Localization
    public static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            new Locale("en").getLanguage(),
            new Locale("de").getLanguage(),
            new Locale("es").getLanguage(),
            new Locale("fr").getLanguage(),
            new Locale("it").getLanguage(),
            new Locale("ja").getLanguage(),
            new Locale("ko").getLanguage(),
            new Locale("pt").getLanguage(),
            new Locale("zh").getLanguage(),

            "en_GB",
            "zh_TW"
    );

    /**
     * These entries use the same language_COUNTRY form as the en_GB and zh_TW entries of
     * SUPPORTED_LANGUAGES above. That list's other nine entries come from Locale.getLanguage(),
     * which returns the lowercase code, for example en. Neither zh_HK nor zh_MO is in
     * SUPPORTED_LANGUAGES. Arrays.asList gives a fixed-size list: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> TRADITIONAL_CHINESE_FALLBACK_LANGUAGES = Arrays.asList("zh_HK", "zh_MO");

    public static final String COLUMBO_FEATURE_FLAG = "features.Columbo";
    public static final String COLUMBO_DEFAULT_INSTANCES = "servicediscovery.grpc.include.default";

    /**
     * These values are capitalized, unlike the dotted lowercase keys elsewhere, and Java string
     * comparison is case-sensitive, so they have to be used exactly as written.
     */
    public static final String K8S_SERVICEREGISTRY = "K8s.ServiceRegistry";
    public static final String EXTERNALSERVICES_SERVICEREGISTRY = "ExternalServices.ServiceRegistry";

    /**
     * The init password is one of the entries of SERVICE_PASSWORD_KEYS; the init user and root
     * certificate file keys are not.
     */
    public static final String HYPER_CONNECTION_INIT_PASSWORD = "hyper.connection.init_password";
    public static final String HYPER_CONNECTION_INIT_USERNAME = "hyper.connection.init_user";
    public static final String HYPER_CONNECTION_SSL_ROOT_CERT_FILE = "hyper.connection.ssl.root_cert_file";

    /**
     * The string is hyper_standalone.health.enabled, which is the key that any code using this
     * constant reads or writes.
     */
    public static final String HYPER_STANDALONE_V2 = "hyper_standalone.health.enabled";
    public static final String HYPER_STANDALONE_CONSISTENT_HASHING = "hyper_standalone.consistent_hashing.enabled";
    public static final String HYPER_HUNG_DETECTION = "features.Hyper_HungDetection";
    public static final String HYPER_FORCE_TCP_HEALTH_CHECK = "hyper.force.tcp_healthcheck";

    public static final String HYPER_ONPREM_SSL_FEATURE_FLAG = "features.Hyper_EnableTLSForOnPrem";

    // SearchServer
    public static final String SEARCHSERVER_USERNAME = "searchserver.client.username";
    public static final String SEARCHSERVER_PASSWORD = "searchserver.client.password";
    /**
     * The client username and password each have previous. and pending. variants built the same
     * way as the ZooKeeper ones. Of the plain password's three keys, only the current one is in
     * SERVICE_PASSWORD_KEYS.
     */
    public static final String PREVIOUS_SEARCHSERVER_USERNAME = "previous.searchserver.client.username";
    public static final String PREVIOUS_SEARCHSERVER_PASSWORD = "previous.searchserver.client.password";
    public static final String PENDING_SEARCHSERVER_USERNAME = "pending.searchserver.client.username";
    public static final String PENDING_SEARCHSERVER_PASSWORD = "pending.searchserver.client.password";
    public static final String SEARCHSERVER_CLIENT_RESTRICTED_USERNAME = "searchserver.client.restricted.username";
    public static final String SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD = "searchserver.client.restricted.password";
    /**
     * Unlike the plain client password, all three restricted password keys, current, previous and
     * pending, are entries of SERVICE_PASSWORD_KEYS.
     */
    public static final String PREVIOUS_SEARCHSERVER_CLIENT_RESTRICTED_USERNAME = "previous.searchserver.client.restricted.username"; 
    public static final String PREVIOUS_SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD = "previous.searchserver.client.restricted.password"; 
    public static final String PENDING_SEARCHSERVER_CLIENT_RESTRICTED_USERNAME = "pending.searchserver.client.restricted.username"; 
    public static final String PENDING_SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD = "pending.searchserver.client.restricted.password"; 
    public static final String SEARCHSERVER_SSL_KEY_PASSPHRASE = "searchserver.ssl.key.passphrase";
    public static final String SEARCHSERVER_SSL_KEY_FILEBYTES = "searchserver.ssl.key.file_bytes";
    public static final String SEARCHSERVER_SSL_CERT_BYTES = "searchserver.ssl.cert.bytes";  
    public static final String SEARCHSERVER_ZOOKEEPER_CHROOT = "searchserver.zookeeper.chroot";
    /**
     * The truststore path key is searchserver.ssl.truststore, while its password key below is
     * searchserver.truststore.password with no ssl segment, so the two cannot be derived from each
     * other.
     */
    public static final String SEARCHSERVER_TRUSTSTORE_PATH = "searchserver.ssl.truststore";
    public static final String SEARCHSERVER_TRUSTSTORE_PASSWORD = "searchserver.truststore.password";
    public static final String SEARCHSERVER_KEYSTORE_PASSWORD = "searchserver.keystore.password";


    public static final String SOLR_SSL_FEATURE_FLAG = "features.SolrSSL";

    /**
     * Unlike most constants here, this is a shard name value rather than a configuration key.
     */
    public static final String SOLR_SHARD_NAME = "shard1";
    public static final String SEARCHSERVER_ORCHESTRATOR_REBALANCE_LEADERS = "searchserver.orchestrator.rebalanceleaders";

    public static final String HOSTEDCOMMANDER_SEARCHSERVER_ADDITIONAL_COLLECTIONS = "hostedcommander.searchserver.additional_collections_to_create";

    /**
     * Built once, when the class initializes, from Core.values(), with one element for each
     * distinct toString() result, so two constants that print the same text produce a single
     * entry. Collectors.toSet() promises no particular set type, mutability or iteration order, so
     * callers should treat the set as unordered.
     */
    public static final Set<String> SOLR_CORES = Arrays.stream(Core.values())
            .map(Core::toString)
            .collect(Collectors.toSet());
        

    // Zookeeper Auth
    public static final String ZK_AUTH_FEATURE_FLAG = "features.ZkAuth";

    // Tomcat
    public static final String TOMCAT_CONTAINER_MANAGER_USERNAME = "tomcatcontainer.manager.username";
    /**
     * The manager password is an entry of SERVICE_PASSWORD_KEYS; the username is not.
     */
    public static final String TOMCAT_CONTAINER_MANAGER_PASSWORD = "tomcatcontainer.manager.password";

    // RemoteAgent
    public static final String REMOTEAGENTSERVER_KEEPALIVE_PATH_PREFIX = "remoteagentserver.rest.path.prefix";
    public static final String REMOTEAGENTSERVER_KEEPALIVE_PATH = "remoteagentserver.rest.keepalive.path";
    /**
     * The value is remoteagentserver.port, with no keepalive segment, so this is the same key as
     * any other code reading remoteagentserver.port.
     */
    public static final String REMOTEAGENTSERVER_KEEPALIVE_PORT = "remoteagentserver.port";
    /**
     * The keepalive timeout key ends in _ms.
     */
    public static final String REMOTEAGENTSERVER_KEEPALIVE_TIMEOUT = "remoteagentserver.rest.keepalive.timeout_ms";

    // TSM
    public static final String TSM_SKIP_PORT_SELECTION = "tsm.skip_port_selection";

    public static final String PUBLIC_ENABLED_FLAG = "public.enabled";
    public static final String SAAS_ENABLED_FLAG = "saas.enabled";

    // Content Exploration
    public static final String CONTENT_EXPLORATION_DEPLOY_FLAG = "features.DeployCRASS";

    // Marks whether the server configuration is in development mode.
    public static final String DEVELOPMENT_MODE = "development_mode";

    /**
     * This key and VIZPORTAL_SECRET_KEY make up SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR further
     * down.
     */
    public static final String DATASERVER_SECRET_KEY = "dataserver.secret_key";

    public static final String ELASTICSERVER_USERNAME = "elasticserver.client.username";
    public static final String ELASTICSERVER_PASSWORD = "elasticserver.client.password";
    /**
     * The root certificate has both a file-path key here and a bytes key below. Only the bytes key
     * is in ELASTICSERVER_SSL_KEYS.
     */
    public static final String ELASTICSERVER_ROOT_CERT_PATH = "elasticserver.ssl.root.cert.file";
    public static final String ELASTICSERVER_SSL_FEATURE_FLAG = "features.ElasticSearchSSL";
    public static final String ELASTICSERVER_ROOT_CERT_BYTES = "elasticserver.ssl.root.cert.bytes";
    public static final String ELASTICSERVER_ROOT_KEY_BYTES = "elasticserver.ssl.root.key.file_bytes";
    public static final String ELASTICSERVER_NODE_CERT_BYTES = "elasticserver.ssl.node.cert.bytes";
    public static final String ELASTICSERVER_NODE_KEY_BYTES = "elasticserver.ssl.node.key.file_bytes"; 
    public static final String ELASTICSERVER_ADMIN_CERT_BYTES = "elasticserver.ssl.admin.cert.bytes";
    public static final String ELASTICSERVER_ADMIN_KEY_BYTES = "elasticserver.ssl.admin.key.file_bytes"; 
    /**
     * Lists the six byte keys in pairs, certificate first and then private key, for root, node and
     * admin. The root cert path and the SSL flag are not included. final fixes only the reference,
     * so every reader shares these six slots, and a write to any of them is seen by all readers.
     */
    public static final String[] ELASTICSERVER_SSL_KEYS = { 
                ELASTICSERVER_ROOT_CERT_BYTES,
                ELASTICSERVER_ROOT_KEY_BYTES,
                ELASTICSERVER_NODE_CERT_BYTES,
                ELASTICSERVER_NODE_KEY_BYTES,
                ELASTICSERVER_ADMIN_CERT_BYTES,
                ELASTICSERVER_ADMIN_KEY_BYTES};

    /**
     * Each elasticserver.* key above has an indexandsearchserver.* counterpart here with only the
     * leading segment changed, for example indexandsearchserver.ssl.root.cert.bytes against
     * elasticserver.ssl.root.cert.bytes.
     */
    public static final String OPENSEARCH_ENABLED = "features.OpenSearchEnabled";
    public static final String INDEXANDSEARCHSERVER_USERNAME = "indexandsearchserver.client.username";
    public static final String INDEXANDSEARCHSERVER_PASSWORD = "indexandsearchserver.client.password";
    public static final String INDEXANDSEARCHSERVER_ROOT_CERT_PATH = "indexandsearchserver.ssl.root.cert.file";
    public static final String INDEXANDSEARCHSERVER_ROOT_CERT_BYTES = "indexandsearchserver.ssl.root.cert.bytes";
    public static final String INDEXANDSEARCHSERVER_ROOT_KEY_BYTES = "indexandsearchserver.ssl.root.key.file_bytes";
    public static final String INDEXANDSEARCHSERVER_NODE_CERT_BYTES = "indexandsearchserver.ssl.node.cert.bytes";
    public static final String INDEXANDSEARCHSERVER_NODE_KEY_BYTES = "indexandsearchserver.ssl.node.key.file_bytes"; 
    public static final String INDEXANDSEARCHSERVER_ADMIN_CERT_BYTES = "indexandsearchserver.ssl.admin.cert.bytes";
    public static final String INDEXANDSEARCHSERVER_ADMIN_KEY_BYTES = "indexandsearchserver.ssl.admin.key.file_bytes"; 
    /**
     * Uses the same order as ELASTICSERVER_SSL_KEYS, so a given index refers to the same role in
     * both arrays: index 2 is the node certificate in each.
     */
    public static final String[] INDEXANDSEARCHSERVER_SSL_KEYS = { 
                    INDEXANDSEARCHSERVER_ROOT_CERT_BYTES, 
                    INDEXANDSEARCHSERVER_ROOT_KEY_BYTES,
                    INDEXANDSEARCHSERVER_NODE_CERT_BYTES,
                    INDEXANDSEARCHSERVER_NODE_KEY_BYTES, 
                    INDEXANDSEARCHSERVER_ADMIN_CERT_BYTES,
                    INDEXANDSEARCHSERVER_ADMIN_KEY_BYTES 
    };    

    // MessageBus
    public static final String MESSAGE_BUS_ENABLED = "features.MessageBusEnabled";
    public static final String MESSAGE_BUS_PLATFORM_TYPE_KEY = "messagebus.platformType";
    /**
     * ACTIVE_MQ and SNS_SQS are upper-case values rather than dotted keys, unlike
     * MESSAGE_BUS_PLATFORM_TYPE_KEY above them.
     */
    public static final String MESSAGE_BUS_PLATFORM_TYPE_ACTIVEMQ = "ACTIVE_MQ";
    public static final String MESSAGE_BUS_PLATFORM_TYPE_SNSSQS = "SNS_SQS";

    // ActiveMQ
    public static final String ACTIVEMQ_FEATURE_FLAG = "features.ActiveMQ";
    public static final String ACTIVEMQ_SERVER_OPTS = "activemqserver.vmopts";
    public static final String ACTIVEMQ_SERVER_SSL_VM_OPTS = "activemqserver.ssl.vmopts";
    public static final String ACTIVEMQ_SERVER_WEBCONSOLE_PASSWORD = "activemqserver.webconsole.password";
    /**
     * The broker and client each have a keystore file, keystore password, truststore file and
     * truststore password, and every one of those keys sits under activemqserver.ssl.
     */
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_KEYSTORE_FILE = "activemqserver.ssl.broker.keystore.file";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_KEYSTORE_FILE = "activemqserver.ssl.client.keystore.file";
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_KEYSTORE_PASSWORD = "activemqserver.ssl.broker.keystore.password";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_KEYSTORE_PASSWORD = "activemqserver.ssl.client.keystore.password";
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_TRUSTSTORE_FILE = "activemqserver.ssl.broker.truststore.file";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_TRUSTSTORE_FILE = "activemqserver.ssl.client.truststore.file";
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_TRUSTSTORE_PASSWORD = "activemqserver.ssl.broker.truststore.password";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_TRUSTSTORE_PASSWORD = "activemqserver.ssl.client.truststore.password";
    /**
     * These byte keys end in .key.bytes and .cert.bytes, not .key.file_bytes as in the JMX and
     * search server groups.
     */
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_CERT_BYTES = "activemqserver.ssl.broker.cert.bytes";
    public static final String ACTIVEMQ_SERVER_SSL_BROKER_KEY_BYTES = "activemqserver.ssl.broker.key.bytes";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_CERT_BYTES = "activemqserver.ssl.client.cert.bytes";
    public static final String ACTIVEMQ_SERVER_SSL_CLIENT_KEY_BYTES = "activemqserver.ssl.client.key.bytes";
    /**
     * Holds only the four cert and key byte keys, broker first and then client. The four store
     * passwords are in SERVICE_PASSWORD_KEYS instead, and the store file keys are in neither
     * array.
     */
    public static final String[] ACTIVEMQ_SERVER_SSL_SETUP_KEYS = {
                    ACTIVEMQ_SERVER_SSL_BROKER_CERT_BYTES,
                    ACTIVEMQ_SERVER_SSL_BROKER_KEY_BYTES,
                    ACTIVEMQ_SERVER_SSL_CLIENT_CERT_BYTES,
                    ACTIVEMQ_SERVER_SSL_CLIENT_KEY_BYTES};

    public static final String NO_TABSVC_ON_LINUX_FEATURE_FLAG = "features.TsmNoTabsvcOnLinux";
    public static final String CONTROLLER_HA_FEATURE_FLAG = "features.ControllerHA";

    public static final String FEATURES_TSM_EXTENDED_JOB_PROGRESS = "features.TsmExtendedJobProgress";

    public static final String EXTERNAL_SERVICES_FEATURE_FLAG = "features.ExternalServices";
    public static final String EXTERNAL_SERVICES_AGENT_STATUS_MONITORING_ENABLED = "tabadminagent.externalservice.status_monitoring.enabled";

    public static final String EXTERNAL_POSTGRES_ENABLED = "external.service.pgsql.enabled";
    public static final String EXTERNAL_POSTGRES_FLAVOR = "external.service.pgsql.flavor";

    // NATS
    public static final String NATS_FEATURE_FLAG = "features.NATS";
    /**
     * nats.enabled is a setting key, separate from the features.NATS flag above; it is also a
     * member of ITMB_FEATURES below.
     */
    public static final String NATS_ENABLED = "nats.enabled";
    /**
     * A directory name value, not a configuration key.
     */
    public static final String NATS_ROOT_DIR_NAME = "tableau_data";
    public static final String SOS_FILESYSTEM_DIR = "sos.provider.fileSystem.dir";
    /**
     * Kept as a regex string, not a compiled Pattern, so a caller needs Pattern.compile or
     * String.matches to use it. The dots are escaped and match only literal dots, while the greedy
     * middle may itself contain dots: sos.type.a.b.primary matches as a whole.
     */
    public static final String SOS_PRIMARY_TYPE_REGEX = "sos\\.type\\..*\\.primary";
    public static final String NATS_ACTIVE_STATUS_CHECK_ENABLED = "nats.active_status_check.enabled";
    /**
     * The retry wait is in .sec and the timeout in .ms, going by each key's suffix.
     */
    public static final String NATS_ACTIVE_STATUS_CHECK_RETRIES = "nats.active_status_check.retries";
    public static final String NATS_ACTIVE_STATUS_CHECK_RETRY_WAIT_SEC = "nats.active_status_check.retry_wait.sec";
    public static final String NATS_ACTIVE_STATUS_CHECK_TIMEOUT_MS = "nats.active_status_check.timeout.ms";

    // Smart Gateway
    public static final String SG_ENABLED = "gateway.sg.enabled";
    public static final String SG_GATEWAYS = "gateway.sg.gateways";
    /**
     * The status timeout key ends in _ms, in line with the other millisecond keys.
     */
    public static final String SG_STATUS_TIMEOUT = "gateway.sg.status.timeout_ms";
    public static final String SG_STATUS_MAX_CONNECTIONS = "gateway.sg.status.max_connections";
    public static final String TSIG_CONFIG_PROXY_TLS_OPTIONAL = "gateway.tsig.proxy_tls_optional";
    public static final String TSIG_CONFIG_ENABLED = "gateway.tsig.config";
    public static final String TSIG_CONFIG_PROXY_TLS_ALREADY = "gateway.tsig.proxy_tls_already";

    // Kubernetes Service Discovery Bridge
    public static final String KUBERNETES_SERVICE_DISCOVERY_BRIDGE = "features.KubernetesServiceDiscoveryBridge";



    // ITMB - Internal Tableau Message Bus
    public static Set<String> ITMB_FEATURES = ImmutableSet.of(
            NATS_ENABLED,
            EXTERNAL_POSTGRES_ENABLED
            );

    public static final String STATUS_BASED_RECONCILIATION_FEATURE_FLAG = "features.ServiceStatusReconciliation";

    public static final String FEATURES_TSM_SHARE_PRODUCT_USAGE_DATA = "features.TsmShareProductUsageData";
    /**
     * The features.* flag above it and this shareproductusagedata.* setting are two separate keys.
     */
    public static final String SHARE_PRODUCT_USAGE_DATA_ENABLED = "shareproductusagedata.enabled";

    public static final String FEATURES_PRODUCT_USAGE_CLUSTER_ID = "features.UniqueClusterIdentifier";
    /**
     * Distinct from the cluster.id key near the top of the class.
     */
    public static final String PRODUCT_USAGE_CLUSTER_ID = "shareproductusagedata.cluster.id";
    public static final String ERROR_REPORTING_TOOL = "features.UpgradesErrorReportingTool";

    public static final String TAG_FEATURE_FLAG = "features.TableauAPIGateway";
    public static final String APIGATEWAY_SSL_KEY_PASSPHRASE = "apigateway.ssl.key.passphrase";
    public static final String APIGATEWAY_SSL_KEY_FILE_BYTES = "apigateway.ssl.key.file_bytes";
    public static final String APIGATEWAY_SSL_CERT_BYTES = "apigateway.ssl.cert.bytes";
    public static final String APIGATEWAY_SSL_TRUSTSTORE_PASSWORD = "apigateway.ssl.truststore.password";
    
    // Topology
    public static final String TOPOLOGY_RESOLVE_ENABLED = "topology.resolve_enabled";

    public static final String FEATURES_SYNC_INTERACTIVE_TO_VIZPORTAL_CONTAINER = "features.SyncInteractiveToVizportalContainer";
    public static final String FEATURES_SYNC_BACKGROUNDER_TO_BACKGROUND_CONTAINER = "features.SyncBackgrounderToBackgroundContainer";
    /**
     * Written in camelCase with no dots, unlike most keys here.
     */
    public static final String MAX_STATUS_INTERVAL_SECONDS = "maxStatusIntervalSeconds";

    /**
     * The unit appears in full as .seconds in this key.
     */
    public static final String CONTROLAPP_CONFIGURE_TIMEOUT_SECONDS = "controlapp.configure.timeout.seconds";

    public static final String SCHEDULE_SERVICES_FEATURE_FLAG = "features.TsmSchedules";

    public static final String JOB_ARGS_ENCRYPTION_FLAG = "features.JobArgEncryption";

    // Enables the internal GraphQL endpoint.
    public static final String INTERNAL_GRAPHQL_ENDPOINT_ENABLED = "features.InternalGraphQLEndpoint";
    /**
     * The value sits under saas., not remoteagentserver., so a lookup by the remoteagentserver.
     * prefix does not include it.
     */
    public static final String REMOTE_AGENT_SERVER_ENABLED = "saas.bridge.enabled";
    public static final String EDGE_POOL_REGISTRY_ENABLED = "vizportal.edgepoolregistry.server.enabled";
    public static final String ASSET_KEYS_AS_CONFIG_SECRETS_IN_TOL = "features.AssetKeysNotInPodSettingsInTOL";

    /**
     * The relationship service, vizportal metadata API and backgrounder metadata API groups each
     * have passphrase, key bytes, cert bytes and truststore password keys. The recommendations
     * group has no truststore password key.
     */
    public static final String RELATIONSHIP_SERVICE_SSL_KEY_PASSPHRASE = "relationshipservice.ssl.key.passphrase";
    public static final String RELATIONSHIP_SERVICE_SSL_KEY_FILE_BYTES = "relationshipservice.ssl.key.file_bytes";
    public static final String RELATIONSHIP_SERVICE_SSL_CERT_BYTES = "relationshipservice.ssl.cert.bytes";
    public static final String RELATIONSHIP_SERVICE_SSL_TRUSTSTORE_PASSWORD = "relationshipservice.ssl.truststore.password";

    public static final String RECOMMENDATIONS_SSL_KEY_PASSPHRASE = "recommendations.ssl.key.passphrase";
    public static final String RECOMMENDATIONS_SSL_KEY_FILE_BYTES = "recommendations.ssl.key.file_bytes";
    public static final String RECOMMENDATIONS_SSL_CERT_BYTES = "recommendations.ssl.cert.bytes";

    /**
     * The service prefix here contains hyphens, vizportal-metadata-api, so it is not the same
     * namespace as the vizportal.* keys.
     */
    public static final String VIZPORTAL_METADATA_API_SSL_KEY_PASSPHRASE = "vizportal-metadata-api.ssl.key.passphrase";
    public static final String VIZPORTAL_METADATA_API_SSL_KEY_FILE_BYTES = "vizportal-metadata-api.ssl.key.file_bytes";
    public static final String VIZPORTAL_METADATA_API_SSL_CERT_BYTES = "vizportal-metadata-api.ssl.cert.bytes";
    public static final String VIZPORTAL_METADATA_API_SSL_TRUSTSTORE_PASSWORD = "vizportal-metadata-api.ssl.truststore.password";
    /**
     * This key and DATASERVER_SECRET_KEY make up SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR below.
     */
    public static final String VIZPORTAL_SECRET_KEY = "vizportal.secret_key";

    public static final String BACKGROUNDER_METADATA_API_SSL_KEY_PASSPHRASE = "backgrounder-metadata-api.ssl.key.passphrase";
    public static final String BACKGROUNDER_METADATA_API_SSL_CERT_BYTES = "backgrounder-metadata-api.ssl.cert.bytes";
    public static final String BACKGROUNDER_METADATA_API_SSL_KEY_FILE_BYTES = "backgrounder-metadata-api.ssl.key.file_bytes";
    public static final String BACKGROUNDER_METADATA_API_SSL_TRUSTSTORE_PASSWORD = "backgrounder-metadata-api.ssl.truststore.password";

    public static final String ASSETKEYS_CONFIG = "AssetKeys";
    // Service password and secret settings
    public static final String[] SERVICE_PASSWORD_KEYS = {
            GRPC_REQUEST_SECRET,
            GRPC_RESPONSE_SECRET,
            HYPER_CONNECTION_INIT_PASSWORD,
            TOMCAT_CONTAINER_MANAGER_PASSWORD,
            ELASTICSERVER_PASSWORD,
            SEARCHSERVER_PASSWORD,
            SEARCHSERVER_SSL_KEY_PASSPHRASE,
            SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD,
            PREVIOUS_SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD,
            PENDING_SEARCHSERVER_CLIENT_RESTRICTED_PASSWORD,
            "server.ssl.key.passphrase",
            REDIS_PASSWORD,
            ACTIVEMQ_SERVER_WEBCONSOLE_PASSWORD,
            JMX_USER_PASSWORD,
            ACTIVEMQ_SERVER_SSL_CLIENT_TRUSTSTORE_PASSWORD,
            ACTIVEMQ_SERVER_SSL_CLIENT_KEYSTORE_PASSWORD,
            ACTIVEMQ_SERVER_SSL_BROKER_TRUSTSTORE_PASSWORD,
            ACTIVEMQ_SERVER_SSL_BROKER_KEYSTORE_PASSWORD,
            INDEXANDSEARCHSERVER_PASSWORD,
            GATEWAY_SG_LOGS_SESSION_TOKEN
    };
    /**
     * Holds two keys, DATASERVER_SECRET_KEY and VIZPORTAL_SECRET_KEY. Neither is in
     * SERVICE_PASSWORD_KEYS above, which holds 20 entries, one of them the literal
     * server.ssl.key.passphrase with no constant of its own, so the two arrays share no entries.
     */
    public static final String[] SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR= {
        DATASERVER_SECRET_KEY,
        VIZPORTAL_SECRET_KEY
    };

    /**
     * Four username and password key pairs under augmented.jdbc.*; none of the four passwords is
     * an entry of SERVICE_PASSWORD_KEYS.
     */
    public static final String DATA_MONITORING_DATA_FETCHER_USER = "augmented.jdbc.datafetcher.username";
    public static final String DATA_MONITORING_INSIGHTS_USER = "augmented.jdbc.insightsfetcher.username";
    public static final String DATA_MONITORING_ANALYSER_USER = "augmented.jdbc.analyser.username";
    public static final String DATA_MONITORING_NO_PII_READER_USER = "augmented.jdbc.nopiireader.username";
    public static final String DATA_MONITORING_DATA_FETCHER_PASSWORD = "augmented.jdbc.datafetcher.password";
    public static final String DATA_MONITORING_INSIGHTS_PASSWORD = "augmented.jdbc.insightsfetcher.password";
    public static final String DATA_MONITORING_ANALYSER_PASSWORD = "augmented.jdbc.analyser.password";
    public static final String DATA_MONITORING_NO_PII_READER_PASSWORD = "augmented.jdbc.nopiireader.password";

    /**
     * Like every other string here, this holds only the key name, and no default value is kept
     * with it.
     */
    public static final String NETTY_MAXORDER="netty.maxorder";
}
