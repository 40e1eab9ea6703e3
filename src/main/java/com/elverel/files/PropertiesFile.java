package com.elverel.files;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads and writes Java properties files.
 */
public final class PropertiesFile {
    private PropertiesFile() {
    }

    /**
     * @param file the properties file
     * @return its properties, or no properties when the file does not exist
     * @throws IOException if the file exists and cannot be read
     */
    public static Properties loadOrDefault(Path file) throws IOException {
        Properties properties = new Properties();
        // A file removed between the check and the read makes the read throw.
        if (Files.exists(file)) {
            // A UTF-8 reader is used because Properties.load on a stream would decode ISO-8859-1.
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /**
     * Writes the properties ordered by key, creating the parent directories.
     *
     * @param file the properties file
     * @param properties the properties to write
     * @throws IOException if the file cannot be written
     */
    public static void storeSorted(Path file, Properties properties) throws IOException {
        Properties sorted = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                // Properties.store writes the entries in entrySet order.
                Set<Map.Entry<Object, Object>> entries =
                        new TreeSet<>((a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
                entries.addAll(super.entrySet());
                return entries;
            }
        };
        // Copied into the subclass because store asks the object being stored for its entries.
        sorted.putAll(properties);
        // toAbsolutePath gives a bare file name a parent, the working directory, instead of null.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Even with a null comment, store writes a timestamp line, so the file changes on
            // every store.
            sorted.store(writer, null);
        }
    }
}
