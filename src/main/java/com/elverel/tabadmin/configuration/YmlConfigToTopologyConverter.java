/*
 * Turns a parsed YmlConfigReader into two TsmResponse objects: one carrying its raw configuration
 * keys, one carrying a topology of named nodes and their service instances. The topology is built
 * in three ordered passes: default services per host, then host-assigned services, then per-worker
 * counts. Order matters because addServiceToNode only adds instances above the existing count and
 * removes a service on a count of zero. A later pass can therefore raise or drop what an earlier
 * one created.
 */
package com.elverel.tabadmin.configuration;

import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceConfiguration.ConfigType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceDataType;
import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to convert old config yml file into a new tsmtopology object.
 */
public class YmlConfigToTopologyConverter {
    /**
     * Both initial values are replaced in the constructor.
     */
    private TsmResponse m_tsmTopology = new TsmResponse();
    private TsmResponse m_tsmConfiguration = new TsmResponse();

    public TsmResponse getTsmTopology() {
        return m_tsmTopology;
    }

    public TsmResponse getTsmConfiguration() {
        return m_tsmConfiguration;
    }

    /**
     * Constructor for YmlConfigToTopologyConverter
     * 
     * @param mapper YmlConfigReader object
     */
    public YmlConfigToTopologyConverter(YmlConfigReader mapper) {
        m_tsmTopology = createTsmTopology(mapper);
        m_tsmConfiguration = createTsmConfiguration(mapper);
    }

    /**
     * Create configuration object
     */
    private TsmResponse createTsmConfiguration(YmlConfigReader mapper) {
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setConfigKeys(mapper.getConfigurationEntries());
        return tsmResponse;
    }
    
    /**
     * Create topology object
     */
    private TsmResponse createTsmTopology(YmlConfigReader mapper) {
        TsmResponse tsmResponse = new TsmResponse();
        TopologyVersionType topology = new TopologyVersionType();

        // The passes must stay in this order, since the last pass's counts override defaults and
        // host entries.
        createTopologyNodes(mapper, topology);
        addHostEntries(mapper, topology);
        addTopologyEntries(mapper, topology);

        tsmResponse.setTopologyVersion(topology);
        return tsmResponse;
    }

    /**
     * Create all managed topology nodes and services. 
     */
    private void createTopologyNodes(YmlConfigReader mapper, TopologyVersionType topology) {
        for (int index = 0; index < mapper.getHostNames().length; index++) {
            NodeTopologyType node = new NodeTopologyType();
            String hostname = mapper.getHostNames()[index];
            topology.addNode(hostname, node);

            // Only the first host gets every ServiceConfiguration except HOST-type ones and
            // SAMLSERVICE. ZOOKEEPER is requested on every loop iteration, but after the first its
            // existing single instance means nothing more is added.
            if (index == 0) {
                for (ServiceConfiguration serviceConfiguration : ServiceConfiguration.values()) {
                    if (!serviceConfiguration.getConfigType().equals(ConfigType.HOST)
                            && serviceConfiguration != ServiceConfiguration.SAMLSERVICE) {
                        addServiceToNode(node, serviceConfiguration.getServiceName(), 1);
                    }
                    addServiceToNode(node, ServiceConfiguration.ZOOKEEPER.getServiceName(), 1);
                }
                addServiceToNode(node, ServiceConfiguration.LICENSESERVICE.getServiceName(), 1);
            }
            // Every node, first or not, gets one instance each of these three services.
            addServiceToNode(node, ServiceConfiguration.TABADMINAGENT.getServiceName(), 1);
            addServiceToNode(node, ServiceConfiguration.CLUSTERCONTROLLER.getServiceName(), 1);
            addServiceToNode(node, "tabsvc", 1);

        }

    }

    /**
     * Add all manual host services 
     */
    private void addHostEntries(YmlConfigReader mapper, TopologyVersionType topology) {
        
        for (Map.Entry<String,List<String>> entry : mapper.getHostEntries().entrySet()) {
            // Key is the host name, value the services assigned to it
            String nodeId = entry.getKey();
            // Hosts not in the worker host list are ignored.
            if (!topology.getNodes().containsKey(nodeId)) {
                continue;
            }
            NodeTopologyType node = topology.getNodes().get(nodeId);
            for (String value : entry.getValue()) {
                // Strips every digit, so "svc0" and "svc1" both become "svc" and add at most one
                // instance of it.
                String serviceName = value.replaceAll("[0-9]", "");
                addServiceToNode(node, serviceName, 1);
            }
        }
    }
    
    /**
     * Add all managed worker services 
     */
    private void addTopologyEntries(YmlConfigReader mapper, TopologyVersionType topology) {
        for (Map.Entry<Integer, HashMap<String,Integer>> entry : mapper.getTopologyEntries().entrySet()) {
            int workerIndex = entry.getKey();
            // With two host names, worker index 2 or above has no node and is skipped.
            if (workerIndex > mapper.getHostNames().length - 1) {
                // Skip worker indices without a matching host name
                continue;
            }
            String nodeId = mapper.getHostNames()[workerIndex];
            NodeTopologyType node;
            // Host names come from the same list createTopologyNodes used, so the node normally
            // exists already.
            if (topology.getNodes().containsKey(nodeId)) {
                node = topology.getNodes().get(nodeId);
            } else {
                node = new NodeTopologyType();
                topology.addNode(nodeId, node);
            }

            for (Map.Entry<String,Integer> serviceEntry : entry.getValue().entrySet()) {
                // A count of 0 here removes the service from the node, including any default added
                // earlier.
                addServiceToNode(node, serviceEntry.getKey(), serviceEntry.getValue());
            }
        }
    }


    /**
     * Ignore unknown services; a count of zero removes the service, otherwise instances are added up to the count.
     */
    private void addServiceToNode(NodeTopologyType node, String serviceName, int numberOfServices) {
        // Names not known to ServiceConfiguration are dropped unless they are one of these three.
        if (!ServiceConfiguration.getServiceConfigurationForServiceName(serviceName).isPresent() && 
                !serviceName.equals(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName()) && 
                !serviceName.equals(ServiceConfiguration.LICENSESERVICE.getServiceName()) && 
                !serviceName.equals("tabsvc")) {
            return;
        }
        if (numberOfServices == 0) {
            node.getServices().remove(serviceName);
        } else {
            // New ids continue from the existing instance count. With one instance ("0") and a
            // count of 3, ids "1" and "2" are added. A count at or below the existing size adds
            // nothing and removes nothing.
            int instanceId = node.getServices().containsKey(serviceName) ? node.getServices()
                    .get(serviceName).getInstances().size() : 0;
            ServiceSummaryType service = node.getServices().containsKey(serviceName) ? node
                    .getServices().get(serviceName) : new ServiceSummaryType();

            for (; instanceId < numberOfServices; instanceId++) {
                InstanceDataType instance = new InstanceDataType();
                instance.setInstanceId(String.valueOf(instanceId));
                service.getInstances().add(instance);
            }
            // Needed to register a newly created service; for an existing one it re-stores the
            // same object.
            node.getServices().put(serviceName, service);
        }
    }

}
