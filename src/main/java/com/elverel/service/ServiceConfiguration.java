package com.elverel.service;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

/**
 * The services a cluster can run, each with its service name, the key its settings start with in
 * the configuration, and how the topology configuration places it on the workers.
 */
public enum ServiceConfiguration
{
    /**
     * Arguments are service name, config key and placement type. Only ZOOKEEPER has a service name
     * that differs from its key.
     */
    ACTIVEMQ("activemqserver", "activemqserver", ConfigType.ENABLED),
    ALLEGRO("allegro", "allegro", ConfigType.ENABLED),
    ANALYTICSEXTENSIONS("analyticsextensions", "analyticsextensions", ConfigType.ENABLED),
    APIGATEWAY("apigateway", "apigateway", ConfigType.ENABLED),
    AUTHNSERVICE("authnservice", "authnservice", ConfigType.ENABLED),
    BACKGROUNDER("backgrounder", "backgrounder", ConfigType.PROCS),
    BACKUPRESTORE("backuprestore", "backuprestore", ConfigType.ENABLED),
    CACHESERVER("cacheserver", "cacheserver", ConfigType.PROCS),
    CLIENTFILESERVICE("clientfileservice", "clientfileservice", ConfigType.ENABLED),
    CLUSTERCONTROLLER("clustercontroller", "clustercontroller", ConfigType.ENABLED),
    COLLECTIONS("collections", "collections", ConfigType.ENABLED),
    CONTENTEXPLORATION("contentexploration", "contentexploration", ConfigType.ENABLED),
    CONTENTMETADATA("contentmetadata", "contentmetadata", ConfigType.PROCS),
    CONTENTPROVIDER("contentprovider", "contentprovider", ConfigType.ENABLED),
    CRASHREPORTING("crashreporting", "crashreporting", ConfigType.ENABLED),
    CREDENTIALSSERVICE("credentialsservice", "credentialsservice", ConfigType.ENABLED),
    DATABASEMAINTENANCE("databasemaintenance", "databasemaintenance", ConfigType.ENABLED),
    DATAPROFILING("dataprofiling", "dataprofiling", ConfigType.ENABLED),
    DATASERVER("dataserver", "dataserver", ConfigType.PROCS),
    EDGEPOOLREGISTRY("edgepoolregistry", "edgepoolregistry", ConfigType.ENABLED),
    ELASTICSERVER("elasticserver", "elasticserver", ConfigType.ENABLED),
    EXTCONTENTPROVIDER("extcontentprovider", "extcontentprovider", ConfigType.ENABLED),
    EXTENSIONSSERVER("extensionsserver", "extensionsserver", ConfigType.ENABLED),
    EXTRACTSERVICE("extractservice", "extractservice", ConfigType.ENABLED),
    FILESTORE("filestore", "filestore", ConfigType.ENABLED),
    FLOWEDITOR("floweditor", "floweditor", ConfigType.PROCS),
    FLOWMINERVA("flowminerva", "flowminerva", ConfigType.ENABLED),
    FLOWPROCESSOR("flowprocessor", "flowprocessor", ConfigType.PROCS),
    FLOWPROVIDER("flowprovider", "flowprovider", ConfigType.ENABLED),
    GATEWAY("gateway", "gateway", ConfigType.ENABLED),
    HOSTEDCOMMANDER("hostedcommander", "hostedcommander", ConfigType.ENABLED),
    HOSTEDPROXY("hostedproxy", "hostedproxy", ConfigType.ENABLED),
    HYPER("hyper", "hyper", ConfigType.ENABLED),
    INDEXANDSEARCHSERVER("indexandsearchserver", "indexandsearchserver", ConfigType.ENABLED),
    INTERACTIVE("interactive", "interactive", ConfigType.PROCS),
    LENSPROVIDER("lensprovider", "lensprovider", ConfigType.ENABLED),
    LICENSESERVICE("licenseservice", "licenseservice", ConfigType.ENABLED),
    LICENSINGASASERVICE("licensingasaservice", "licensingasaservice", ConfigType.ENABLED),
    MESSAGEBUS("messagebus", "messagebus", ConfigType.ENABLED),
    METRICS("metrics", "metrics", ConfigType.ENABLED),
    MINERVA("minerva", "minerva", ConfigType.ENABLED),
    NLP("nlp", "nlp", ConfigType.PROCS),
    NONINTERACTIVE("noninteractive", "noninteractive", ConfigType.PROCS),
    /**
     * The only HOST entry, so HOST_BASED_CONFIGURATIONS holds just PGSQL. Enum constants are
     * created before the static sets, which lets that set read values().
     */
    PGSQL("pgsql", "pgsql", ConfigType.HOST),
    PREDICTIVEMODELING("predictivemodeling", "predictivemodeling", ConfigType.ENABLED),
    PUBLISHEDCONNECTIONS("publishedconnections", "publishedconnections", ConfigType.ENABLED),
    QUERYGATEWAY("querygateway", "querygateway", ConfigType.ENABLED),
    QUERYPOLICY("querypolicy", "querypolicy", ConfigType.PROCS),
    QUESTRON("questron", "questron", ConfigType.ENABLED),
    RECOMMENDATIONS("recommendations", "recommendations", ConfigType.ENABLED),
    RELATIONSHIPINGESTOR("relationshipingestor", "relationshipingestor", ConfigType.ENABLED),
    RELATIONSHIPSERVICE("relationshipservice", "relationshipservice", ConfigType.ENABLED),
    REMOTEAGENTSERVER("remoteagentserver", "remoteagentserver", ConfigType.ENABLED),
    SAMLSERVICE("samlservice", "samlservice", ConfigType.ENABLED),
    SCHEDULING("scheduling", "scheduling", ConfigType.ENABLED),
    SEARCHSERVER("searchserver", "searchserver", ConfigType.ENABLED),
    SITEIMPORTEXPORT("siteimportexport", "siteimportexport", ConfigType.ENABLED),
    STATSSERVICE("statsservice", "statsservice", ConfigType.ENABLED),
    TABADMINAGENT("tabadminagent", "tabadminagent", ConfigType.ENABLED),
    TABADMINCONTROLLER("tabadmincontroller", "tabadmincontroller", ConfigType.ENABLED),
    TDSNATIVESERVICE("tdsnativeservice", "tdsnativeservice", ConfigType.ENABLED),
    TDSSERVICE("tdsservice", "tdsservice", ConfigType.ENABLED),
    VIZDATANATIVESERVICE("vizdatanativeservice", "vizdatanativeservice", ConfigType.ENABLED),
    VIZDATASERVICE("vizdataservice", "vizdataservice", ConfigType.ENABLED),
    VIZPORTAL("vizportal", "vizportal", ConfigType.PROCS),
    VIZQLSERVER("vizqlserver", "vizqlserver", ConfigType.PROCS),
    WEBHOOKS("webhooks", "webhooks", ConfigType.ENABLED),
    WKBKPERSISTENCE("wkbkpersistence", "wkbkpersistence", ConfigType.PROCS),
    /**
     * Service name "appzookeeper" but settings key "zookeeper". CORE_SERVICES lists it by its
     * service name, and getConfigName gives "zookeeper.procs".
     */
    ZOOKEEPER("appzookeeper", "zookeeper", ConfigType.PROCS);

