/*
 * Answers REST status queries at four depths (cluster, node, service, instance) by asking
 * ServiceStatusWatcher for a cluster status already filtered by node, service and instance
 * predicates, then unwrapping one level at a time. Node and service ids are lowercased before
 * matching, and each level must hold exactly one entry. Guava's getOnlyElement throws
 * NoSuchElementException on an empty level, which is reported as ResourceNotFoundException with
 * that level's message key; more than one match raises IllegalArgumentException, which passes
 * through unchanged.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.Iterables;
import com.elverel.tabadmin.webapp.ITabadminRestService;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation for ITabadminRestService.
 */
@Component
public class TabadminRestServiceImpl implements ITabadminRestService {

    private static Logger s_logger = LoggerFactory.getLogger(TabadminRestServiceImpl.class);
    /**
     * Sole source of status data; every method delegates to its getClusterStatus with three
     * filters.
     */
    private final ServiceStatusWatcher m_statusWatcher;

    @Autowired
    public TabadminRestServiceImpl(final ServiceStatusWatcher statusWatcher) {
        m_statusWatcher = statusWatcher;
    }

    @Override
    public ClusterStatusType getClusterStatus(final String apiVersion) throws Exception {
        // All three filters accept everything, so the whole cluster is returned.
        return m_statusWatcher.getClusterStatus(apiVersion, s -> true, s -> true, i -> true);
    }

    @Override
    public NodeStatusType getNodeStatus(final String apiVersion, final String nodeId) throws Exception {
        // Example: nodeId "Node1" matches only a node whose id equals "node1"; a null nodeId
        // throws NullPointerException here before the watcher is called.
        final ClusterStatusType clusterStatus = m_statusWatcher.getClusterStatus(apiVersion, Predicate.isEqual(
                nodeId.toLowerCase()), s -> true, i -> true);

        try {
            return Iterables.getOnlyElement(clusterStatus.getNodes());
        } catch (NoSuchElementException e) {
            // The message argument is nodeId as the caller gave it, not the lowercased form used
            // for matching.
            throw new ResourceNotFoundException("errors.resource_not_found.detail.node", new Object[] { nodeId });
        }
    }

    @Override
    public ServiceStatusType getServiceStatus(final String apiVersion, final String nodeId, final String service) throws Exception {
        final ClusterStatusType clusterStatus = m_statusWatcher.getClusterStatus(apiVersion, Predicate.isEqual(
                nodeId.toLowerCase()), Predicate.isEqual(service.toLowerCase()), i -> true);

        final NodeStatusType nodeStatus;
        try {
            // The node is unwrapped before the service, so a missing node is reported as a missing
            // node rather than as a missing service.
            nodeStatus = Iterables.getOnlyElement(clusterStatus.getNodes());
        } catch (NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.node", new Object[] { nodeId });
        }

        try {
            return Iterables.getOnlyElement(nodeStatus.getServices());
        } catch (NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.service", new Object[] { service });
        }
    }

    @Override
    public InstanceStatusType getInstanceStatus(final String apiVersion, final String nodeId, final String service, final String instanceId)
            throws Exception {

        final int instanceIdInt;
        try {
            // Parsing comes before any watcher call; input such as "abc" or null fails here and is
            // reported as a missing instance, not as a bad request.
            instanceIdInt = Integer.valueOf(instanceId);
        } catch (Exception e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.instance", new Object[] { instanceId });
        }
        final ClusterStatusType clusterStatus = m_statusWatcher.getClusterStatus(apiVersion, Predicate.isEqual(
                nodeId.toLowerCase()), Predicate.isEqual(service.toLowerCase()), Predicate.isEqual(instanceIdInt));

        final NodeStatusType nodeStatus;
        try {
            nodeStatus = Iterables.getOnlyElement(clusterStatus.getNodes());
        } catch (NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.node", new Object[] { nodeId });
        }

        final ServiceStatusType serviceStatus;
        try {
            serviceStatus = Iterables.getOnlyElement(nodeStatus.getServices());
        } catch (NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.service", new Object[] { service });
        }

        try {
            // Reached only after node and service each matched exactly once; an empty instance
            // list gives the instance not-found key.
            return Iterables.getOnlyElement(serviceStatus.getInstances());
        } catch (NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.instance", new Object[] { instanceId });
        }
    }
}
