/*
 * Maps a ZooKeeper ruok check to a service instance status. Host and port always go into the JSON
 * detail data. An exception gives DOWN with its message, and is logged. Otherwise the trimmed
 * response decides: "imok" in any letter case gives ACTIVE, and anything else, including null,
 * gives DOWN, with the response kept as the detail code.
 */
package com.elverel.service.status;

import com.elverel.service.Json;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

import java.util.HashMap;
import java.util.Map;

public final class ZooKeeperStatusFactory extends StatusFactoryBase
    implements IStatusFactory<ZooKeeperStatusContext, ServiceInstanceStatus> {
  /**
   * {@inheritDoc}
   */
  @Override
  public ServiceInstanceStatus createStatus(ZooKeeperStatusContext context, Exception exception) {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();

    Map<String, String> detailData = new HashMap<String, String>();
    detailData.put("host", context.getHost());
    detailData.put("port", Integer.toString(context.getPort()));

    String data = Json.writePrettyValue(detailData);
    statusBld.withDetailData(data);

    // Returns early, so no detail code is set on this path.
    if (exception != null) {
      // An exception was raised from the 'ruok' request. Return
      // a 'down' status with the exception's information.
      logError("Exception from ZooKeeper ruok", exception);
      return statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
        .withDetailMessage(exception.getMessage()).build();
    }

    String response = context.getResponse();
    if (response != null) {
      // Trimming removes surrounding whitespace, such as a trailing line break, so the comparison
      // below can match.
      response = response.trim();
      getLogger().debug("Response from ZooKeeper ruok: " + response);
    }

    // Calling equalsIgnoreCase on the literal makes a null response compare false and report DOWN,
    // with a null detail code.
    return statusBld
      .withProcessStatus("imok".equalsIgnoreCase(response) ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN)
      .withDetailCode(response).build();
  }

}
