package com.elverel.config;

import com.google.common.base.Preconditions;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds the registration info of the running service instance.
 */
public final class ServiceRegistrationHolder {
    /** The service name of a generic holder. */
    public static final String GENERIC_SERVICE = "generic";

    private final ServiceRegistrationInfo m_info;

    private ServiceRegistrationHolder(ServiceRegistrationInfo info) {
        m_info = Preconditions.checkNotNull(info, "info is null");
    }

    /**
     * Creates a holder for a process that registers no ports: the generic service on the local
     * host.
     */
    public static ServiceRegistrationHolder createGenericHolder() {
        String host;
        try {
            // The canonical name may take a reverse DNS lookup. "localhost" is used when the local
            // host name cannot be resolved.
            host = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        // No ports are set: a generic holder registers none.
        return new ServiceRegistrationHolder(new ServiceRegistrationInfo.Builder()
                .service(GENERIC_SERVICE)
                .host(host)
                .build());
    }

    /**
     * @return the registration info
     */
    public ServiceRegistrationInfo getInfo() {
        return m_info;
    }
}
