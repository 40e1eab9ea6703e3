/*
 * Turns user settings and system RAM into derived settings: database pool sizes, idle connections,
 * gateway and Tomcat thread counts, PostgreSQL max connections, per-service proc totals and JVM
 * max heaps. The constructor reads user settings into the maps below: pool sizes, per-proc Tomcat
 * threads, and proc counts summed over all workers. build() then computes from those maps and
 * writes the results into m_topologySettings. It returns that same object, so each later build()
 * call writes into it again. User settings are only read, never changed.
 */
package com.elverel.tabadmin.configuration.builder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.environment.crossplatform.SystemInformation;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for topology-derived configuration changes.
 */
@SuppressWarnings("squid:S1191")
public class TopologyDerivedConfigurationBuilder {

    private static Logger s_logger = LoggerFactory.getLogger(TopologyDerivedConfigurationBuilder.class);

    /**
     * Output object that build() hands back; it is the builder's own instance, not a copy.
     */
    private final IConfigurationSettings m_topologySettings = ConfigurationSettingsImpl.newConfigurationSettings();
    private final Map<ServiceConfiguration, Long> m_dbConnections = new HashMap<>();
    /**
     * Holds proc counts summed across every worker. initProcs seeds every ServiceConfiguration
     * value with 0, so the get() calls in later arithmetic do not return null.
     */
    private final Map<ServiceConfiguration, Long> m_allProcs = new HashMap<>();
    /**
     * Holds the proc counts of the single worker whose index equals m_workerId.
     */
    private final Map<ServiceConfiguration, Long> m_currentWorkerProcs = new HashMap<>();
    private final Map<ServiceConfiguration, Long> m_tomcatThreads = new HashMap<>();
    /**
     * Stays 0 when config.worker_id is absent, so worker0 is then treated as the current worker.
     */
    private long m_workerId = 0;
    private long m_tomcatDbConnections;
    private long m_solrIndexRebuildThreads;
    private long m_pendingUpdateProcessors;
    // Settings are read from m_userSettings; derived settings are written to m_topologySettings.
    private final IConfigurationSettings m_userSettings;
    private final long m_systemRamMB;

    /**
     * Create a new builder for the current system's RAM and the default ConfigurationSettings object.
     */
    public TopologyDerivedConfigurationBuilder() {
        this(ConfigurationSettingsImpl.newConfigurationSettings());
    }

    /**
     * Create a new builder for the current system's RAM and a provided userSettings object.
     * @param userSettings settings to read from.
     */
    public TopologyDerivedConfigurationBuilder(IConfigurationSettings userSettings) {
        Preconditions.checkNotNull(userSettings);
        // Takes the detected RAM of the host that holds the working directory; setJvmMaxHeaps can
        // still override it with topology.force_system_ram_mb.
        m_systemRamMB = (new SystemInformation(Paths.get(System.getProperty("user.dir")))).getTotalMemoryMB();

        m_userSettings = userSettings;
        // Must be read before initProcs, which compares each worker index with m_workerId.
        if (m_userSettings.containsKey("config.worker_id")) {
            m_workerId = m_userSettings.getLong("config.worker_id");
        }
        initDbConnections();
        initProcs();
        initTomcatThreads();
    }

    /**
     * Build the new IConfigurationSettings.
     * @return new IConfigurationSettings.
     */
    public IConfigurationSettings build() {
        // These steps read only the maps and counters filled in the constructor, and each writes
        // its own results into m_topologySettings.
        setDbConnections();
        setGatewayThreads();
        setTomcatThreads();
        setPgSqlMaxConnections();
        setProcs();
        setJvmMaxHeaps();
        return m_topologySettings;
    }

    /**
     * A user value stored under the service's jdbc.wg.connections key takes precedence over the
     * default.
     */
    private void setDbConnectionsDefault(ServiceConfiguration sc, long def) {
        m_dbConnections.put(sc, getLongOrDefault(getDbConnectionsConfigKey(sc), def));
    }

    private String getDbConnectionsConfigKey(ServiceConfiguration sc) {
        return sc.getConfigKey() + ".jdbc.wg.connections";
    }

    private void setTomcatThreadsDefault(ServiceConfiguration sc, long def) {
        m_tomcatThreads.put(sc, getLongOrDefault(getTomcatThreadsConfigKey(sc), def));
    }

    private String getTomcatThreadsConfigKey(ServiceConfiguration sc) {
        return sc.getConfigKey() + ".tomcat.threads";
    }

    /**
     * The value goes through toString() and Long.valueOf, so it may be stored as a number or as
     * numeric text; any other text throws NumberFormatException.
     */
    private Long getLongOrDefault(String key, Long def) {
        return Long.valueOf(m_userSettings.getOrDefault(key, def).toString());
    }

    private void initTomcatThreads() {
        setTomcatThreadsDefault(ServiceConfiguration.DATASERVER, 50);
        setTomcatThreadsDefault(ServiceConfiguration.VIZQLSERVER, 200);
        setTomcatThreadsDefault(ServiceConfiguration.VIZPORTAL, 50);
    }

