/*
 * Internal-server-error exception carrying, per node, a map from service name to current
 * deployment state for the services that failed.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.service.CurrentDeploymentState;
import com.elverel.service.NodeIdentifier;

import java.util.Collections;
import java.util.Map;

public class ServiceFailedStateException extends InternalServerErrorRestException {

  private final Map<NodeIdentifier, Map<String, CurrentDeploymentState>> m_failedServices;

  public ServiceFailedStateException(Map<NodeIdentifier, Map<String, CurrentDeploymentState>> failedServices) {
    m_failedServices = failedServices;
  }

  /**
   * Read-only view of the stored map; the inner per-node maps are not wrapped.
   */
  public Map<NodeIdentifier, Map<String, CurrentDeploymentState>> getFailedServices() {
    return Collections.unmodifiableMap(m_failedServices);
  }
}
