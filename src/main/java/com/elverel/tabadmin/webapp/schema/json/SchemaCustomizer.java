package com.elverel.tabadmin.webapp.schema.json;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.types.ArraySchema;
import com.fasterxml.jackson.module.jsonSchema.types.ObjectSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to overcome the default behavior of the jackson JsonSchemaGenerator.
 *
 * Each generated schema is given an id made of a custom URL base and a file name derived from
 * the class name, and every "$ref" found in the schema tree is rewritten to point to the
 * matching schema file name.
 *
 * Schemas are generated in two passes over the same generator: the first pass only populates
 * the generator's reference cache, the second builds and customizes the schemas that are returned.
 */
public class SchemaCustomizer {
    private static final String SCHEMA_BASE_ADDRESS = "http://tabadmin.vendor.example/api/json-schemas/";

    private final com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator m_generator;

    public SchemaCustomizer() {
        m_generator = new com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator(new ObjectMapper());
    }

    /**
     * Populates the generator's reference cache by generating schemas for all given classes
     * without keeping them.
     *
     * @param classes
     *      A List of all classes currently undergoing JSON schema generation.
     */
    public void populateReferenceCache(List<Class<?>> classes) {
        // Generated schemas are discarded here; this pass exists only for its side effect on the
        // shared generator.
        visit(classes, false);
    }

    /**
     * Gets all JSON schema objects for input classes.
     *
     * @param classes
     *      A List of all classes undergoing JSON schema generation.
     *
     * @return
     *      A List of all JSON schema objects for the list of input classes.
     */
    public List<JsonSchema> getSchemata(List<Class<?>> classes) {
        return visit(classes, true);
    }

    private List<JsonSchema> visit(List<Class<?>> classes, boolean constructSchemata) {
        List<JsonSchema> schemata = new ArrayList<>();
        for (Class<?> clazz : classes) {
            JsonSchema jsonSchema;
            try {
                // The same generator instance is reused for every class, which is what lets the
                // first pass affect the second.
                jsonSchema = m_generator.generateSchema(clazz);
            } catch (JsonMappingException e) {
                throw new RuntimeException("Unable to generate JSON schema for " + clazz.getName(),
                        e);
            }
            if (constructSchemata) {
                customize(jsonSchema, clazz);
                schemata.add(jsonSchema);
            }
        }
        return schemata;
    }

    /**
     * Customizes the input JSON object in two ways:
     * 1. Assigns the id derived from the class name to this object.
     * 2. Rewrites any descendant's references to point to the matching schema file name.
     */
    private static void customize(JsonSchema schema, Class<?> clazz) {
        schema.setId(getJsonObjectId(clazz));
        customize(schema);
    }

    /**
     * Rewrites the references of the input JSON object and all its descendants to point to the
     * matching schema file name.
     */
    private static void customize(JsonSchema schema) {
        String ref = schema.get$ref();
        if (ref != null) {
            // The class name is taken after the last colon of the reference, e.g.
            // "urn:jsonschema:com:x:AsyncJobType" gives "AsyncJobType"; a reference without a
            // colon is used whole.
            String className = ref.substring(ref.lastIndexOf(":") + 1);
            schema.set$ref(getJsonFilename(className));
        }
        // Array and object schemas are walked recursively so nested references are rewritten too;
        // other schema kinds have no children here.
        if (schema.isArraySchema()) {
            ArraySchema.Items items = schema.asArraySchema().getItems();
            if (items.isSingleItems()) {
                customize(items.asSingleItems().getSchema());
            } else {
                for (JsonSchema jsonSchema : items.asArrayItems().getJsonSchemas()) {
                    customize(jsonSchema);
                }
            }
        } else if (schema instanceof ObjectSchema) {
            for (JsonSchema childSchema : schema.asObjectSchema().getProperties().values()) {
                customize(childSchema);
            }
        }
    }

    private static String getJsonObjectId(Class<?> clazz) {
        return SCHEMA_BASE_ADDRESS + getJsonFilename(clazz.getSimpleName());
    }

    private static String getJsonFilename(String className) {
        // Uncapitalizing only lowers the first letter, e.g. "AsyncJobType" becomes
        // "asyncJobType.json", matching the names written by the generator.
        return StringUtils.uncapitalize(className + ".json");
    }
}