    /**
     * Both maps are zeroed first so the running sum below can add to an existing value. The worker
     * count comes from worker.hosts split on a comma plus optional spaces: "a, b,c" gives 3
     * workers, and a missing key gives 1.
     */
    private void initProcs() {
        for (ServiceConfiguration sc : ServiceConfiguration.values()) {
            m_allProcs.put(sc, 0L);
            m_currentWorkerProcs.put(sc, 0L);
        }
        int workers = 1;
        if (m_userSettings.containsKey("worker.hosts")) {
            workers = m_userSettings.getString("worker.hosts").split(", *").length;
        }

        for (int id = 0; id < workers; id++) {
            for (ServiceConfiguration sc : ServiceConfiguration.values()) {
                long procs = 0;
                String key = "worker" + id + "." + sc.getConfigName();
                // PROCS services read a count, ENABLED services count 1 for "true" (any case) and
                // 0 otherwise, and any other config type contributes 0.
                if (sc.getConfigType().equals(ServiceConfiguration.ConfigType.PROCS)) {
                    procs = getLongOrDefault(key, 0L);
                } else if (sc.getConfigType().equals(ServiceConfiguration.ConfigType.ENABLED)) {
                    procs = (Boolean.valueOf(m_userSettings.getOrDefault(key, false).toString()) ? 1 : 0);
                }
                m_allProcs.put(sc, m_allProcs.get(sc) + procs);

                if (id == m_workerId) {
                    m_currentWorkerProcs.put(sc, procs);
                }
            }
        }
    }

    /**
     * Pool sizes are per proc; setPgSqlMaxConnections later multiplies them by the proc totals.
     */
    private void initDbConnections() {

        m_tomcatDbConnections = getLongOrDefault("tomcatcontainer.jdbc.wg.connections", 15L);

        setDbConnectionsDefault(ServiceConfiguration.BACKGROUNDER, 8);
        setDbConnectionsDefault(ServiceConfiguration.DATASERVER, 8);
        setDbConnectionsDefault(ServiceConfiguration.CONTENTMETADATA, 15);
        setDbConnectionsDefault(ServiceConfiguration.VIZQLSERVER, 15);
        setDbConnectionsDefault(ServiceConfiguration.VIZPORTAL, 30);
        setDbConnectionsDefault(ServiceConfiguration.FLOWEDITOR, 15);
        setDbConnectionsDefault(ServiceConfiguration.QUERYPOLICY, 15);
        setDbConnectionsDefault(ServiceConfiguration.WKBKPERSISTENCE, 15);
        setDbConnectionsDefault(ServiceConfiguration.BACKGROUNDER, 8);

        m_pendingUpdateProcessors = getLongOrDefault("vizportal.max_pending_update_processors", 20L);
        m_solrIndexRebuildThreads = getLongOrDefault("vizportal.max_search_index_rebuild_threads", 25L);

        // The vizportal pool is enlarged even when the user set it explicitly. With defaults it is
        // 30 + 20 + 25 = 75.
        m_dbConnections.put(ServiceConfiguration.VIZPORTAL,
                m_dbConnections.get(ServiceConfiguration.VIZPORTAL) + m_pendingUpdateProcessors + m_solrIndexRebuildThreads);
    }


    /**
     * Integer division rounds down: a vizportal pool of 75 with divisor 3 gives 25 idle, and a
     * backgrounder pool of 8 with divisor 2 gives 4.
     */
    private void setDbIdleConnections(ServiceConfiguration sc, int divisor) {
        String key = sc.getConfigKey() + ".jdbc.wg.idle_connections";
        m_topologySettings.put(key, m_dbConnections.get(sc) / divisor);
    }

    private void setDbConnections() {
        m_topologySettings.put("tomcatcontainer.jdbc.wg.connections", m_tomcatDbConnections);
        // With the default tomcat pool of 15 this gives 5 idle connections.
        m_topologySettings.put("tomcatcontainer.jdbc.wg.idle_connections", m_tomcatDbConnections / 3);

        m_dbConnections.entrySet().stream()
            .forEach(e -> m_topologySettings.put(getDbConnectionsConfigKey(e.getKey()), e.getValue()));

        setDbIdleConnections(ServiceConfiguration.BACKGROUNDER, 2);
        setDbIdleConnections(ServiceConfiguration.DATASERVER, 2);
        setDbIdleConnections(ServiceConfiguration.VIZPORTAL, 3);
        setDbIdleConnections(ServiceConfiguration.VIZQLSERVER, 3);

        m_topologySettings.put("vizportal.max_pending_update_processors", m_pendingUpdateProcessors);
        m_topologySettings.put("vizportal.max_search_index_rebuild_threads", m_solrIndexRebuildThreads);
    }

