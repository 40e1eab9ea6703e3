/*
 * Turns a service into the list of node/service/instance paths where it appears, either in the
 * cluster's current topology or in a given versioned topology. Both methods match on exact
 * equality with the target's service name and add one path per matching instance. A service that
 * appears nowhere gives an empty list.
 */
package com.elverel.tabadmin.webapp.topology.validation;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopologyValidationHelper
{
    public static List<TopologyConstraintPath> getCurrentPathsForService(ServiceConfiguration targetService, TopologyService topologyService)
    {
        Map<String, ClusterNode> currentTopology;

        try
        {
            currentTopology = topologyService.getCurrentTopology();
        }
        catch (Exception e)
        {
            // Any failure while reading the current topology, checked or unchecked, surfaces as an
            // unchecked RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }

        List<TopologyConstraintPath> currentPaths = new ArrayList<>();

        currentTopology.forEach((nodeId, clusterNode) -> {
            // Nodes mapped to null are skipped rather than failing. For example, n1 running the
            // target service twice and n2 mapped to null gives two paths, both on n1.
            if (clusterNode != null)
            {
                clusterNode.getServices().stream()
                        .filter(service -> service.getName().equals(targetService.getServiceName()))
                        .forEach(service -> currentPaths.add(new TopologyConstraintPath(nodeId, service.getName(), service.getInstanceId())));
            }
        });

        return currentPaths;
    }

    public static List<TopologyConstraintPath> getPotentialPathsForService(ServiceConfiguration targetService, VersionedTopology topology)
    {
        List<TopologyConstraintPath> potentialPaths = new ArrayList<>();

        // Walks only the versioned topology passed in and does not consult the topology service,
        // so it describes placements that may not exist yet.
        VersionedTopologyIterables.getServiceInstanceIterable(topology)
            .forEach(
                (nodeId, serviceName, service) -> {
                    if (serviceName.equals(targetService.getServiceName()))
                    {
                        potentialPaths.add(new TopologyConstraintPath(nodeId, serviceName, service.getInstanceId()));
                    }
                });

        return potentialPaths;
    }
}
