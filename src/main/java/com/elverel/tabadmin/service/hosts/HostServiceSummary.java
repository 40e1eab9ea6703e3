package com.elverel.tabadmin.service.hosts;

import com.google.common.collect.TreeBasedTable;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.topology.Host;

import java.util.SortedMap;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * This class represents a fully populated topology. It provides information about all services and all hosts
 */
public class HostServiceSummary {

    /**
     * All the hosts in the topology
     */
    private final SortedMap<HostIdentifier, Host> m_allHosts;

    /**
     * All the services in the topology
     */
    private final TreeBasedTable<HostIdentifier, String, Integer> m_allServices;

    /**
     * Both maps are stored as passed in, without a copy, so later changes by the caller show
     * through the getters.
     */
    public HostServiceSummary(SortedMap<HostIdentifier, Host> allHosts, TreeBasedTable<HostIdentifier, String, Integer> allServices) {
        checkArgument(allHosts != null);
        checkArgument(allServices != null);

        m_allHosts = allHosts;
        m_allServices = allServices;
    }

    public SortedMap<HostIdentifier, Host> getAllHosts() {
        return m_allHosts;
    }

    public TreeBasedTable<HostIdentifier, String, Integer> getAllServices() {
        return m_allServices;
    }

    /**
     * Returns a live view of the table row. A host with no services gives an empty map, not null.
     */
    public SortedMap<String, Integer> getServicesForHost(HostIdentifier hostIdentifier) {
        return m_allServices.row(hostIdentifier);
    }
}
