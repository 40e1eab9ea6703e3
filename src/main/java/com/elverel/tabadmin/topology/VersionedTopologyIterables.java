/*
 * Wraps a VersionedTopology snapshot in three walkers that iterate its getClusterNodes() entries
 * and pass each node's id, together with that node's services, to a caller-supplied functional
 * interface. ServiceInstanceIterable calls back once per service, ServiceIterable groups a node's
 * services by name and calls back once per name per node, and NodeIterable hands over either a
 * node's service set or the whole ClusterNode. Each walker keeps only the topology reference given
 * to its static factory and re-reads the nodes on every forEach call.
 */
package com.elverel.tabadmin.topology;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides basic iterables for traversing the topology of a particular
 * version of the cluster (at a point in time).
 */
public class VersionedTopologyIterables {

  public static ServiceInstanceIterable getServiceInstanceIterable(VersionedTopology versionedTopology) {
    return new ServiceInstanceIterable(versionedTopology);
  }

  /**
   * An iterable class that provides a forEach(IServiceInstanceConsumer instanceConsumer)
   * method to traverse service instances.
   */
  public static final class ServiceInstanceIterable {

    private VersionedTopology m_versionedTopology;

    /**
     * Private, so instances come only from getServiceInstanceIterable.
     */
    private ServiceInstanceIterable(
        VersionedTopology versionedTopology) {
      m_versionedTopology = versionedTopology;
    }

    public void forEach(IServiceInstanceConsumer instanceConsumer) {
      m_versionedTopology.getClusterNodes()
        .forEach((nodeId, node) -> {
         // The node entry is a wrapper, and getObject() yields the ClusterNode whose services are
         // visited.
         ClusterNode clusterNode = node.getObject();
         clusterNode.getServices()
            .forEach(service -> {
              String serviceName = service.getName();
              // The name passed is just service.getName(), supplied alongside the service object.
              instanceConsumer.accept(nodeId, serviceName, service);
            });
        });
    }
  }

  /**
   * A simple service instance consumer interface.
   */
  @FunctionalInterface
  public interface IServiceInstanceConsumer {
    void accept(String nodeId, String serviceName, ControllerRequestedService service);
  }

  public static ServiceIterable getServiceIterable(VersionedTopology versionedTopology) {
    return new ServiceIterable(versionedTopology);
  }

  /**
   * An iterable class that provides a forEach(IServiceConsumer serviceConsumer)
   * method to traverse services.
   */
  public static final class ServiceIterable {

    private VersionedTopology m_versionedTopology;

    private ServiceIterable(
        VersionedTopology versionedTopology) {
      m_versionedTopology = versionedTopology;
    }

    public void forEach(IServiceConsumer serviceConsumer) {
      m_versionedTopology.getClusterNodes()
        .forEach((nodeId, node) -> {
          // A fresh map for each node keeps groups from mixing services of different nodes. For
          // example, a node n1 with services a, a and b produces two calls: (n1, a, [both a]) and
          // (n1, b, [b]), in HashMap order.
          Map<String, List<ControllerRequestedService>> serviceMap = Maps.newHashMap();
          ClusterNode clusterNode = node.getObject();
          clusterNode.getServices()
              .forEach(service -> {
                // The first time a name appears, an empty list is created for it, so later
                // services with that name append in the order getServices yields them.
                if (!serviceMap.containsKey(service.getName())) {
                  serviceMap.put(service.getName(), Lists.newArrayList());
                }
                serviceMap.get(service.getName()).add(service);
              });
          serviceMap.forEach((serviceName, serviceInstance) -> {
            serviceConsumer.accept(nodeId, serviceName, serviceInstance);
          });
        });
    }
  }

  /**
   * A simple service consumer interface.
   */
  @FunctionalInterface
  public interface IServiceConsumer {
    void accept(String nodeId, String serviceName, List<ControllerRequestedService> serviceInstances);
  }

  public static NodeIterable getNodeIterable(VersionedTopology versionedTopology) {
    return new NodeIterable(versionedTopology);
  }

  /**
   * An iterable class that provides a forEach(INodeConsumer nodeConsumer)
   * method to traverse nodes.
   */
  public static final class NodeIterable {

    private VersionedTopology m_versionedTopology;

    private NodeIterable(
        VersionedTopology versionedTopology) {
      m_versionedTopology = versionedTopology;
    }

    public void forEach(INodeConsumer nodeConsumer) {
      m_versionedTopology.getClusterNodes()
        .forEach((nodeId, node) -> {
            // One call per node, even when its service set is empty, with no grouping by name.
            nodeConsumer.accept(nodeId, node.getObject().getServices());
        });
    }

    /**
     * Unlike forEach, hands the consumer the whole ClusterNode rather than just its services.
     */
    public void forEachNode(INodeObjectConsumer nodeObjectConsumer) {
      m_versionedTopology.getClusterNodes()
        .forEach((nodeId, node) -> {
            nodeObjectConsumer.accept(nodeId, node.getObject());
        });
    }
  }

  /**
   * A simple node consumer interface.
   */
  @FunctionalInterface
  public interface INodeConsumer {
    void accept(String nodeId, Set<ControllerRequestedService> services);
  }

  @FunctionalInterface
  public interface INodeObjectConsumer {
    void accept(String nodeId, ClusterNode node);
  }
}
