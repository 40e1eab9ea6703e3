package com.elverel.tabadmin.configuration.builder;

import com.google.common.base.Preconditions;
import com.elverel.service.ServiceConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines max heap sizes for a service based the system's total RAM, from 16GB to more than 32GB.
 */
@SuppressWarnings("squid:S1191")
class JvmMaxHeapSpec {
    private static Logger s_logger = LoggerFactory.getLogger(JvmMaxHeapSpec.class);
    private int m_for16GBinMB;
    private int m_for32GBinMB;
    double m_maxExpandPercentage;
    boolean m_scaleup;
    boolean m_expand;
    private static final long S_16GB = 16384;
    private static final long S_32GB = 32768;

    // Cap service-expanded max heap sizes to 80% of total RAM.
    private static final double S_MAX_SYSTEM_RAM_PERCENTAGE = 80.0;

    /**
     * Max heap spec for the native API JDBC VM.
     *
     * All other <code>ServiceConfiguration</code>s get their <code>JvmMaxHeapSpec</code> from the static map
     * defined below.
     */
    public static final JvmMaxHeapSpec S_NATIVE_API_JDBC = new JvmMaxHeapSpec(256, 1024, false /* scaleup */);

    /**
     * Map of max heap sizes for all services.
     */
    @SuppressWarnings("squid:S00122")
    public static final Map<ServiceConfiguration, JvmMaxHeapSpec> S_JVM_HEAP_SPECS = Map.ofEntries(
            Map.entry(ServiceConfiguration.ACTIVEMQ, new JvmMaxHeapSpec(128, 1024)),
            Map.entry(ServiceConfiguration.ANALYTICSEXTENSIONS, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.ALLEGRO, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.APIGATEWAY, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.AUTHNSERVICE, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.BACKGROUNDER, new JvmMaxHeapSpec(512, 1024, false /* scaleup */)),
            Map.entry(ServiceConfiguration.BACKUPRESTORE, new JvmMaxHeapSpec(512, 2048)),
            Map.entry(ServiceConfiguration.CLIENTFILESERVICE, new JvmMaxHeapSpec(128, 256, false /* scaleup */)),
            Map.entry(ServiceConfiguration.CLUSTERCONTROLLER, new JvmMaxHeapSpec(256, 512, false)),
            Map.entry(ServiceConfiguration.COLLECTIONS, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.CONTENTEXPLORATION, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.CONTENTMETADATA, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.CREDENTIALSSERVICE, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.DATAPROFILING, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.DATASERVER, new JvmMaxHeapSpec(512, 1024)),
            Map.entry(ServiceConfiguration.EDGEPOOLREGISTRY, new JvmMaxHeapSpec(128, 256, false)),
            Map.entry(ServiceConfiguration.ELASTICSERVER, new JvmMaxHeapSpec(256, 1024, 50)),
            Map.entry(ServiceConfiguration.EXTRACTSERVICE, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.FILESTORE, new JvmMaxHeapSpec(256, 512, false)),
            Map.entry(ServiceConfiguration.FLOWEDITOR, new JvmMaxHeapSpec(256, 1024)),
            Map.entry(ServiceConfiguration.FLOWPROCESSOR, new JvmMaxHeapSpec(256, 1024, false)),
            Map.entry(ServiceConfiguration.INDEXANDSEARCHSERVER, new JvmMaxHeapSpec(256, 1024, 50)),
            Map.entry(ServiceConfiguration.INTERACTIVE, new JvmMaxHeapSpec(512, 2048, 10)),
            Map.entry(ServiceConfiguration.MESSAGEBUS, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.METRICS, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.NONINTERACTIVE, new JvmMaxHeapSpec(512, 2048, 10)),
            Map.entry(ServiceConfiguration.PREDICTIVEMODELING, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.PUBLISHEDCONNECTIONS, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.QUERYGATEWAY, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.QUERYPOLICY, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.QUESTRON, new JvmMaxHeapSpec(512, 1024, 6.25)),
            Map.entry(ServiceConfiguration.RECOMMENDATIONS, new JvmMaxHeapSpec(256, 1024)),
            Map.entry(ServiceConfiguration.SCHEDULING, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.SEARCHSERVER, new JvmMaxHeapSpec(256, 2048, 50)),
            Map.entry(ServiceConfiguration.SITEIMPORTEXPORT, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.TABADMINAGENT, new JvmMaxHeapSpec(256, 512, false)),
            Map.entry(ServiceConfiguration.TABADMINCONTROLLER, new JvmMaxHeapSpec(256, 1024)),
            Map.entry(ServiceConfiguration.TDSSERVICE, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.VIZDATASERVICE, new JvmMaxHeapSpec(256, 512)),
            Map.entry(ServiceConfiguration.VIZPORTAL, new JvmMaxHeapSpec(512, 1024, 6.25)),
            Map.entry(ServiceConfiguration.VIZQLSERVER, new JvmMaxHeapSpec(512, 1024, 6.25)),
            Map.entry(ServiceConfiguration.WKBKPERSISTENCE, new JvmMaxHeapSpec(128, 256)),
            Map.entry(ServiceConfiguration.ZOOKEEPER, new JvmMaxHeapSpec(256, 512, false))
    );

