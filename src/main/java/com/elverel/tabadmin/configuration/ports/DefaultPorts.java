/*
 * Holds a fixed table of default candidate ports for three services, keyed by service name: the
 * gateway gets 80, 8000 and 8080, PGSQL gets 8060 and 8061, and TABADMINCONTROLLER gets 8850.
 * Looking up a service that is not in the table throws IllegalArgumentException.
 */
package com.elverel.tabadmin.configuration.ports;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.service.ServiceConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DefaultPorts {

    private static final Map<String, List<Integer>> DEFAULT_PORTS = ImmutableMap.of(
        ServiceConfiguration.GATEWAY.getServiceName(),
            ImmutableList.of(80, 8000, 8080),
        ServiceConfiguration.PGSQL.getServiceName(),
            ImmutableList.of(8060, 8061),
        ServiceConfiguration.TABADMINCONTROLLER.getServiceName(),
            ImmutableList.of(8850)
    );

    /**
     * Returns the stored ImmutableList in its declared order, for example [80, 8000, 8080] for the
     * gateway. Any attempt to modify it throws UnsupportedOperationException.
     */
    public static List<Integer> getDefaultPortsForService(String serviceName) {
        List<Integer> result = DEFAULT_PORTS.get(serviceName);
        if (result == null) {
            throw new IllegalArgumentException("Service " + serviceName + " doesn't have default ports defined.");
        }
        return result;
    }

    /**
     * Flattens all lists into a set with unspecified order. Here that is six distinct ports: 80,
     * 8000, 8080, 8060, 8061 and 8850.
     */
    public static Collection<Integer> getDefaultPortsForAllServices() {
        return DEFAULT_PORTS.values().stream()
                                     .flatMap(lists -> lists.stream())
                                     .collect(Collectors.toSet());
    }
}
