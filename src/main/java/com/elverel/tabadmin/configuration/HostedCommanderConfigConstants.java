package com.elverel.tabadmin.configuration;

/**
 * Describe the various configuration keys required by hosted Commander.
 */
public class HostedCommanderConfigConstants {

    // Identifies the pod the configuration is deployed into.
    public static final String POD_ID = "pod.id";

    // Identifies the universe the pod configuration is deployed into.
    public static final String POD_UNIVERSE = "pod.universe";

    // Identifies the domain the pod configuration is deployed into.
    public static final String POD_DOMAIN = "pod.domain";

    /**
     * Key names here are separate from their Java names; changing a string breaks existing stored
     * configurations even if the constant keeps its name.
     */
    public static final String POD_PROPERTY = "pod.property";

    // The interval in milliseconds to run the hosted commander periodic tasks
    public static final String TABADMIN_HOSTEDCOMMANDER_TASK_INTERVAL_MILLIS = "tabadmin.hostedcommader_task_interval_millis";

    // The artifact path of the file containing the most recent version number for the pod configuration
    public static final String VERSIONED_CONFIGURATION_REFERENCE_FILE_ARTIFACT_PATH = "tabadmin.configuration_version_artifactpath";

    public static final String TABADMIN_HOSTEDCOMMANDER_PORT = "hostedcommander.port";

    public static final String ARTIFACTORY_ENVIRONMENT_SETTINGS_PATH = "hostedcommander.artifactory.environment_path";

    // The artifact path of the file containing the most recent version number for the pod topology file.
    public static final String VERSIONED_TOPOLOGY_REFERENCE_FILE_ARTIFACT_PATH = "tabadmin.topology_version_artifactpath";

    // The list of services that we don't reimage/upgrade.
    public static final String PRESERVE_SERVICE_LIST = "hostedcommander.preserveServices";

    /**
     * Values are read as seconds, as the key name states.
     */
    public static final String STATE_MACHINE_TRIGGER_WAITING_TIME_OUT = "hostedcommander.stateMachineTriggerWaitTimeOutInSec";

    public static final String STATEMACHINE_STORE_SHUTDOWN_WAIT_TIME_IN_SEC = "hostedcommander.stateMachineStoreShutdownWaitTimeInSec";

    public static final String NODECACHE_TIME_TO_LIVE_IN_SEC = "hostedcommander.nodeCacheTimeToLiveInSec";

    // A location where the certificates for Tableau SSL endpoints can be found.
    public static final String SSL_CA_CERTS_PATH = "javax.net.ssl.trustStore";

    // setting to do hosted auto execution
    public static final String ZK_HOSTED_SETTING_AUTO_EXECUTION_ENABLED = "hostedcommander.autoWorkflowExecution";

    // Amazon RedShift properties
    public static final String AMAZON_REDSHIFT_JDBC_URL = "hostedcommander.telemetry.redshift.jdbcurl";
    public static final String AMAZON_REDSHIFT_USERNAME = "hostedcommander.telemetry.redshift.username";
    /**
     * The password is kept as a plain config key like the other settings here.
     */
    public static final String AMAZON_REDSHIFT_PASSWORD = "hostedcommander.telemetry.redshift.password";

    // AWS Elastic Load Balancer (ELB) name.
    public static final String AWS_ELB_NAME = "aws.elb_name";

    // AWS autoscaling groups of TSR haproxies. The string should be a comma separated list of auto scaling group names.
    public static final String AWS_ELB_HAPROXIES = "aws.haproxies";

    // Enables hosted commander API authentication
    public static final String HOSTEDCOMMANDER_API_AUTHENTICATION_ENABLED = "hostedcommander.api.authentication.enabled";

    // The table name which is stored API token
    public static final String HOSTEDCOMMANDER_API_AUTHENTICATION_TABLE_NAME = "hostedcommander.api.authentication.table.name";
}
