/*
 * Serves instance lookups from the registry info file and passes registrations on to another
 * registry when one is given. doFetch rereads the file on every call and groups its instances by
 * service name. register and unregister go to the delegate; without a delegate, register throws
 * and unregister is ignored.
 */
package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

/**
 * A registry whose instances are read, each time, from the service registry info file, and which
 * passes registrations through to another registry.
 */
public class PassthroughServiceRegistry extends ServiceRegistry {
    private final ServiceRegistryInfoFile m_file;
    private final ServiceRegistry m_registrationRegistry;

    /**
     * @param file the file listing the instances
     * @param registrationRegistry receives registrations; null when instances do not register
     */
    public PassthroughServiceRegistry(ServiceRegistryInfoFile file, ServiceRegistry registrationRegistry) {
        // The delegate may be null, but the file may not.
        m_file = Preconditions.checkNotNull(file, "file is null");
        m_registrationRegistry = registrationRegistry;
    }

    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
        if (m_registrationRegistry == null) {
            // Registering without a delegate fails with an exception, while unregistering below is
            // simply skipped.
            throw new UnsupportedOperationException("This registry takes no registrations");
        }
        return m_registrationRegistry.register(registrationInfo);
    }

    @Override
    protected void doUnregister(ServiceRegistrationId registrationId) {
        if (m_registrationRegistry != null) {
            m_registrationRegistry.unregister(registrationId);
        }
    }

    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
        ListMultimap<ServiceInfo, ServiceInstanceInfo> instances = ArrayListMultimap.create();
        // Nothing is cached, so a change to the file shows in the next fetch; instances of the
        // same service share one list in the order read returns them.
        m_file.read().forEach(instance -> instances.put(new ServiceInfo(instance.getService()), instance));
        getLogger().debug("service information: {}", instances);
        return instances;
    }
}
