/*
 * Checks that the requested-service builder rejects malformed names, versions and negative
 * instance ids, and that a built service written to JSON reads back equal. It also checks that
 * JSON whose name the builder would reject fails to read, and how deployment-state strings parse:
 * "enabled" gives a state whose process should run, and an unknown string throws
 * NullPointerException.
 */
package com.elverel.tabadmin.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ControllerRequestedServiceTest {

    @Test
    void namesVersionsAndInstanceIdsAreValidated() {
        ControllerRequestedService.Builder builder = new ControllerRequestedService.Builder();

        // These values are accepted: a name with a digit and an underscore inside it, a dotted
        // numeric version and instance id zero.
        builder.withName("vizql_server2").withVersion("20241.0.1").withInstanceId(0);
        // The version a restore gives the services of a backup's topology, which keeps none
        builder.withVersion("dummyversion");
        // Rejected names: one with a leading digit, one with a trailing underscore, one with a
        // hyphen, and an empty one. Each value is also passed as the assertion message, so a
        // failure names the value that got through.
        for (String name : new String[] {"2vizql", "vizql_", "viz-ql", ""}) {
            assertThrows(IllegalArgumentException.class, () -> builder.withName(name), name);
        }
        // Rejected versions: an empty one, one with an empty component, one with a negative
        // component and one with a slash; "dummyversion" above passes, so versions need not be
        // numeric.
        for (String version : new String[] {"", "1..0", "1.-1.0", "1.0/x"}) {
            assertThrows(IllegalArgumentException.class, () -> builder.withVersion(version), version);
        }
        // Zero passes above and -1 fails here, so the lower bound is zero.
        assertThrows(IllegalArgumentException.class, () -> builder.withInstanceId(-1));
    }

    @Test
    void jsonReadsBackThroughTheValidatingBuilder() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ControllerRequestedService service = new ControllerRequestedService.Builder().withName("gateway")
                .withVersion("2024.1.0").withInstanceId(1)
                .withRequestedDeploymentState(ControllerRequestedServiceState.fromString("enabled")).build();

        String json = mapper.writeValueAsString(service);

        // Round-trip equality depends on the service's equals covering every field that is written
        // to JSON.
        assertEquals(service, mapper.readValue(json, ControllerRequestedService.class));
        assertTrue(service.getRequestedDeploymentState().shouldProcessBeRunning());
        // Any exception type satisfies this assertion, so it holds whether the rejection surfaces
        // as the builder's exception or as one raised by the mapper.
        assertThrows(Exception.class, () -> mapper.readValue(json.replace("gateway", "gate way"), ControllerRequestedService.class));
        // An unknown state string gives NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> ControllerRequestedServiceState.fromString("started"));
    }
}
