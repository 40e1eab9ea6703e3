/*
 * Reads YAML from readers or UTF-8 files into string-keyed maps and writes maps back as
 * block-style YAML. Each path-based method opens a buffered UTF-8 stream, delegates to the reader
 * or writer variant, then closes the stream, which also flushes buffered output. Writing to a path
 * replaces the file, while appending adds entries without a document start marker.
 */
package com.elverel.tabadmin.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads, parses and dumps YAML files.
 */
public final class YamlFile {
  private YamlFile() {
  }

  /**
   * Only top-level values are widened: an Integer such as port: 8080 becomes 8080L, while integers
   * inside nested maps or lists stay as parsed.
   */
  public static Map<String, Object> loadWithNumbersAsLong(Reader reader) {
    Map<String, Object> loadedContent = load(reader);

    loadedContent.replaceAll((k, v) -> {
      if (v instanceof Integer) {
        return ((Integer) v).longValue();
      }
      return v;
    });

    return loadedContent;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> load(Reader reader) {
    Yaml yaml = new Yaml();
    Object loadedYaml = yaml.load(reader);
    // An empty document parses to null and becomes an empty map; a top-level list or scalar fails
    // this cast with a ClassCastException.
    if (loadedYaml != null) {
      return (Map<String, Object>) loadedYaml;
    }

    return Collections.emptyMap();
  }

  public static Map<String, Object> loadWithNumbersAsLong(Path filePath)
      throws FileNotFoundException, IOException {
    try (Reader reader = new BufferedReader(
        new InputStreamReader(Files.newInputStream(filePath),
            StandardCharsets.UTF_8))) {
      return loadWithNumbersAsLong(reader);
    }
  }

  public static Map<String, Object> load(Path filePath)
      throws FileNotFoundException, IOException {
    try (Reader reader = new BufferedReader(
        new InputStreamReader(Files.newInputStream(filePath),
            StandardCharsets.UTF_8))) {
      return load(reader);
    }
  }

  public static void write(Path filePath,
      Map<String, Object> data) throws IOException {
    try (Writer writer = new BufferedWriter(
        new OutputStreamWriter(Files.newOutputStream(filePath),
            StandardCharsets.UTF_8))) {
      write(writer, data);
    }
  }

  /**
   * The file is opened with APPEND but not CREATE, so it must already exist; leaving out the ---
   * marker lets the new keys continue the existing document.
   */
  public static void append(Path filePath,
      Map<String, Object> data) throws IOException {
    try (Writer writer = new BufferedWriter(
        new OutputStreamWriter(
            Files.newOutputStream(filePath, StandardOpenOption.APPEND),
            StandardCharsets.UTF_8))) {
      write(writer, data, false);
    }
  }

  public static void write(Writer writer,
      Map<String, Object> data) {
    write(writer, data, true);
  }

  private static void write(Writer writer,
      Map<String, Object> data, boolean explicitStart) {
    DumperOptions options = new DumperOptions();
    options.setExplicitStart(explicitStart);
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    // An unbounded width keeps long scalars on one line instead of folding them.
    options.setWidth(Integer.MAX_VALUE);
    Yaml yaml = new Yaml(options);
    yaml.dump(data, writer);
  }
}
