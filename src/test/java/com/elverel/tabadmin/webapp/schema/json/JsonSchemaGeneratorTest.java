/*
 * Runs the JSON schema generator's main method on a temporary folder. It checks the id of a
 * written schema, a property reference to another schema file, and that a referenced schema file
 * exists. It also checks that the method fails without a folder argument.
 */
package com.elverel.tabadmin.webapp.schema.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonSchemaGeneratorTest {

    @Test
    void writesOneSchemaPerViewModelWithReferencesToTheSchemaFiles(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("schemas");
        // The first argument is the output folder. The schemas folder does not exist before this
        // call.
        JsonSchemaGenerator.main(new String[] { out.toString() });

        JsonNode schema = new ObjectMapper().readTree(out.resolve("tsmRequest.json").toFile());
        // The id is the schema's URL, ending in its own file name.
        assertEquals("http://tabadmin.vendor.example/api/json-schemas/tsmRequest.json", schema.get("id").asText());
        // A nested type is referenced by the bare file name of its own schema file.
        assertEquals("nodePortsType.json", schema.at("/properties/nodePorts/$ref").asText());
        assertTrue(out.resolve("topologyVersionType.json").toFile().isFile());
    }

    @Test
    void needsTheOutputFolder() {
        // With no arguments there is no output folder, and main throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> JsonSchemaGenerator.main(new String[0]));
    }
}
