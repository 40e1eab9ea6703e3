/*
 * Builds a service registry view from a Properties object of port settings instead of from live
 * registrations. doFetch reads the comma-separated worker.hosts list, where list position N is
 * node "workerN". It then walks every ServiceConfiguration value and uses a
 * PortConfigurationExtractor to turn each host's configured ports into ServiceInstanceInfo entries
 * keyed by ServiceInfo. doRegister stores nothing: it rebuilds that view and succeeds only when an
 * equivalent configured instance already exists, and unregistering does nothing. A new extractor
 * is built from the same Properties on every fetch, so property changes show up on the next fetch.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PortConfigurationServiceRegistry extends ServiceRegistry
{
  /**
   * The only source for every lookup; the constructor rejects null, so no later method checks for
   * it.
   */
  private final Properties m_properties;

  public PortConfigurationServiceRegistry(Properties properties)
  {
    Preconditions.checkArgument(properties != null, "properties is null");
    m_properties = properties;
  }

  @Override
  protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo)
  {
    Optional<ServiceInstanceInfo> matchingInfo;
    // The whole configuration-derived map is rebuilt on each registration. A multimap get for a
    // service with no entries yields an empty list, so an unknown service reaches the exception
    // below rather than failing here.
    matchingInfo = doFetch().get(new ServiceInfo(registrationInfo.getService())).stream()
        .filter(
            (instanceInfo) -> ServiceDiscoveryUtils.equivalent(instanceInfo, registrationInfo))
        .findAny();

    // Registration cannot add instances; only a caller whose info matches a configured instance is
    // accepted.
    if (!matchingInfo.isPresent())
    {
      throw new IllegalStateException("No service instance found for " +
          registrationInfo.toString());
    }

    // The registration id reuses the configured instance's id, e.g. "0:1" for the second port of a
    // proc service on the first host.
    ServiceRegistrationId registrationId = new ServiceRegistrationId(matchingInfo.get().getService(),
        matchingInfo.get().getId());

    return new ServiceRegistrationResult(registrationInfo, registrationId);
  }

  /**
   * Nothing is stored at registration, so there is nothing to remove.
   */
  @Override
  protected void doUnregister(ServiceRegistrationId registrationId)
  {
    // noop
  }

  // construct ServiceInstanceInfo which should be sufficient to reach each configured instance of
  // each service on each host currently built into the cluster
  @Override
  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
  {
    // ArrayListMultimap keeps insertion order per key, so instances appear in host order and,
    // within a host, in ascending port order.
    ArrayListMultimap<ServiceInfo, ServiceInstanceInfo> multimap = ArrayListMultimap.create();
    PortConfigurationExtractor extractor = new PortConfigurationExtractor(m_properties);
    // Empty when worker.hosts is blank; then the per-host readers add nothing, though externally
    // hosted cache servers can still be added.
    List<String> hosts = determineHosts();

    for (ServiceConfiguration sc : ServiceConfiguration.values())
    {
      // filestore doesn't participate in registry
      // pgsql doesn't participate in svcreg
      if (sc == ServiceConfiguration.FILESTORE || sc == ServiceConfiguration.PGSQL)
      {
        continue;
      }

      // ZooKeeper entries are keyed by its config key; every other service uses its service name.
      String service = (sc == ServiceConfiguration.ZOOKEEPER) ? sc.getConfigKey() : sc.getServiceName();
      ServiceInfo serviceInfo = new ServiceInfo(service);

      // These two services are checked before the config type switch because each needs its own
      // property flag and port layout.
      if (sc == ServiceConfiguration.CLUSTERCONTROLLER)
      {
        readClusterControllerService(extractor, hosts, multimap);
      }
      else if (sc == ServiceConfiguration.CACHESERVER)
      {
        readCacheService(extractor, serviceInfo, hosts, multimap);
      }
      else
      {
        switch (sc.getConfigType())
        {
          case PROCS:
            readProcService(extractor, serviceInfo, hosts, multimap);
            break;
          case ENABLED:
            readEnabledService(extractor, serviceInfo, hosts, multimap);
            break;
          // Any other config type adds no instances for that service.
          default:
            // all cases should be explicitly handled, so log a warning if we miss one
            getLogger().warn("don't know how to handle {}", sc);
        }
      }
    }

    getLogger().debug("service information: {}", multimap);

    return multimap;
  }

  private List<String> determineHosts()
  {
    String workerHosts = m_properties.getProperty("worker.hosts");

    if (StringUtils.isBlank(workerHosts))
    {
      getLogger().warn("worker.hosts is blank or null");

      return Collections.emptyList();
    }

    // Each entry is trimmed, so "a, b" gives ["a", "b"] as worker0 and worker1; reordering this
    // property changes which node id each host gets.
    return Arrays.stream(workerHosts.split(","))
        .map(String::trim)
        .collect(Collectors.toList());
  }

  // will try to read the expected number of ports of the given type for each host configured
  private void readProcService(PortConfigurationExtractor extractor, ServiceInfo serviceInfo,
      List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
  {
    // Incremented for every host even when no ports are found, so the id always matches the host's
    // position in worker.hosts.
    int workerId = 0;
    for (String host : hosts)
    {
      List<Integer> ports = readPorts(extractor, serviceInfo, workerId);

      if (ports != null)
      {
        int procId = 0;
        for (Integer port : ports)
        {
          // Id is "worker:proc", e.g. the third host's second port gives "2:1"; proc numbers
          // follow ascending port order because readPorts sorts.
          String id = workerId + ":" + procId++;

          // The same port is published as both the primary and the status port.
          ServiceInstanceInfo instanceInfo =
              new ServiceInstanceInfo.Builder()
                  .id(id)
                  .service(serviceInfo.getName())
                  .host(host)
                  .port(StandardPort.PRIMARY, port)
                  .port(StandardPort.STATUS, port)
                  .build();

          accumulator.put(serviceInfo, instanceInfo);
        }
      }

      workerId++;
    }
  }

  // will try to read the expected number of ports of the given type for each host configured
  private void readEnabledService(PortConfigurationExtractor extractor, ServiceInfo serviceInfo,
                                  List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
  {
    int workerId = 0;
    for (String host : hosts)
    {
      List<Integer> ports = readPorts(extractor, serviceInfo, workerId);

      if (ports != null)
      {
        // One instance per host, with the worker index as id and the lowest configured port after
        // sorting.
        String id = Integer.toString(workerId);

        ServiceInstanceInfo instanceInfo =
            new ServiceInstanceInfo.Builder()
                .id(id)
                .service(serviceInfo.getName())
                .host(host)
                .port(StandardPort.PRIMARY, ports.get(0))
                .port(StandardPort.STATUS, ports.get(0))
                .build();

        accumulator.put(serviceInfo, instanceInfo);
      }

      workerId++;
    }
  }

  // will be a combination of the above
  private void readCacheService(PortConfigurationExtractor extractor, ServiceInfo serviceInfo,
                                List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
  {
    // A missing or non-"true" flag means the cache servers run as ordinary per-host procs.
    if (!getBooleanProperty("cacheserver.externally_hosted"))
    {
      readProcService(extractor, serviceInfo, hosts, accumulator);
    }
    else
    {
      // Externally hosted cache servers are listed as comma-separated 'host:port' entries
      String customHosts = m_properties.getProperty("cacheserver.hosts");
      if (!Strings.isNullOrEmpty(customHosts))
      {
        // E.g. "h1:100, h2:200" gives instances "0" on h1 port 100 and "1" on h2 port 200.
        List<String> split = Arrays.stream(customHosts.split(","))
            .map(String::trim)
            .collect(Collectors.toList());

        // procId is the list position, so an entry skipped below leaves a gap in the ids.
        for (int procId = 0; procId < split.size(); ++procId)
        {
          String hostAndPort = split.get(procId);
          String[] parts = hostAndPort.split(":");

          // Entries without exactly one colon, such as "h1" or "h1:100:x", are skipped with a
          // warning.
          if (parts.length != 2)
          {
            getLogger().warn("unable to read '{}' due to invalid format; expected 'host:port'", hostAndPort);
            continue;
          }

          int port;
          try
          {
            port = Integer.parseInt(parts[1]);
          }
          catch (NumberFormatException nfe)
          {
            getLogger().warn("unable to read '{}' due to unparseable port", hostAndPort);
            continue;
          }

          ServiceInstanceInfo instanceInfo =
              new ServiceInstanceInfo.Builder()
                  .id(Integer.toString(procId))
                  .service(serviceInfo.getName())
                  .host(parts[0])
                  .port(StandardPort.PRIMARY, port)
                  .port(StandardPort.STATUS, port)
                  .build();

          accumulator.put(serviceInfo, instanceInfo);
        }
      }
    }
  }

  private void readClusterControllerService(PortConfigurationExtractor extractor, List<String> hosts,
                                            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
  {
    // The controller is listed only when ha2.enabled is true; otherwise it contributes no
    // instances.
    if (!getBooleanProperty("ha2.enabled"))
    {
      return;
    }

    // Uses its own ServiceInfo named "clustercontroller" instead of one built from the enum.
    ServiceInfo serviceInfo = new ServiceInfo("clustercontroller");

    int workerId = 0;
    for (String host : hosts)
    {
      Integer statusPort = readPort(extractor, serviceInfo, workerId, "status");
      Integer storagePort = readPort(extractor, serviceInfo, workerId, "storage");

      // Both ports are required; a host missing either one is left out.
      if ((statusPort != null) && (storagePort != null))
      {
        String id = Integer.toString(workerId);

        ServiceInstanceInfo instanceInfo =
            new ServiceInstanceInfo.Builder()
                .id(id)
                .service(serviceInfo.getName())
                .host(host)
                .port(StandardPort.PRIMARY, statusPort)
                .port(StandardPort.STATUS, statusPort)
                .port("storage", storagePort)
                .build();

        accumulator.put(serviceInfo, instanceInfo);
      }

      workerId++;
    }

  }

  /**
   * Returns null, meaning skip this host, when the service has no port configured on the node or
   * its port keys are missing.
   */
  private List<Integer> readPorts(PortConfigurationExtractor extractor, ServiceInfo serviceInfo, int workerId)
  {
    String nodeId = "worker" + workerId;

    if (!extractor.serviceHasPortConfiguredOnNode(serviceInfo.getName(), nodeId))
    {
      return null;
    }

    List<Integer> ports;
    try
    {
      ports = extractor.getPrimaryPortsForService(serviceInfo.getName(), nodeId);
    }
    catch (PortConfigurationMissingException e)
    {
      getLogger().debug(e.getMessage());
      return null;
    }

    // Sorted ascending so proc ids and the enabled-service choice of ports.get(0) do not depend on
    // the extractor's order.
    Collections.sort(ports);

    return ports;
  }

  /**
   * Returns null instead of throwing when the key for this port type is missing, so the caller can
   * skip the host.
   */
  private Integer readPort(PortConfigurationExtractor extractor, ServiceInfo serviceInfo, int workerId, String portType)
  {
    String nodeId = "worker" + workerId;

    Integer port;
    try
    {
      port = extractor.getPortForServiceInstance(serviceInfo.getName(), nodeId, portType);
    }
    catch (PortConfigurationMissingException e)
    {
      getLogger().debug(e.getMessage());
      return null;
    }

    return port;
  }

  private Integer getIntegerProperty(String key)
  {
    Object value = m_properties.get(key);
    if (value == null)
    {
      getLogger().debug("{} is blank or null", key);
      return null;
    }

    if (value instanceof Integer)
    {
      return (Integer)value;
    }
    else if (value instanceof Number)
    {
      return ((Number)value).intValue();
    }

    try
    {
      return Integer.parseInt(value.toString());
    }
    catch (NumberFormatException nfe)
    {
      getLogger().warn("failed to parse {}", key, nfe);
      return null;
    }
  }

  /**
   * Properties.get returns the raw value and ignores defaults; Boolean values are used directly,
   * and other values parse as true only for "true" in any letter case.
   */
  private boolean getBooleanProperty(String key)
  {
    Object value = m_properties.get(key);
    if (value == null)
    {
      getLogger().debug("{} is blank or null", key);
      return false;
    }

    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }

    return Boolean.parseBoolean(value.toString());
  }
}
