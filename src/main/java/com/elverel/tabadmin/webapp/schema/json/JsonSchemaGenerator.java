/*
 * Command-line entry point that writes one pretty-printed JSON schema file for each class found in
 * the package of TsmRequest, into the directory given as the only argument. main checks the
 * argument and creates the directory. It then lists the package's classes by scanning the
 * classpath directory for that package and hands the list to one SchemaCustomizer twice.
 * serializeSchemata names each output file after the last path segment of the schema id that the
 * customizer assigned.
 */
package com.elverel.tabadmin.webapp.schema.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates JSON schema for all view models in the API and writes one file per schema
 * to the output directory given as the single program argument.
 * This class incorporates all custom mapping logic in SchemaCustomizer.
 */
public class JsonSchemaGenerator {
    private static Logger s_logger = LoggerFactory.getLogger(JsonSchemaGenerator.class);

    /**
     * Exactly one argument is expected; with none, or with two or more, the usage is logged and
     * the run ends with a RuntimeException before any file is touched.
     */
    public static void main(String[] args) {
        s_logger.info("Starting JSON schema generation...");

        if (args.length != 1) {
            s_logger.error("Usage: [output directory]");
            throw new RuntimeException("Missing output directory");
        }

        String directoryPath = args[0];

        File directory = new File(directoryPath);
        if (directory.exists() || !directory.isDirectory()) {
            directory.delete();
        }
        // mkdirs also creates missing parent directories. Its boolean result is not checked, so a
        // failure surfaces later, when writing a schema file throws.
        directory.mkdirs();

        // The package is found through TsmRequest rather than a string literal, so every class
        // that sits next to TsmRequest, TsmRequest included, gets a schema.
        String viewmodelsPackage = TsmRequest.class.getPackage().getName();
        List<Class<?>> classes = getPackageClasses(viewmodelsPackage);

        SchemaCustomizer customizer = new SchemaCustomizer();
        // Order matters here. This first pass only fills the shared generator's reference cache,
        // and getSchemata then reuses the same generator to build the schemas that are written.
        customizer.populateReferenceCache(classes);
        List<JsonSchema> schemata = customizer.getSchemata(classes);

        serializeSchemata(schemata, directory);

        s_logger.info("Finished generating JSON schemata for directory path " + directoryPath + ".");
    }

    /**
     * Turns the package name into a resource path, so com.a.b becomes com/a/b. It resolves that
     * path with the context class loader and reads the entries of the resulting directory on disk.
     */
    private static List<Class<?>> getPackageClasses(String packageName) {
        List<Class<?>> classes = new ArrayList<>();
        String packagePath = packageName.replace('.', '/');

        URL resource = Thread.currentThread().getContextClassLoader().getResource(packagePath);
        if (resource == null) {
            throw new IllegalArgumentException("Couldn't load package " + packageName);
        }
        File scanDir = new File(resource.getFile());

        for (File file : scanDir.listFiles()) {
            String fileName = file.getName();
            String className = fileName.substring(0, fileName.length() - ".class".length());
            // Strips the six-character .class suffix, so TsmRequest.class becomes TsmRequest.
            // package-info is skipped because it declares no class to describe.
            if (!className.equals("package-info")) {

                String fullyQualified = packageName + "." + className;

                Class<?> clazz;

                try {
                    // Class.forName loads and initializes the class; a class that cannot be found
                    // aborts the whole run instead of producing a partial set of schemas.
                    clazz = Class.forName(fullyQualified);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(
                            "Class not found while generating schema for " + file.getName(), e);
                }

                classes.add(clazz);
            }
        }

        return classes;
    }

    private static void serializeSchemata(List<JsonSchema> schemata, File directory) {
        ObjectMapper mapper = new ObjectMapper();
        for (JsonSchema jsonSchema : schemata) {
            // The id set by SchemaCustomizer ends in the schema file name, so taking its last path
            // segment turns .../json-schemas/tsmRequest.json into tsmRequest.json.
            String filename = new File(jsonSchema.getId()).getName();

            String schema;
            try {
                schema = mapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(jsonSchema);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Unable to serialize JSON schema to " + filename, e);
            }

            if (directory != null) {
                // Each file is written as UTF-8 and replaces any earlier file of the same name,
                // because newOutputStream truncates by default.
                File schemaFile = new File(directory, filename);
                try (
                        OutputStreamWriter fileWriter = new OutputStreamWriter(
                                Files.newOutputStream(Paths.get(schemaFile.getPath())),
                                StandardCharsets.UTF_8);
                        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                ) {
                    bufferedWriter.write(schema.toString());
                    bufferedWriter.flush();
                    fileWriter.flush();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to write the schema file: " + filename, e);
                }
            }
        }
    }
}
