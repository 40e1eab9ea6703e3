/*
 * Copies worker port overrides from a preTsm user configuration into ServicePortsService. Each key
 * matching ConfigConstants.WORKER_SERVICE_PORT yields a worker index, a service name and an
 * optional port type. The index picks a node from workerNodeMapping, and preTsmTopology gives how
 * many instances of that service run there. Entries with non-numeric values, an index past the
 * mapping, or a service absent from that node are logged and skipped, and the loop continues.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PreTsmPortImport {
  private static Logger s_logger = LoggerFactory.getLogger(PreTsmPortImport.class); // NOPMD

  private final ServicePortsService m_servicePortsService;

  @Autowired
  PreTsmPortImport(ServicePortsService servicePortsService) {
    m_servicePortsService = servicePortsService;
  }

  /*
   * This method is used to translate any worker port overrides found in the pretsm
   * user configuration to the new worker multinode format. Each instance of the service
   * on the node gets the given port plus its instance index.
   */
  public void setPortOverrides(
      Properties preTsmUserConfig,
      NodeIdentifier[] workerNodeMapping,
      Map<NodeIdentifier, Map<String, Integer>> preTsmTopology) {
    s_logger.info("Starting worker port override import.");
    for (Object k : preTsmUserConfig.keySet()) {
      String key = (String)k;

      // Keys that do not match the worker port pattern are ignored silently.
      Matcher matcher = ConfigConstants.WORKER_SERVICE_PORT.matcher(key);
      if (!matcher.matches()) {
        continue;
      }

      Object value = preTsmUserConfig.get(key);
      s_logger.info("Processing user config port override {}: {}", key, value);

      try {
        // These lines can fail, which means the entry gets skipped.
        int port = Integer.parseInt(value.toString());
        // Group 1 is the worker index into workerNodeMapping. An index equal to or above its
        // length is skipped below.
        int workerX = Integer.parseInt(matcher.group(1));

        if (workerX >= workerNodeMapping.length) {
          s_logger.warn("PreTsm configuration contains port entry for {}, but cluster has only {} " +
              "nodes. This entry will be ignored.", key, workerNodeMapping.length);
          continue;
        }

        NodeIdentifier nodeId = workerNodeMapping[workerX];
        // Splits at the first dot only. "svc.debug" gives service "svc" and port type "debug",
        // while "svc" alone gets port type "primary".
        String[] serviceAndPortType = matcher.group(2).split("\\.", 2);
        String serviceName = serviceAndPortType[0];
        String portType = serviceAndPortType.length > 1 ? serviceAndPortType[1] : "primary";

        Map<String, Integer> nodeServices = preTsmTopology.get(nodeId);

        if (nodeServices == null || !nodeServices.containsKey(serviceName)) {
          s_logger.warn("PreTsm topology does not contain any {} instances on {}. " +
              "Skipping port setting.", serviceName, nodeId);
          continue;
        }

        // Consecutive ports, one per instance. For example, port 8600 with 3 instances sets 8600,
        // 8601 and 8602 for instances 0, 1 and 2.
        for (int i = 0; i < nodeServices.get(serviceName); i++) {
          m_servicePortsService.setPorts(nodeId.getId(), serviceName, i, portType, port + i);
        }
      } catch (NumberFormatException e) {
        s_logger.warn("Unable to cast port override {}: {}. Skipping import.", key, value);
      }
    }
  }
}