    /**
     * Sums threads across all workers and clamps the total to 64..1000. With 1 dataserver, 1
     * vizportal, 2 vizqlserver and no floweditor procs: 50 + 50 + 2·(200+25) = 550. With no procs
     * at all, the result is 64.
     */
    private void setGatewayThreads() {
        long dataserverThreads = m_allProcs.get(ServiceConfiguration.DATASERVER)* m_tomcatThreads.get(ServiceConfiguration.DATASERVER);
        long vizportalThreads =  m_allProcs.get(ServiceConfiguration.VIZPORTAL) * m_tomcatThreads.get(ServiceConfiguration.VIZPORTAL);
        long vizqlserverTileFactor = 25L;
        long vizqlserverThreads =  m_allProcs.get(ServiceConfiguration.VIZQLSERVER) * (m_tomcatThreads.get(ServiceConfiguration.VIZQLSERVER) + vizqlserverTileFactor);
        long floweditorThreads =  m_allProcs.get(ServiceConfiguration.FLOWEDITOR) * 200L;
        long totalThreads = dataserverThreads + vizportalThreads + vizqlserverThreads + floweditorThreads;
        m_topologySettings.put("gateway.threads", Math.min(1000, Math.max(64, totalThreads)));
    }

    private void setTomcatThreads() {
        m_tomcatThreads.entrySet().stream()
            .forEach(e -> m_topologySettings.put(getTomcatThreadsConfigKey(e.getKey()), e.getValue()));
    }

    /**
     * Multiplies the proc total across all workers by the per-proc pool size, e.g. 2 vizqlserver
     * procs · 15 = 30.
     */
    private long getPgSqlMaxConnections(ServiceConfiguration sc) {
        return m_allProcs.get(sc) * m_dbConnections.get(sc);
    }

    /**
     * Only vizportal counts twice. Example with defaults and just 1 vizportal proc: 75·2 = 150,
     * padded to round(165.0) = 165. If nothing is enabled, the total is 0 and the floor of 100
     * applies.
     */
    private void setPgSqlMaxConnections() {
        long maxConn = 0;

        // 2x vizportal
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.VIZPORTAL) * 2;

        // 1x vizqlserver
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.VIZQLSERVER);

        // 1x dataserver
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.DATASERVER);

        // 20x per nlp proc
        maxConn += m_allProcs.get(ServiceConfiguration.NLP) * 20L;

        // 1x per flow editor.
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.FLOWEDITOR);

        // 1x per query policy
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.QUERYPOLICY);

        // 1x per backgrounder.
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.BACKGROUNDER);

        // 1x per contentmetadata
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.CONTENTMETADATA);

        // 1x per wkbkpersistence
        maxConn += getPgSqlMaxConnections(ServiceConfiguration.WKBKPERSISTENCE);

        // per interactive and non-interactive microservice, then pad the total by 10%
        long numNonInteractiveMicroservices = 4L;
        long numInteractiveMicroservices = 2L;
        // Each interactive or noninteractive proc gets a tomcat-sized pool per microservice: 1
        // noninteractive proc with the default 15 adds 15·4 = 60 before the padding.
        maxConn += m_allProcs.get(ServiceConfiguration.NONINTERACTIVE) * m_tomcatDbConnections * numNonInteractiveMicroservices;
        maxConn += m_allProcs.get(ServiceConfiguration.INTERACTIVE) * m_tomcatDbConnections * numInteractiveMicroservices;
        maxConn = Math.round(maxConn * 1.1);

        // At least 100 connections
        m_topologySettings.put("pgsql.max_connections", Math.max(maxConn, 100L));
    }

    /**
     * Writes the totals summed over all workers, not the current worker's own counts.
     */
    private void setProcs() {
        m_allProcs.entrySet().stream()
            .forEach(e -> m_topologySettings.put(e.getKey().getConfigKey() + ".procs", e.getValue()));
    }

    /**
     * The forced RAM value, if set, replaces the detected RAM for every heap below. A heap is
     * written for every service in the spec map, whether or not it runs here, using the base
     * getMaxHeapMB value. For example, a 512/2048 spec at 24576 MB interpolates with weight 0.5 to
     * 1280.
     */
    private void setJvmMaxHeaps() {
        long ramMB = getLongOrDefault("topology.force_system_ram_mb", m_systemRamMB);
        if (m_userSettings.containsKey("topology.force_system_ram_mb")) {
            s_logger.debug("Using system RAM settings of {} MB when scaling JVM max heap sizes", ramMB);
        }
        JvmMaxHeapSpec.S_JVM_HEAP_SPECS.entrySet().stream()
            .forEach(e -> m_topologySettings.put(getMaxHeapSettingName(e.getKey()),
                e.getValue().getMaxHeapMB(ramMB)));

        m_topologySettings.put("native_api.jdbc_vm_options.jvm_maxheap_mb",
                JvmMaxHeapSpec.S_NATIVE_API_JDBC.getMaxHeapMB(ramMB));

        s_logger.trace("m_currentWorkerProcs.size(): " + m_currentWorkerProcs.size());
    }

    @VisibleForTesting
    static String getMaxHeapSettingName(ServiceConfiguration sc) {
        return sc.getConfigKey() + ".jvm_maxheap_mb";
    }
}
