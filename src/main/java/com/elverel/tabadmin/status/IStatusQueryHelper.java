package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;

import java.util.List;
import java.util.Optional;

/**
 * This interface is used to encapsulate data required by status query services to retrieve information about
 * the status of services. Implementations of this class are responsible for how the data is retrieved
 * (i.e. where it comes from/how/if it's cached/etc.)
 *
 */
public interface IStatusQueryHelper {

    /**
     * Retrieves the port for where agents should query the status for the given environment.
     *
     * @param environment The ServiceEnvironment from which to retrieve the port
     * @return Present Optional if the port is found, else empty
     */
    Optional<Integer> getStatusPort(ServiceEnvironment environment);

    /**
     * Retrieves the target ID for the given environment.
     *
     * @param environment The ServiceEnvironment from which to retrieve the target ID
     * @return The target ID
     */
    String getTargetId(ServiceEnvironment environment);

    /**
     * Retrieves a list of all gateway hostnames
     *
     * @return a list of all gateway hostnames.
     */
    List<String> getGatewayHosts();

    /**
     * Looks up a named port for the environment, as "jmx" is looked up for JMX queries; empty when
     * it is not found.
     */
    Optional<Integer> getPort(ServiceEnvironment environment, String portName);

    /**
     * Returns the ZooKeeper client port, the TLS variant when isTLS is true; empty when not found.
     */
    Optional<Integer> getZookeeperClientPort(ServiceEnvironment environment, boolean isTLS);
}
