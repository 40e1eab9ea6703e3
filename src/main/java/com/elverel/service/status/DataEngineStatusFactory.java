/*
 * Builds a ServiceInstanceStatus from a data engine connection probe. The probed host and port are
 * always written first as pretty-printed JSON detail data. An exception then yields DOWN with the
 * exception message. A connected context yields ACTIVE and resets the error count kept by
 * StatusFactoryBase, and an unconnected one yields DOWN.
 */
package com.elverel.service.status;

import com.google.common.collect.Maps;
import com.elverel.service.Json;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

import java.util.Map;

/**
 * Creates a dataengine specific status
 */
public class DataEngineStatusFactory extends StatusFactoryBase implements IStatusFactory<DataEngineStatusContext, ServiceInstanceStatus>
{    
    @Override
    public ServiceInstanceStatus createStatus(DataEngineStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        
        // Include details about the hostname and port in the status
        final Map<String, String> detailData = Maps.newHashMap();
        detailData.put("host", context.getHost());
        // The map holds only strings, so the port is converted, e.g. 8080 becomes "8080".
        detailData.put("port", Integer.toString(context.getPort()));
        // Detail data is attached before any branch, so every returned status shows where the
        // probe went.
        final String data = Json.writePrettyValue(detailData);
        statusBld.withDetailData(data);

        // Check if there's a connection error        
        if (exception != null)
        {
            logError(String.format("Connection error to %s : %d", context.getHost(), context.getPort()), exception);            
            statusBld.withDetailMessage(exception.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN);
            // Returns early, so an error never reaches the connected check or resets the error
            // count.
            return statusBld.build();
        }

        // Check for a response
        if (context.connected())
        {
            this.getLogger().debug("Successful connection on {} : {}", context.getHost(), context.getPort());
            statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);

            resetErrorCount();
        }
        else 
        {
            // A false connected flag with no exception is also DOWN, but it carries no detail
            // message.
            logError(String.format("Unsuccessful connection on %s : %d", context.getHost(), context.getPort()), null);
            statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
        }
        return statusBld.build();
    }
}