    /**
     * How the topology configuration places a service: by a process count per worker
     * ("worker&lt;N&gt;.&lt;key&gt;.procs"), by an enabled flag per worker ("worker&lt;N&gt;.&lt;key&gt;.enabled"), or by
     * naming the host it runs on ("&lt;key&gt;&lt;N&gt;.host").
     */
    public enum ConfigType
    {
        /**
         * Each suffix ends the keys that getConfigName builds, e.g. "vizqlserver.procs".
         */
        PROCS("procs"),
        ENABLED("enabled"),
        HOST("host");

        private final String m_configNameSuffix;

        ConfigType(String configNameSuffix)
        {
            m_configNameSuffix = configNameSuffix;
        }

        /**
         * @return the last part of the service's topology configuration keys, e.g. "procs"
         */
        public String getConfigNameSuffix()
        {
            return m_configNameSuffix;
        }
    }

    /**
     * The services that run the cluster itself rather than its business: the OS service manager
     * runs them, not tabsvc, and they stay when the business services are removed.
     */
    public static final Set<String> CORE_SERVICES = ImmutableSet.of(
        "tabadminagent", "tabadmincontroller", "tabsvc", "licenseservice", "clustercontroller", "appzookeeper");

    /**
     * The services that only run for a maintenance task, such as a backup, and are otherwise
     * disabled.
     */
    public static final Set<String> MAINTENANCE_SERVICES = ImmutableSet.of(
        "backuprestore", "siteimportexport", "databasemaintenance");

