/*
 * Holds, for one node id and role, a map from service name to the set of
 * ControllerRequestedService entries for that service. Instances are filled only through the
 * nested Builder, which mutates a single object, and getFlatServicesList flattens the map into one
 * list.
 */
package com.elverel.tabadmin.topology;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to contain the information of which services on a particular node in a particular role are to
 * be removed and which controller services are to be run on that node.
 */
public final class NodeTopologyDiff {

    private String m_nodeId;
    private String m_role;
    /**
     * Stays null unless withServices is called, and getFlatServicesList dereferences it, so the
     * builder must set it first.
     */
    private Map<String, Set<ControllerRequestedService>> m_servicesGroupedByServiceName;

    private NodeTopologyDiff() {

    }

    public String getNodeId() {
        return m_nodeId;
    }

    public String getRole() {
        return m_role;
    }

    public Map<String, Set<ControllerRequestedService>> getServices() {
        return m_servicesGroupedByServiceName;
    }

    /**
     * @return list of ok to run services
     */
    public List<ControllerRequestedService> getFlatServicesList() {
        // Skips null sets and concatenates the rest in map iteration order; for example {"a": {s1,
        // s2}, "b": null} gives [s1, s2].
        return m_servicesGroupedByServiceName.values()
                .stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "hostname: " + m_nodeId + ", role:" + m_role + ", Services: " + m_servicesGroupedByServiceName;
    }

    public static final class Builder {

        /**
         * Created once per Builder and handed out by build without copying, so with* calls made
         * after build still change the built object.
         */
        private NodeTopologyDiff m_target;

        public Builder() {
            m_target = new NodeTopologyDiff();
        }

        public NodeTopologyDiff build() {
            return m_target;
        }

        public Builder withNodeId(String nodeId) {
            m_target.m_nodeId = nodeId;
            return this;
        }

        public Builder withRole(String role) {
            m_target.m_role = role;
            return this;
        }

        public Builder withServices(Map<String, Set<ControllerRequestedService>> services) {
            Preconditions.checkNotNull(services);
            // Stores the caller's map reference, so later changes to that map show through
            // getServices.
            m_target.m_servicesGroupedByServiceName = services;
            return this;
        }

    }

}
