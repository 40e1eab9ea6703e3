package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is responsible for generating service port config keys
 */
public class PortConfigurationKeyBuilder
{
  private static final Logger LOGGER = LoggerFactory.getLogger(PortConfigurationKeyBuilder.class);

  // Named port types
  public static final String PRIMARY_PORT_TYPE = "primary";
  public static final String SECURE_PORT_TYPE = "secure";
  public static final String STATUS_PORT_TYPE = "status";
  public static final String DEBUG_PORT_TYPE = "debug";
  public static final String JMX_PORT_TYPE = "jmx";
  public static final String JMX_RMI_PORT_TYPE = "jmx.rmi";
  public static final String ZOOKEEPER_CLIENT_PORT = "client";
  public static final String ZOOKEEPER_SECURE_CLIENT_PORT = "secure_client";
  public static final String ZOOKEEPER_PEER_PORT = "peer";
  public static final String ZOOKEEPER_LEADER_PORT = "leader";
  public static final String MAINTENANCE_PORT = "maintenance";
  public static final String AUTHORIZATION_PORT = "authorization";
  public static final String TABADMINAGENT_FILETRANSFER_PORT = "filetransfer";
  public static final String ELASTICSERVER_TRANSPORT_PORT = "transport";
  public static final String RELATIONSHIPSERVICE_HTTPS_PORT = "internal";
  public static final String GRPC_HEALTH_CHECK_PORT = "grpc_health_check";

  // Port types that are configured as an offset from primary port
  public static final List<String> OFFSET_PORTS = Lists.newArrayList(DEBUG_PORT_TYPE,
                                                                    JMX_PORT_TYPE,
                                                                    JMX_RMI_PORT_TYPE
                                                                   );

  /**
   * Port configuration keys that don't follow normal patterns
   */
  private static final ImmutableMap<String, String> INCONSISTENT_PORT_KEYS = ImmutableMap.<String, String> builder()
    .put(ServiceConfiguration.VIZPORTAL.getServiceName() + "." + MAINTENANCE_PORT,
         "vizportalmaintenance")
    .build();

  /**
   * Generate port config key for named service port
   *
   * @param  worker         worker ID
   * @param  service        service name
   * @param  instance       service instance if service can have multiple instances (e.g. worker procs)
   * @param  portName       port name as defined in wgserver.properties, or a named overload like
   *                        JMX_PORT_TYPE, or 'primary'
   * @return                generated config key
   */
  public static String getPortConfigKey(long worker, String service, int instance, String portName)
  {
    // A numeric worker id becomes the "worker<N>" prefix, for example worker 2 yields keys that
    // begin "worker2.".
    return getPortConfigKey(String.format("worker%d", worker), service, instance, portName);
  }

  /**
   * See documentation for overload of getPortConfigKey()
   *
   * @param  worker         worker ID
   * @param  service        service name
   * @param  instance       service instance if service can have multiple instances (e.g. worker procs)
   * @param  portName       port name as defined in wgserver.properties, or a named overload like
   *                        JMX_PORT_TYPE, or 'primary'
   * @return                generated config key
   */
  public static String getPortConfigKey(String worker, String service, int instance, String portName)
  {
    // Delegates with a present worker, so the key always starts with this worker prefix followed
    // by a dot.
    return getPortConfigKey(Optional.of(worker), service, instance, portName);
  }

