/*
 * Checks that ServiceInstanceStatusBuilder.fromJson maps a status command's JSON onto a
 * ServiceInstanceStatus and does not fail on fields it does not know.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceInstanceStatusBuilderTest
{
    @Test
    void readsTheStatusCommandJsonSkippingUnknownFields()
    {
        // Two unknown fields are present: "extra" inside details and "uptime" at the top level.
        ServiceInstanceStatus status = ServiceInstanceStatusBuilder.fromJson(
            "{\"instanceName\":\"vizqlserver_0\",\"processStatus\":\"DEGRADED\",\"timestampUtc\":5,"
            + "\"details\":{\"message\":\"slow\",\"extra\":1},\"microservices\":{\"vizql\":\"ACTIVE\"},\"uptime\":12}");

        assertEquals("vizqlserver_0", status.getInstanceName());
        assertEquals(ServiceProcessStatus.DEGRADED, status.getProcessStatus());
        assertEquals(5L, status.getTimestampUtc());
        assertEquals("slow", status.getDetails().getMessage());
        // The microservices values arrive as strings and must come back as ServiceProcessStatus
        // constants.
        assertEquals(Map.of("vizql", ServiceProcessStatus.ACTIVE), status.getMicroservices());
    }
}
