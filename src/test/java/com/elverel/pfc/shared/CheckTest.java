package com.elverel.pfc.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class CheckTest {

    @Test
    void lookupByNameOrDisplayName() {
        assertEquals(Check.ports, Check.getCheck("ports"));
        // Lookup ignores case and accepts the display name as well as the name.
        assertEquals(Check.permissions, Check.getCheck(Check.permissions.getDisplayName().toUpperCase()));
        // An unknown name gives null, not an exception.
        assertNull(Check.getCheck("disk"));
    }

    @Test
    void runParametersRoundTripThroughJson() throws Exception {
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        parameters.computeIfAbsent(Check.ports, k -> new PreflightCheckParameters()).put("httpd", "node1:80");
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(parameters);

        // Keys serialize as the enum name, so parameter maps nest under "ports" and read back to
        // an equal object.
        assertEquals("{\"ports\":{\"httpd\":\"node1:80\"}}", json);
        assertEquals(parameters, mapper.readValue(json, PreflightCheckRunParameters.class));
    }
}