    /**
     * The services the topology configuration places by host name.
     */
    public static final Set<ServiceConfiguration> HOST_BASED_CONFIGURATIONS = ImmutableSet.copyOf(
        Arrays.stream(values()).filter(sc -> sc.getConfigType() == ConfigType.HOST).iterator());

    /**
     * Service name and config key are separate strings. Lookups, and the core and maintenance
     * sets, must use the right one.
     */
    private final String m_serviceName;
    private final String m_configKey;
    private final ConfigType m_configType;

    ServiceConfiguration(String serviceName, String configKey, ConfigType configType)
    {
        m_serviceName = serviceName;
        m_configKey = configKey;
        m_configType = configType;
    }

    /**
     * @param serviceName a service name, e.g. "vizqlserver", or the name the port configuration
     *        lists a service under where that is its config key, e.g. "zookeeper"
     * @return the service of that name, or empty if there is none
     */
    public static Optional<ServiceConfiguration> getServiceConfigurationForServiceName(String serviceName)
    {
        // Tries both names on each constant and takes the first match in declaration order. So
        // "appzookeeper" and "zookeeper" both give ZOOKEEPER. Matching is case-sensitive; null or
        // an unknown name gives empty.
        return Arrays.stream(values())
                .filter(sc -> sc.m_serviceName.equals(serviceName) || sc.m_configKey.equals(serviceName)).findFirst();
    }

    /**
     * @param configKey the key a service's settings start with, e.g. "zookeeper"
     * @return the service whose settings start with that key, or empty if there is none
     */
    public static Optional<ServiceConfiguration> getServiceConfigurationForConfigName(String configKey)
    {
        // Matches the config key only: "zookeeper" gives ZOOKEEPER, but "appzookeeper" gives
        // empty.
        return Arrays.stream(values()).filter(sc -> sc.m_configKey.equals(configKey)).findFirst();
    }

    /**
     * @return the service name, e.g. "appzookeeper"
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * @return the key the service's settings start with, e.g. "zookeeper"
     */
    public String getConfigKey()
    {
        return m_configKey;
    }

    /**
     * @return the name of the service's per-worker topology setting, e.g. "vizqlserver.procs"
     */
    public String getConfigName()
    {
        // Key plus suffix, e.g. "backgrounder.procs", "gateway.enabled" and "pgsql.host".
        return m_configKey + "." + m_configType.getConfigNameSuffix();
    }

    /**
     * @return true if the service runs at most one instance on a node: it is placed by an enabled
     *         flag or by host name
     */
    public boolean isSingleton()
    {
        // PROCS services may run several instances on a node; the others run at most one.
        return m_configType == ConfigType.ENABLED || m_configType == ConfigType.HOST;
    }

    /**
     * @return how the topology configuration places the service
     */
    public ConfigType getConfigType()
    {
        return m_configType;
    }
}
