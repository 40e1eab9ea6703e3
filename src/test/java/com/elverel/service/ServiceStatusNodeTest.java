package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ServiceStatusNodeTest
{
    /**
     * One instance whose single microservice shares its process status; only status and timestamp
     * vary between calls.
     */
    private static ServiceStatusNode node(ServiceProcessStatus processStatus, long timestamp)
    {
        return ServiceStatusNode.builder()
            .withStatuses(Collections.singletonList(SerializableServiceInstanceStatus.builder()
                .withName("vizqlserver_0")
                .withVersion("2024.1.0")
                .withProcessStatus(processStatus)
                .withCurrentDeploymentState(CurrentDeploymentState.ENABLED)
                .withTimestampUtc(timestamp)
                .withMicroservices(Collections.singletonMap("vizql", processStatus))
                .build()))
            .build();
    }

    @Test
    void readsTheJsonItWrites() throws Exception
    {
        ServiceStatusNode node = node(ServiceProcessStatus.ACTIVE, 5L);

        // loadJson and a plain ObjectMapper both read toBytes back to an equal node.
        assertEquals(node, ServiceStatusNode.loadJson(node.toBytes()));
        assertEquals(node, new ObjectMapper().readValue(node.toBytes(), ServiceStatusNode.class));
    }

    @Test
    void equivalenceIgnoresOnlyTheTimestamp()
    {
        // Nodes differing only in timestamp are equivalent; a different process status isn't.
        assertTrue(node(ServiceProcessStatus.ACTIVE, 5L).equivalent(node(ServiceProcessStatus.ACTIVE, 9L)));
        assertFalse(node(ServiceProcessStatus.ACTIVE, 5L).equivalent(node(ServiceProcessStatus.DOWN, 5L)));
    }
}
