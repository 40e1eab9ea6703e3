package com.elverel.tabadmin.status;

import com.google.common.base.Joiner;
import com.elverel.service.Json;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a search status: DOWN if the monitor passed an exception or any core checked UNCLEAN or
 * ERROR, otherwise ACTIVE.
 */
public final class SearchServerStatusFactory extends StatusFactoryBase implements IStatusFactory<SearchServerStatusContext, ServiceStatus> {
  /**
   * {@inheritDoc}
   */
  @Override
  public ServiceStatus createStatus(SearchServerStatusContext context, Exception exception) {
    ServiceStatusBuilder statusBld = ServiceStatusBuilder.newInstance();

    List<IndexStatus> indexStatuses = context.getIndexStatuses();

    List<String> failedCores = new ArrayList<String>();
    for (IndexStatus indexStatus : indexStatuses) {
      IndexStatus.IndexCheckResult result = indexStatus.getResult();
      // INDEX_MISSING is deliberately not a failure here, so a core with no index yet still allows
      // ACTIVE.
      if (result == IndexStatus.IndexCheckResult.UNCLEAN ||
          result == IndexStatus.IndexCheckResult.ERROR) {
        failedCores.add(indexStatus.getName());
      }
    }

    // An exception takes precedence over failed cores; its message replaces the reindex advice.
    if (exception != null) {
      statusBld.withState(ServiceStatusReportedState.DOWN)
      .withDetailMessage(exception.getMessage());
    } else if (failedCores.size() > 0) {
      String message = String.format("We were unable to validate the index for " +
          "core(s) [%s]. This indicates an index file was not closed cleanly. Stop and rebuild the " +
          "search index by running 'tabadmin reindex' to resolve.", Joiner.on(", ").join(failedCores));
      logError(message, null);
      statusBld.withState(ServiceStatusReportedState.DOWN)
        .withDetailMessage(message);
    } else {
      statusBld.withState(ServiceStatusReportedState.ACTIVE);
    }

    // The whole context is attached as detail data whatever the state, so per-core results are
    // visible even when ACTIVE.
    String data = Json.writePrettyValue(context);

    return statusBld.withDetailData(data).build();
  }

}
