/*
 * Declares a maximum-instance rule for the search server service with a limit of one, reported at
 * ERROR severity and identified by the simple class name.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class MaxSearchServerConstraint implements IMaxInstanceConstraint {

  @Override
  public String getServiceName() {
    return ServiceConfiguration.SEARCHSERVER.getServiceName();
  }

  @Override
  public int getMaxCount() {
    // The limit is 1, so only a single search server instance is permitted.
    return 1;
  }

  @Override
  public String getName() {
    // The simple class name, MaxSearchServerConstraint, serves as the rule identifier.
    return this.getClass().getSimpleName();
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }
}
