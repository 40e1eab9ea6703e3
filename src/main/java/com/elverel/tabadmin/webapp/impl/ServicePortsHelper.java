package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class to get port configurations for services registered to the coordination service.
 */
@Deprecated
@Component
public class ServicePortsHelper {
    /**
     * Deprecated wrapper that turns a missing port into an exception instead of an empty Optional.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServicePortsHelper.class);

    private final ServicePortsService m_servicePortsService;

    /**
     * Constructs a new ServicePortsHelper; called by Spring only.
     */
    @Autowired
    public ServicePortsHelper(
            final ServicePortsService servicePortsService) {
        m_servicePortsService = servicePortsService;
    }

    /**
     * Gets the primary port for the instance running on the specified node in the cluster.
     * @throws IllegalStateException When the port can't be found. E.g. primary port could not be found because service never registered a port.
     * @deprecated This method is deprecated; use {@link ServicePortsService#getPortType(String, String, Integer, String)} instead.
     */
    public int getPrimaryPort(final String hostName, final String serviceName)
        throws Exception {
        // Port type "primary" is the one this method looks up.
        return getPort(hostName, serviceName, "primary");
    }

    /**
     * Gets the specified port for the instance running on the specified node in the cluster.
     * @param hostName the name that identifies the node in the cluster
     * @param serviceName the service name
     * @return the port number
     * @throws IllegalStateException When the port can't be found. E.g. primary port could not be found because service never registered a port.
     * @deprecated This method is deprecated; use {@link ServicePortsService#getPortType(String, String, Integer, String)} instead.
     */
    public int getPort(final String hostName, final String serviceName,
            final String portType) throws Exception {
        // Instance 0 is always asked for, so only the first or singleton instance of the service
        // is found.
        Optional<PortType> optionalPortType = m_servicePortsService.getPortType(hostName,
                serviceName, 0, portType);

        // A port type missing from a found instance gives empty and lands here; a missing node,
        // service or instance instead makes getPortType throw ResourceNotFoundException before
        // this check.
        if (!optionalPortType.isPresent()) {
            final String message = "Unable to find required " + serviceName + " port.";
            LOGGER.error(message);
            throw new IllegalStateException(message);
        }

        return optionalPortType.get().getPort();
    }
}