  /**
   * Generate port config key for named service port
   *
   * @param  worker         worker ID
   * @param  service        service name
   * @param  instance       service instance if service can have multiple instances (e.g. worker procs)
   * @param  portName       port name as defined in wgserver.properties, or a named overload like
   *                        JMX_PORT_TYPE, or 'primary'
   * @return                generated config key
   */
  public static String getPortConfigKey(Optional<String> worker, String service, int instance, String portName)
  {
    Optional<ServiceConfiguration> sc = ServiceConfiguration.getServiceConfigurationForServiceName(service);

    // Key layout is [worker.]service[_instance][.portName].port, for example
    // "worker0.vizqlserver_1.debug.port" for a PROCS service with instance 1 and port "debug".
    StringBuilder pattern = new StringBuilder();
    if (worker.isPresent())
    {
      pattern.append(worker.get()).append(".");
    }
    pattern.append(service);
    // An unknown service gets no instance suffix, so the instance argument is ignored and the key
    // is treated as a singleton's.
    if (sc.isPresent())
    {
      // Some PROCS type services in particular can have different service names and config keys.
      // Use service configuration if we can
      if (sc.get().getConfigType() == ServiceConfiguration.ConfigType.PROCS)
      {
        // Only PROCS services carry the "_<instance>" suffix; ENABLED and other config types share
        // one key per worker.
        pattern.append("_").append(instance);
      }
    }
    else
    {
      LOGGER.debug("Cannot find ServiceConfiguration for service {}. Assuming singleton service", service);
    }

    // In main config file primary port is port named by just the service name
    if (!PRIMARY_PORT_TYPE.equals(portName))
    {
      pattern.append(".").append(portName);
    }
    pattern.append(".").append("port");

    return pattern.toString();
  }

  /**
   * Generate port config regex pattern for named service port
   *
   * @param  worker         worker ID
   * @param  service        service name
   * @param  portType       port name as defined in wgserver.properties, or a named overload like
   *                        JMX_PORT_TYPE, or 'primary'
   * @return                generated config key regex
   */
  public static String getPortConfigRegex(Optional<String> worker,
                                          String service, String portType)
  {
    // Matches keys of every instance of a service, unlike getPortConfigKey, which builds the key
    // of one instance.
    StringBuilder configKeyPatternBuilder = new StringBuilder();
    if (worker.isPresent())
    {
      // Dots are escaped so they match literally; worker and service are appended unescaped, so
      // any regex characters in them act as regex syntax.
      configKeyPatternBuilder.append(worker.get()).append("\\.");
    }
    // Requires at least one instance digit, so keys of services without the "_N" suffix never
    // match this pattern.
    configKeyPatternBuilder.append(service).append("_[0-9]+\\.");
    if (!PRIMARY_PORT_TYPE.equals(portType))
    {
      configKeyPatternBuilder.append(portType).append("\\.");
    }
    configKeyPatternBuilder.append("port");
    return configKeyPatternBuilder.toString();
  }

  /**
   * Generate port config key for named service port. The generated key's "base"
   * is the key that is used to configure a port, and does not include the replica
   * count (i.e., the "_0" in "primaryserver_0"). This is typically only interesting
   * for non-scalable services such as primaryserver.
   *
   * @param  worker         Worker ID.  If empty, this generates for local host.
   * @param  service        Service name
   * @param  portType       Port name as defined in wgserver.properties, or a named overload like
   *                          JMX_PORT_TYPE, or 'primary'
   * @return                generated config key
   */
  public static String getBasePortConfigKey(Optional<String> worker, String service, String portType)
  {
    LOGGER.debug("Generating base port configuration key for {}, service {}, portType {}",
                 worker.isPresent() ? worker.get() : "local host", service, portType);

    String portKey;
    StringBuilder sb = new StringBuilder();
    if (worker.isPresent())
    {
      sb.append(worker.get()).append(".");
    }

    // In most cases, we base the config key on the port name, but for some services the established
    // key for a given port is not what you might expect
    portKey = String.format("%s.%s", service, portType);

    if (INCONSISTENT_PORT_KEYS.containsKey(portKey))
    {
      // The replacement is the whole key body, so service and port name are both dropped, for
      // example vizportal maintenance becomes "[worker.]vizportalmaintenance.port".
      sb.append(INCONSISTENT_PORT_KEYS.get(portKey));
    }
    else
    {
      // In main config file primary port is port named by just the service name
      sb.append(service);

      // We take care of non-primary port.
      if (!PRIMARY_PORT_TYPE.equals(portType))
      {
        sb.append(".").append(portType);
      }
    }

    return sb.append(".").append("port").toString();
  }
}
