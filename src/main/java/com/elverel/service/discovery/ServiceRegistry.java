package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source of service instances, where instances may also register themselves. Subclasses say
 * where the instances come from.
 */
public abstract class ServiceRegistry {
    /**
     * getClass() names the logger after the concrete subclass, so its messages show which registry
     * logged them.
     */
    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    /**
     * Registers a service instance.
     *
     * @param registrationInfo the instance
     * @return the id it got
     */
    public final ServiceRegistrationResult register(ServiceRegistrationInfo registrationInfo) {
        // A null registration fails here with IllegalArgumentException, so doRegister can assume a
        // non-null argument.
        Preconditions.checkArgument(registrationInfo != null, "registrationInfo is null");
        return doRegister(registrationInfo);
    }

    /**
     * Removes a registration.
     */
    public final void unregister(ServiceRegistrationId registrationId) {
        Preconditions.checkArgument(registrationId != null, "registrationId is null");
        doUnregister(registrationId);
    }

    /**
     * @return the instances known now, by service
     */
    public final ListMultimap<ServiceInfo, ServiceInstanceInfo> fetch() {
        // No check or logging here; whatever the subclass returns, including an empty multimap, is
        // passed through as it is.
        return doFetch();
    }

    protected abstract ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo);

    protected abstract void doUnregister(ServiceRegistrationId registrationId);

    protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

    /**
     * @return the logger of the concrete registry
     */
    protected Logger getLogger() {
        return m_logger;
    }
}
