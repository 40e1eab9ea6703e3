package com.elverel.tabadmin.ziplogs;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Filters {
  private static Logger s_logger = LoggerFactory.getLogger(Filters.class);
  /**
   * Case-sensitive substring test on the key: "db.password" and "api_secret" match, "Password"
   * does not.
   */
  public static final Predicate<String> KEY_NEEDS_FILTERING =
      key -> key.contains("password") || key.contains("secret");
  public static final String OBFUSCATED_VALUE = "****** <obfuscated>";

  public abstract static class Filter {
    protected final Predicate<String> m_keyNeedsFiltering;

    public Filter(Predicate<String> keyPredicate) {
      m_keyNeedsFiltering = keyPredicate;
    }

    public Filter() {
      this(KEY_NEEDS_FILTERING);
    }

    abstract public void filterTo(InputStream in, OutputStream out) throws IOException;
  }

  public static class NoFilter extends Filter {
    @Override
    public void filterTo(InputStream in, OutputStream out) throws IOException {
      ByteStreams.copy(in, out);
    }
  }

  /**
   * Replaces values in place through Map.Entry.setValue, so the backing map or Properties object
   * is changed. Null keys are skipped and other keys are tested by their toString. Nested maps
   * inside a value are not searched.
   */
  private static void filterEntrySet(Iterable<Map.Entry<Object, Object>> entries, Predicate<String> test) {
    for (Map.Entry<Object, Object> entry : entries) {
      if (entry.getKey() != null && test.test(entry.getKey().toString())) {
        s_logger.debug("Obfuscating value for " + entry.getKey());
        entry.setValue(OBFUSCATED_VALUE);
      }
    }
  }

  public static class YamlFilter extends Filter {
    @Override
    public void filterTo(InputStream in, OutputStream out) throws IOException {
      DumperOptions options = new DumperOptions();
      // An explicit "---" start and block style make the output a multi-line document rather than
      // inline flow style.
      options.setExplicitStart(true);
      options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
      Yaml yaml = new Yaml(options);
      // An empty YAML document loads as null, in which case nothing is written.
      Map<Object, Object> map = yaml.loadAs(in, Map.class);
      if (map == null) {
        return;
      }
      filterEntrySet(map.entrySet(), m_keyNeedsFiltering);
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      yaml.dump(map, writer);
    }
  }

  public static class PropertiesFilter extends Filter {
    @Override
    public void filterTo(InputStream in, OutputStream out) throws IOException {
      Properties props = new Properties();
      props.load(in);
      filterEntrySet(props.entrySet(), m_keyNeedsFiltering);
      // Properties keeps no key order, and store escapes values and writes its own timestamp
      // comment, so the output keeps the input's content but not its layout.
      props.store(out, null);
    }
  }

  public static Filter getFilterFor(Path file) {
    String filename = file.getFileName().toString();
    String ext = FilenameUtils.getExtension(filename);
    // The extension must match exactly and case-sensitively, so "app.YML" or a file with no
    // extension falls to the default and is copied unfiltered.
    switch (ext) {
      case "properties":
        s_logger.debug("Returning properties filter for file " + file);
        return new PropertiesFilter();
      case "yaml":
      case "yml":
        s_logger.debug("Returning yaml filter for file " + file);
        return new YamlFilter();
      default:
        s_logger.warn("Don't have a filter for file extension {}.  Will not filter file {}.", ext, file);
        return new NoFilter();
    }
  }
}
