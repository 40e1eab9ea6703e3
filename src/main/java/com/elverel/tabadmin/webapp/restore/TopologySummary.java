/*
 * Summarises a deployment as one map of service name to instance count per node, ignoring which
 * host is which. The constructor builds each node's map, seeding zero for every name in the given
 * service set, then sorts the maps so that two deployments with the same shape yield the same list
 * whatever order their nodes come in. The sorted immutable list is the only state, and equals,
 * hashCode and toString all work from it. So two summaries are equal exactly when their sorted
 * per-node maps match.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides a topology summary.
 * The summary describes the count of each type of service running on each node.
 * Service types are constant and sorted across nodes, ignoring node ports etc.
 * Nodes are indistinguishable with the summary and are sorted based on the service summary.
 */
public class TopologySummary {

    /**
     * Sorted by the constructor's comparator, so list position carries no host identity.
     */
    private final ImmutableList<ImmutableSortedMap<String, Integer>> m_serviceCountsPerNode;

    public TopologySummary(TopologyDeployment currentDeployment, Set<String> allServicesInTopology) {

        List<ImmutableSortedMap<String, Integer>> serviceCountsPerHost = new ArrayList<>();

        for (String host : currentDeployment.getNodes()) {
            SortedMap<String, Integer> serviceCounts = new TreeMap<>();
            // Seeding zeros gives every node the same key set, so maps can be compared key by key
            // and absent services still show as 0.
            for (String service : allServicesInTopology) {
                serviceCounts.put(service, 0);
            }
            for (ControllerRequestedService service : currentDeployment.getServicesOnNode(host)) {
                // A service not in allServicesInTopology gets no seed, finds null and starts at 1,
                // which adds that name to this node's map only.
                Integer count = serviceCounts.get(service.getName());
                if (count == null) {
                    count = 0;
                }
                count++;
                serviceCounts.put(service.getName(), count);
            }
            serviceCountsPerHost.add(ImmutableSortedMap.copyOf(serviceCounts));
        }

        // Walks the union of names in sorted order and orders by the first count that differs. For
        // example, with {a=2,b=0} and {a=0,b=1}, key a gives 2-0 > 0, so the second map sorts
        // first.
        Collections.sort(serviceCountsPerHost, (serviceCounts1, serviceCounts2) -> {
            SortedSet<String> allServiceNames = new TreeSet<>(serviceCounts1.keySet());
            allServiceNames.addAll(serviceCounts2.keySet());
            for (String serviceName : allServiceNames) {
                int count1 = serviceCounts1.get(serviceName);
                int count2 = serviceCounts2.get(serviceName);
                if (count1 != count2) {
                    return (count1 - count2);
                }
            }
            return 0;
        });

        m_serviceCountsPerNode = ImmutableList.copyOf(serviceCountsPerHost);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 1;
        for (SortedMap<String, Integer> serviceCounts : m_serviceCountsPerNode) {
            stringBuilder.append(i++).append(": ").append(serviceCounts).append(System.lineSeparator());
        }
        // Trimming removes the trailing line separator after the last node, giving lines such as
        // "1: {a=0, b=1}".
        return stringBuilder.toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopologySummary that = (TopologySummary) o;
        return Objects.equal(m_serviceCountsPerNode, that.m_serviceCountsPerNode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_serviceCountsPerNode);
    }

    public ImmutableList<ImmutableSortedMap<String, Integer>> getServiceCountsPerNode() {
        return m_serviceCountsPerNode;
    }

    public int getNodeCount() {
        return m_serviceCountsPerNode.size();
    }
}
