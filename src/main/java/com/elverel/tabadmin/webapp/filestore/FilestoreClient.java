/*
 * Drives the filestore service on a given node over Thrift, switching it between read-write and
 * decommissioning states or reading its current state. Each public operation resolves the node's
 * canonical address through NodeInfoService, then finds the filestore's primary port in the
 * service ports registry, opens a fresh socket, makes one call and closes the socket in a finally
 * block. Any failure is logged with the node id and rethrown unchecked.
 */
package com.elverel.tabadmin.webapp.filestore;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ServiceInstancePorts;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService.Client;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Internal client for filestore service using thrift.
 *
 */
@Component
public class FilestoreClient {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(FilestoreClient.class);

  private final IServicePortsRegistry m_servicePortsRegistry;
  private final NodeInfoService m_nodeInfoService;

  @Autowired
  public FilestoreClient(final IServicePortsRegistry servicePortsRegistry,
      final NodeInfoService nodeInfoService) {
    m_servicePortsRegistry = servicePortsRegistry;
    m_nodeInfoService = nodeInfoService;
  }

  /**
   * Look up the service ports registry to get the filestore port
   *
   * @param hostIdentifier The identifier of the node being probed
   * @return The port that filestore is listening on on the specified node
   */
  private int getFilestorePortForNode(String hostIdentifier) {
    List<ServiceInstancePorts> portList;
    // Matches on this host id, the filestore service name and any instance of it.
    portList = m_servicePortsRegistry.getServiceInstancePortsList(
        Predicate.isEqual(hostIdentifier),
        Predicate.isEqual(ServiceConfiguration.FILESTORE.getServiceName()),
        IServicePortsRegistry.ANY_INSTANCE);

    // Throws IllegalArgumentException unless exactly one filestore instance is registered on the
    // node; none and several both fail.
    Preconditions.checkArgument(portList.size() == 1);
    ServiceInstancePorts fileStorePorts = portList.get(0);
    for (PortDescriptor port : fileStorePorts.getPorts()) {
      // The first port typed primary wins; if no port is, the code below logs and throws
      // IllegalStateException.
      if (port.getType().equals("primary")) {
        return port.getPort();
      }
    }

    String error = "Unable to find filestore port for node " + hostIdentifier;
    LOGGER.error(error);
    throw new IllegalStateException(error);
  }

  public void prepareHostForDecommissioning(NodeIdentifier nodeId) {
    try {
      // Arguments run left to right, so the address lookup can fail before the port lookup or any
      // socket is opened.
      Client client = getClientForHost(nodeId, getCanonicalAddressFromNodeId(nodeId));
      try {
        client.setNodeState(NodeState.DecommissioningReadOnly);
      } finally {
        // The generated Client uses one protocol for input and output, so this closes the socket
        // opened in getClientForHost, whether or not the call threw.
        client.getInputProtocol().getTransport().close();
      }
    } catch (Exception e) {
      LOGGER.error("Exception while trying to put filestore into DecommissioningReadOnly state on node " + nodeId.getId(), e);
      // Unchecked exceptions propagate unchanged; checked ones are wrapped in RuntimeException, so
      // callers only ever see unchecked failures.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public void decommissionHost(NodeIdentifier nodeId) {
    try {
      Client client = getClientForHost(nodeId, getCanonicalAddressFromNodeId(nodeId));
      try {
        // Same sequence as prepareHostForDecommissioning, but sets DecommissionedReadOnly.
        client.setNodeState(NodeState.DecommissionedReadOnly);
      } finally {
        client.getInputProtocol().getTransport().close();
      }
    } catch (Exception e) {
      LOGGER.error("Exception while running 'decommission' on filestore on node " + nodeId.getId(), e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public void recommissionHost(NodeIdentifier nodeId) {
    try {
      Client client = getClientForHost(nodeId, getCanonicalAddressFromNodeId(nodeId));
      try {
        // Same connect, call and close sequence, setting ReadWrite.
        client.setNodeState(NodeState.ReadWrite);
      } finally {
        client.getInputProtocol().getTransport().close();
      }
    } catch (Exception e) {
      LOGGER.error("Exception while running 'recommission' on filestore on node " + nodeId.getId(), e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Although it declares Exception, every checked failure is wrapped as RuntimeException by the
   * catch below.
   */
  public NodeState getFilestoreStatusOnHost(NodeIdentifier nodeId) throws Exception {
    try {
      Client client = getClientForHost(nodeId, getCanonicalAddressFromNodeId(nodeId));
      try {
        return client.getNodeState();
      } finally {
        client.getInputProtocol().getTransport().close();
      }
    } catch (Exception e) {
      LOGGER.error("Exception while getting the state of filestore on node " + nodeId.getId(), e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens a new socket on every call, which the calling operation closes, so each operation builds
   * its own connection.
   */
  private Client getClientForHost(NodeIdentifier nodeId, String canonicalAddress) throws Exception {
    TTransport transport = null;
    // Port lookup comes before the socket is created, so a registry failure leaves nothing open.
    int serverPort = getFilestorePortForNode(nodeId.getId());
    transport = new TSocketWithRetry(canonicalAddress, serverPort);
    // If open throws, no Client exists yet and the caller's finally is not reached, since it only
    // wraps calls made after the Client exists.
    transport.open();

    TBinaryProtocol protocol = new TBinaryProtocol(transport);
    return new Client(protocol);
  }

  private String getCanonicalAddressFromNodeId(NodeIdentifier nodeId) throws Exception {

    LOGGER.debug("Retrieving canonical address for node {}", nodeId.getId());
    Optional<String> canonicalAddress = m_nodeInfoService.getCanonicalAddressForNodeId(nodeId);
    // An empty Optional becomes a RuntimeException naming the node id.
    return canonicalAddress.orElseThrow(() -> new RuntimeException(
            String.format("Unable to find canonical address for node identifier %s", nodeId.getId())));
  }

}
