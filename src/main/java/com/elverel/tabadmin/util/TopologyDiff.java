/*
 * Reads a topology diff from the server and tells apart real changes from changes to service state
 * only. For each node, node() builds a map from service name to change count and leaves out
 * services whose instances show no instance-ID or binary-version change. isEmpty combines these
 * per-node maps with each node's role field. It reports whether anything other than service state
 * would change.
 */
package com.elverel.tabadmin.util;

import com.google.common.collect.Maps;
import com.elverel.tabadmin.webapp.viewmodels.InstanceDataType;
import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;

import java.util.Map;
import java.util.Set;

public class TopologyDiff {
    private final TopologyVersionType m_apiDiff;

    public TopologyDiff(TopologyVersionType apiDiff) {
        m_apiDiff = apiDiff;
    }

    public Map<String,NodeTopologyType> getTopologyDiffMap() {
        // The only method here that accepts a null diff; the others read m_apiDiff without a
        // check.
        return m_apiDiff == null ? null : m_apiDiff.getNodes();
    }

    /**
     * Returns null for a node not in the diff. Otherwise the map lists only the services with
     * non-state changes, and may be empty.
     */
    public Map<String,Integer> node(String nodeId) {
        NodeTopologyType nodeDiff = m_apiDiff.getNodes().get(nodeId);
        if (nodeDiff == null) {
            return null;
        }
        Map<String,Integer> changesWithoutState = Maps.newHashMap();
        nodeDiff.getServices().forEach((name, summary) -> {
            // A null service summary gets count 0 and is kept in the map, so it counts as a
            // change.
            Integer count = changeCount(summary);
            if (count != null) {
                changesWithoutState.put(name, count);
            }
        });
        return changesWithoutState;
    }

    /**
     * Returns the number of changes if they are other than the service state,
     * otherwise returns null.
     *
     * @param serviceSummaryType the service summary to check the changes of
     * @return the change count, 0 if there is no summary, or null if only the service state changed
     */
    private Integer changeCount(ServiceSummaryType serviceSummaryType) {
        if (serviceSummaryType == null) {
            return 0;
        }
        // One instance with a non-null instance ID or binary version is enough to count every
        // instance. For example, three instances where one has a binary version give 3. An empty
        // instance list, or instances with neither field set, give null.
        for (InstanceDataType instanceDataType : serviceSummaryType.getInstances()) {
            boolean hasNonStateChange = (instanceDataType.getInstanceId() != null)
                    || (instanceDataType.getBinaryVersion() != null);
            if (hasNonStateChange) {
                return serviceSummaryType.getInstances().size();
            }
        }
        return null;
    }

    /**
     * Gets the set of node ids contained in the diff
     *
     * @return the unsorted set of node ids
     */
    public Set<String> nodeIds() {
        return m_apiDiff.getNodes().keySet();
    }


    /**
     * validates if the topology diff contains any differences other than service status changes
     *
     * @return true if the diff only contains service status changes. Otherwise, false.
     */
    public boolean isEmpty() {
        // Returns false at the first node with a non-state change. This happens when node() gives
        // null or a non-empty map, or when the map is empty but the node has a role. Only nodes
        // with an empty map and a null role let the loop continue.
        for (String node : nodeIds()) {
            Map<String, Integer> changesWithoutState = node(node);

            if (changesWithoutState != null && changesWithoutState.isEmpty()){
                NodeTopologyType nodeTopologyType = m_apiDiff.getNodes().get(node);
                if (nodeTopologyType != null && nodeTopologyType.getRole()!=null){
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
