/*
 * Lists the repository instances from configuration keys instead of from registrations. doFetch
 * first tries the numbered prefixes pgsql0, pgsql1 and so on, stopping at the first index that
 * lacks a host or a port, and only when none was found does it try the plain pgsql prefix as
 * instance 0. readInstance builds each instance that is found, setting its single port as both the
 * primary and the status port. Registering throws, and unregistering does nothing.
 */
package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

/**
 * The repository (pgsql) instances as the configuration names them: pgsql0 and pgsql1 when the
 * repository runs on two nodes, else pgsql. Instances do not register here.
 */
public class LegacyPgsqlRegistry extends ServiceRegistry {
    /** The service the instances belong to. */
    public static final String SERVICE = "pgsql";

    private final IAppConfig m_config;

    /**
     * @param config the configuration
     */
    public LegacyPgsqlRegistry(IAppConfig config) {
        m_config = Preconditions.checkNotNull(config, "config is null");
    }

    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
        throw new UnsupportedOperationException("The repository instances come from the configuration");
    }

    @Override
    protected void doUnregister(ServiceRegistrationId registrationId) {
        // instances come from the configuration; nothing to remove
    }

    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
        ListMultimap<ServiceInfo, ServiceInstanceInfo> instances = ArrayListMultimap.create();
        ServiceInfo service = new ServiceInfo(SERVICE);
        // The indexes must be contiguous: with pgsql0 and pgsql2 configured but not pgsql1, only
        // pgsql0 is returned.
        for (int index = 0; ; index++) {
            ServiceInstanceInfo instance = readInstance(SERVICE + index, Integer.toString(index));
            if (instance == null) {
                break;
            }
            instances.put(service, instance);
        }
        // The unnumbered keys are read only when no numbered instance exists, so pgsql.host is
        // ignored once pgsql0 is set.
        if (instances.isEmpty()) {
            ServiceInstanceInfo instance = readInstance(SERVICE, "0");
            if (instance != null) {
                instances.put(service, instance);
            }
        }
        return instances;
    }

    private ServiceInstanceInfo readInstance(String prefix, String id) {
        String host = m_config.getString(prefix + ".host");
        String port = m_config.getString(prefix + ".port");
        // Both keys must be non-empty; a half-configured prefix counts as absent and ends the
        // numbered scan.
        if (Strings.isNullOrEmpty(host) || Strings.isNullOrEmpty(port)) {
            return null;
        }
        // A non-numeric port throws NumberFormatException out of doFetch.
        int number = Integer.parseInt(port.trim());
        return new ServiceInstanceInfo.Builder()
                .id(id)
                .service(SERVICE)
                .host(host)
                .port(StandardPort.PRIMARY, number)
                .port(StandardPort.STATUS, number)
                .build();
    }
}
