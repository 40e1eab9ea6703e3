/*
 * Checks that Jackson writes a HostIdentifier as its bare id string, not as a JSON object, and
 * reads it back from that form.
 */
package com.elverel.service.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HostIdentifierTest {

    @Test
    void jsonFormIsThePlainId() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("[\"node1\"]", mapper.writeValueAsString(List.of(new HostIdentifier("node1"))));
        // The anonymous TypeReference keeps the Set<HostIdentifier> element type at runtime, and
        // the set comparison passes only if HostIdentifier equality follows the id.
        assertEquals(Set.of(new HostIdentifier("node2")),
                mapper.readValue("[\"node2\"]", new TypeReference<Set<HostIdentifier>>() { }));
    }
}
