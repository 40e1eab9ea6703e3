package com.elverel.service.discovery;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns discovered service instances into flat configuration settings, which the configuration
 * templates read:
 * <ul>
 * <li>discovery.&lt;service&gt;.count and discovery.&lt;service&gt;.instance&lt;N&gt;.{instanceId,host,port.&lt;name&gt;}
 * for every instance, N counting from 0 in discovery order;</li>
 * <li>the same under discovery.local.&lt;service&gt; for the instances on the local host;</li>
 * <li>discovery.registration.{service,host,port.&lt;name&gt;} for the instance's own registration.</li>
 * </ul>
 */
public final class ServiceDiscoveryUtils {
    /** The prefix of all flattened keys. */
    public static final String PREFIX = "discovery.";

    private ServiceDiscoveryUtils() {
    }

    /**
     * Tells whether a discovered instance is the registered one: same service and host (ignoring
     * case), and every registered port present with the same number.
     */
    public static boolean equivalent(ServiceInstanceInfo instanceInfo, ServiceRegistrationInfo registrationInfo) {
        // Extra ports on the instance are ignored, so a registration with no ports matches any
        // instance of that service and host. The service name is compared case-sensitively; the
        // host is not.
        return instanceInfo.getService().equals(registrationInfo.getService())
                && instanceInfo.getHost().equalsIgnoreCase(registrationInfo.getHost())
                && registrationInfo.getPorts().entrySet().stream()
                        .allMatch(port -> port.getValue().equals(instanceInfo.getPorts().get(port.getKey())));
    }

    /**
     * Flattens the instances of all services.
     *
     * @param instanceInfo the instances by service name
     * @param localHost the local host, whose instances are also listed under discovery.local
     * @return the settings
     */
    public static Map<String, Object> flatten(ListMultimap<String, ServiceInstanceInfo> instanceInfo, String localHost) {
        Map<String, Object> flattened = new HashMap<>();
        // asMap holds only services with at least one instance, so each count is at least 1. The
        // local count can still be 0.
        for (Map.Entry<String, List<ServiceInstanceInfo>> service : Multimaps.asMap(instanceInfo).entrySet()) {
            String allPrefix = PREFIX + service.getKey();
            String localPrefix = PREFIX + "local." + service.getKey();
            int all = 0;
            int local = 0;
            for (ServiceInstanceInfo instance : service.getValue()) {
                // The two indexes advance separately. If only the second of two "search" instances
                // is local, it is discovery.search.instance1 and also
                // discovery.local.search.instance0.
                putInstance(flattened, allPrefix + ".instance" + all++, instance);
                // A null localHost matches no host, so every local count is then 0.
                if (instance.getHost().equalsIgnoreCase(localHost)) {
                    putInstance(flattened, localPrefix + ".instance" + local++, instance);
                }
            }
            // Counts are written after the loop. A zero local count is still written.
            flattened.put(allPrefix + ".count", all);
            flattened.put(localPrefix + ".count", local);
        }
        return flattened;
    }

    /**
     * Flattens an instance's own registration.
     *
     * @return the settings
     */
    public static Map<String, Object> flatten(ServiceRegistrationInfo registrationInfo) {
        Map<String, Object> flattened = new HashMap<>();
        String prefix = PREFIX + "registration";
        flattened.put(prefix + ".service", registrationInfo.getService());
        flattened.put(prefix + ".host", registrationInfo.getHost());
        // No count key here; each registered port gives one key, such as
        // discovery.registration.port.http.
        registrationInfo.getPorts().forEach((name, port) -> flattened.put(prefix + ".port." + name, port));
        return flattened;
    }

    private static void putInstance(Map<String, Object> flattened, String prefix, ServiceInstanceInfo instance) {
        flattened.put(prefix + ".instanceId", instance.getId());
        flattened.put(prefix + ".host", instance.getHost());
        instance.getPorts().forEach((name, port) -> flattened.put(prefix + ".port." + name, port));
    }
}