    /**
     * @param for16GBInMB max heap size in MB for systems with 16GB system RAM.
     * @param for32GBInMB max heap size in MB for systems with 32GB system RAM.
     *
     * *Scale-up* and no *expand*.
     */
    public JvmMaxHeapSpec(int for16GBInMB, int for32GBInMB) {
        // The delegated constructor already clears m_expand, so this assignment only restates the
        // two-argument form's no-expand rule.
        this(for16GBInMB, for32GBInMB, true /* scaleup */);
        m_expand = false;
    }

    /**
     * @param for16GBInMB max heap size in MB for systems with 16GB system RAM.
     * @param for32GBInMB max heap size in MB for systems with 32GB system RAM.
     * @param scaleup true means scale above for32GBInMB for systems with greater than 32GB system RAM.
     * No *expand*
     */
    public JvmMaxHeapSpec(int for16GBInMB, int for32GBInMB, boolean scaleup) {
        // Strictly increasing sizes keep the 16GB to 32GB interpolation rising; equal values are
        // rejected too, so a flat heap cannot be declared this way.
        Preconditions.checkArgument(for16GBInMB < for32GBInMB,
            String.format("16GB max heap (%d) must be less than 32GB max heap (%d)", for16GBInMB, for32GBInMB));
        m_for16GBinMB = for16GBInMB;
        m_for32GBinMB = for32GBInMB;
        m_scaleup = scaleup;
        m_expand = false;
    }

    /**
     * @param for16GBInMB max heap size in MB for systems with 16GB system RAM.
     * @param for32GBInMB max heap size in MB for systems with 32GB system RAM.
     * @param maxExpandPercentage if the system has empty space, expand the max heap up to this percentage of the total system RAM.
     * the max expanded max heap can be computed by calling getMaxExpandedHeapMB().
     * Scale-up is enabled.
     */
    public JvmMaxHeapSpec(int for16GBInMB, int for32GBInMB, double maxExpandPercentage) {
        this(for16GBInMB, for32GBInMB);
        // The expand ceiling must exceed the service's baseline share of 32GB RAM. Example: 1024
        // MB / 32768 MB * 100 = 3.125%, so 6.25 passes for a 1024 MB spec and 3.0 would throw.
        Preconditions.checkArgument(for32GBInMB / (double)S_32GB * 100.0 < maxExpandPercentage,
            String.format("maxExpandPercentage (%f) must be greater than the baseline percentage consumed by this service's max heap when system RAM is 32GB (%f) args)",
                maxExpandPercentage, for32GBInMB / (double) S_32GB * 100.0));
        m_maxExpandPercentage = maxExpandPercentage;
        m_expand = true;
    }

    public boolean shouldExpand() {
        return m_expand;
    }

    /**
     * Gets maxExpandedHeap in MB for the system's RAM and JVM max heap spec.
     * @param systemRamMB system RAM in MB.
     * @return maxExpandedHeap in MB.
     */
    public long getMaxExpandedHeapMB(long systemRamMB) {
        // Callers must check shouldExpand() first; non-expanding specs leave m_maxExpandPercentage
        // at 0.0 and are rejected here.
        Preconditions.checkArgument(shouldExpand(), "This JvmMaxHeapSpec isn't expanding");
        // Example: 65536 MB RAM at 6.25% gives 4096 MB.
        return Math.round(systemRamMB * m_maxExpandPercentage / 100.0);
    }

    /**
     * Gets max heap in MB for the system's RAM and JVM max heap spec.
     * @param systemRamMB system RAM in MB.
     * @return max heap in MB.
     */
    public long getMaxHeapMB(long systemRamMB) {

        // At or below 16GB the 16GB size is returned unchanged, so small machines never go below
        // it through interpolation.
        if (systemRamMB <= S_16GB) {
            return m_for16GBinMB;
        } else if (systemRamMB > S_32GB) {
            if (m_scaleup) {

                // Scale-up keeps the same fraction of RAM the service uses at 32GB. Example: 1024
                // MB spec on 65536 MB RAM gives 1024 / 32768 * 65536 = 2048 MB.
                return Math.round(m_for32GBinMB / (double) S_32GB * systemRamMB);
            } else {

                return m_for32GBinMB;
            }
        } else {
            //Linear interpolation

            double weight = (systemRamMB - (double) S_16GB) / S_16GB;

            // Weight runs from 0 just above 16GB to 1 at 32GB. Example: 24576 MB RAM gives weight
            // 0.5, so a 256/512 spec yields 384 MB.
            return Math.round((m_for16GBinMB * (1 - weight)) + (weight * m_for32GBinMB));
        }
    }

