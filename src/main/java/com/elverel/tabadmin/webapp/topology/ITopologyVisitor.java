/*
 * Receives topology elements: one callback per node and one per service instance, each tied to a
 * node id.
 */
package com.elverel.tabadmin.webapp.topology;

public interface ITopologyVisitor {
    void onNode(String nodeId, String type, String address, int port);

    void onServiceInstance(String nodeId, String serviceName, int instanceId, String instanceConfig);
}
