/*
 * Turns a search server status context into a service instance status. Cores whose check result is
 * UNCLEAN or ERROR are collected by name. The process is DOWN when an exception is passed in or
 * any such core exists, and ACTIVE otherwise. The whole context is written as pretty JSON into the
 * detail data on every path.
 */
package com.elverel.service.status;

import com.google.common.base.Joiner;
import com.elverel.service.Json;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

import java.util.ArrayList;
import java.util.List;

public class SearchServerStatusFactory extends StatusFactoryBase implements IStatusFactory<SearchServerStatusContext, ServiceInstanceStatus> {
  /**
   * {@inheritDoc}
   */
  @Override
  public ServiceInstanceStatus createStatus(SearchServerStatusContext context, Exception exception) {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();

    List<IndexStatus> indexStatuses = context.getIndexStatuses();

    List<String> failedCores = new ArrayList<String>();
    // Any other result, such as INDEX_MISSING, is not a failure, so a core with no index still
    // leaves the process ACTIVE.
    for (IndexStatus indexStatus : indexStatuses) {
      IndexStatus.IndexCheckResult result = indexStatus.getResult();
      if (result == IndexStatus.IndexCheckResult.UNCLEAN ||
          result == IndexStatus.IndexCheckResult.ERROR) {
        failedCores.add(indexStatus.getName());
      }
    }

    // The exception takes priority, so its message replaces the failed-core message even when
    // cores also failed.
    if (exception != null) {
      statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
      .withDetailMessage(exception.getMessage());
    } else if (failedCores.size() > 0) {
      String message = String.format("We were unable to validate the index for " +
          "core(s) [%s]. This indicates an index file was not closed cleanly. Stop and rebuild the " +
          "search index by running 'tabadmin reindex' to resolve.", Joiner.on(", ").join(failedCores));
      logError(message, null);
      statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
        .withDetailMessage(message);
    } else {
      statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
    }

    // Serialized after the branch, so the exception case also carries the per-core details.
    String data = Json.writePrettyValue(context);

    return statusBld.withDetailData(data).build();
  }

}
