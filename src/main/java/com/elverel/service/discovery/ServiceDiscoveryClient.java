package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds service instances across several registries. A registry registered under a service name is
 * the only source of that service's instances; the others provide all remaining services. Lookups
 * read the instances fetched by the last refresh.
 */
public class ServiceDiscoveryClient {
    private final List<ServiceRegistry> m_registries = new ArrayList<>();
    /**
     * Keeps registration order. Registering the same service name again replaces its registry.
     */
    private final Map<String, ServiceRegistry> m_serviceRegistries = new LinkedHashMap<>();
    /**
     * Null until the first refresh, and again after each register.
     */
    private ListMultimap<ServiceInfo, ServiceInstanceInfo> m_instances;

    /**
     * Adds a registry.
     *
     * @param registry the registry
     * @param service the service it alone provides, or null for a registry of all services
     */
    public synchronized void register(ServiceRegistry registry, String service) {
        Preconditions.checkArgument(registry != null, "registry is null");
        if (service == null) {
            m_registries.add(registry);
        } else {
            m_serviceRegistries.put(service, registry);
        }
        // Any new registry invalidates the fetched instances, so the next lookup fetches again.
        m_instances = null;
    }

    /**
     * Fetches the instances from the registries.
     *
     * @param force whether to fetch again when instances were already fetched
     */
    public synchronized void refresh(boolean force) {
        if (m_instances != null && !force) {
            return;
        }
        ListMultimap<ServiceInfo, ServiceInstanceInfo> instances = ArrayListMultimap.create();
        for (ServiceRegistry registry : m_registries) {
            // Services that have their own registry are skipped here, so that registry is their
            // only source. Duplicates across general registries are all kept.
            registry.fetch().entries().stream()
                    .filter(entry -> !m_serviceRegistries.containsKey(entry.getKey().getName()))
                    .forEach(entry -> instances.put(entry.getKey(), entry.getValue()));
        }
        // A service's own registry contributes only that service, even if it returns others.
        m_serviceRegistries.forEach((service, registry) ->
                instances.putAll(new ServiceInfo(service), registry.fetch().get(new ServiceInfo(service))));
        // If a fetch throws, the previous instances, possibly null, are left in place.
        m_instances = ImmutableListMultimap.copyOf(instances);
    }

    /**
     * @return the services that have instances
     */
    public synchronized Set<ServiceInfo> findServices() {
        // The first lookup triggers the fetch.
        refresh(false);
        return ImmutableSet.copyOf(m_instances.keySet());
    }

    /**
     * @param service the service name
     * @return its instances; empty when it has none
     */
    public synchronized List<ServiceInstanceInfo> findInstances(String service) {
        refresh(false);
        // A service with no instances gives an empty list.
        return ImmutableList.copyOf(m_instances.get(new ServiceInfo(service)));
    }
}
