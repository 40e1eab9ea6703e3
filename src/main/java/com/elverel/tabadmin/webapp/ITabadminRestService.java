package com.elverel.tabadmin.webapp;

import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;

/**
 * The Tabadmin Web server REST service interface.
 */
public interface ITabadminRestService
{
    /**
     * Gets the cluster status.
     *
     * @param clusterName the name of the cluster whose status will be returned. If null then the current cluster will be used.
     * @return the cluster status for the specified cluster.
     * @throws Exception if an error occurs retrieving the cluster status.
     */
    public ClusterStatusType getClusterStatus(String clusterName) throws Exception;

    /**
     * Gets the node status.
     *
     * @param nodeName the name of the node whose status will be returned.
     * @param clusterName the name of the cluster whose status will be returned. If null then the current cluster will be used.
     * @return the node status for the specified node.
     * @throws Exception if an error occurs retrieving the node status.
     */
    public NodeStatusType getNodeStatus(String clusterName, String nodeName) throws Exception;

    /**
     * Gets the instance status.
     *
     * @param nodeName the name of the node whose status will be returned.
     * @param serviceName the name of the service whose status will be returned.
     * @param instanceName the name of the instance whose status will be returned.
     * @param clusterName the name of the cluster whose status will be returned. If null then the current cluster will be used.
     * @return the instance status for the specified instance.
     * @throws Exception if an error occurs retrieving the instance status.
     */
    public InstanceStatusType getInstanceStatus(String clusterName, String nodeName, String serviceName, String instanceName)
        throws Exception;

    /**
     * Gets the service status.
     *
     * @param nodeName the name of the node whose status will be returned.
     * @param serviceName the name of the service whose status will be returned.
     * @param clusterName the name of the cluster whose status will be returned. If null then the current cluster will be used.
     * @return the service status for the specified service.
     * @throws Exception if an error occurs retrieving the service status.
     */
    public ServiceStatusType getServiceStatus(String nodeName, String serviceName, String clusterName) throws Exception;
}