    /**
     * Uses expand parameters to return expanded max heap sizes for all services with worker procs (enabled).
     * @param ramMB total system RAM in MB.
     * @param workerProcs services enabled number of procs. If it's not enabled, number of procs are zero.
     * @return Returns a map of <code>ServiceConfiguration</code>s and corresponding max heap sizes in MB.
     */
    public static Map<ServiceConfiguration, Long> getExpandedJvmMaxHeaps(long ramMB, Map<ServiceConfiguration, Long> workerProcs) {
        // Only expandable services with procs end up in the result; fixed-size services are
        // counted against the budget but not returned.
        Map<ServiceConfiguration, Long> expandedMaxHeaps = new HashMap<>();
        long allocatedMB = 0;
        // Budget is 80% of RAM. Example: 65536 MB gives 52429 MB.
        long budgetMB = Math.round(ramMB * S_MAX_SYSTEM_RAM_PERCENTAGE / 100.0);
        Map<ServiceConfiguration, Long> expandableServices = new HashMap<>();

        // Find which services can only use a constant amount of RAM, and subtract those from the budget.
        // Services that can expand for remaining RAM goes into expandableServices.
        for (Map.Entry<ServiceConfiguration, Long> e : workerProcs.entrySet()) {
            long procs = e.getValue();
            // Disabled services, or those with no procs on this worker, use no RAM and are
            // skipped.
            if (procs == 0) {
                continue;
            }

            JvmMaxHeapSpec spec = S_JVM_HEAP_SPECS.get(e.getKey());
            // Services without a spec in S_JVM_HEAP_SPECS are ignored, so they take nothing from
            // the budget.
            if (spec == null) {
                continue;
            }

            if (spec.shouldExpand()) {
                expandableServices.put(e.getKey(), procs);
                continue;
            }

            // Fixed services reserve their default heap once per proc.
            allocatedMB += spec.getMaxHeapMB(ramMB) * procs;
        }

        // Each pass settles every service sharing the smallest expand ceiling and removes it, so
        // the loop ends after at most one pass per distinct ceiling. Once the budget is used up,
        // any services still left get no entry in the result.
        while (!expandableServices.isEmpty() && allocatedMB < budgetMB) {

            long minExpandMB = Long.MAX_VALUE;
            long expandProcs = 0;

            for (Map.Entry<ServiceConfiguration, Long> e : expandableServices.entrySet()) {
                JvmMaxHeapSpec spec = S_JVM_HEAP_SPECS.get(e.getKey());
                // The smallest ceiling caps this round, so no service is pushed past its own limit
                // while the free RAM is split.
                minExpandMB = Math.min(minExpandMB, spec.getMaxExpandedHeapMB(ramMB));
                expandProcs += e.getValue();
            }

            // Expand in units of MB
            long expandMB = Math.min(Math.round((budgetMB - allocatedMB) / (double)expandProcs), minExpandMB);
            s_logger.debug("Budget: {}, Allocated: {}, Free: {}", budgetMB, allocatedMB, budgetMB-allocatedMB);
            s_logger.debug("Expanding {} service procs by {} MB", expandProcs, expandMB);

            Iterator<Map.Entry<ServiceConfiguration, Long>> iter = expandableServices.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ServiceConfiguration, Long> e = iter.next();
                JvmMaxHeapSpec spec = S_JVM_HEAP_SPECS.get(e.getKey());

                // Only services whose ceiling equals this round's minimum are settled now; the
                // others wait for a later pass with the budget that remains.
                if (spec.getMaxExpandedHeapMB(ramMB) != minExpandMB) {
                    continue;
                }

                long defaultMaxHeap = spec.getMaxHeapMB(ramMB);
                // The expanded heap never drops below the service's normal max heap, even when the
                // even share is smaller.
                long actualExpandMB = Math.max(expandMB, defaultMaxHeap);
                if (actualExpandMB > defaultMaxHeap) {
                    s_logger.debug("Expanding maxheap of {} from {} to {}",
                        e.getKey().getServiceName(), defaultMaxHeap, actualExpandMB);
                }
                // Allocation can overshoot the budget when default heaps exceed the share; the
                // loop condition then stops further rounds.
                allocatedMB += actualExpandMB * e.getValue();
                expandedMaxHeaps.put(e.getKey(), actualExpandMB);

                iter.remove();
            }
        }

        return expandedMaxHeaps;
    }
}
