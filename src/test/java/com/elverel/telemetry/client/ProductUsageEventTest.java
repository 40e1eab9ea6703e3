package com.elverel.telemetry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ProductUsageEventTest {

    @Test
    void jsonFormAndStringValues() throws Exception {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("backup"));
        event.setProperty("job_id", 7);
        event.setProperty("result", "Pass");

        assertEquals("{\"category\":\"backup\",\"properties\":{\"job_id\":7,\"result\":\"Pass\"}}",
                new ObjectMapper().writeValueAsString(event));
        assertEquals("7", event.getPropertyValueAsString("job_id"));
        assertNull(event.getPropertyValueAsString("missing"));
    }
}
