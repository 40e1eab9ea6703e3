package com.elverel.tabadmin.configuration.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * This class contains the path-related FreeMarker Templating Language functions.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class PathFreemarkerFunctions {
  private PathFreemarkerFunctions() {
  }

  /**
   * Freemarker function to get the parent directory of a path.
   *
   */
  public static class GetParentDir implements TemplateMethodModelEx {

    @Override
    public Object exec(final List args) throws TemplateModelException {
      if (args.size() != 1)
        throw new TemplateModelException("GetParentDir needs one argument");
      // getParent returns null for a root or single-element path, which makes this throw
      // NullPointerException.
      return Paths.get(getOSPath(args.get(0))).getParent().toString().replace("\\", "/");
    }
  }

  /**
   * Convert forward slashes to the OS's file separators (no-op on Linux)
   */
  private static String getOSPath(final Object arg) {
    // Converts to the separator of the current OS, so Windows-style input on Linux keeps its
    // backslashes.
    return FilenameUtils.separatorsToSystem(arg.toString());
  }

  /**
   * Get the path's real name.  This removes any symlinks.
   *
   */
  public static class GetRealPath implements TemplateMethodModelEx {

    @Override
    public Object exec(final List args) throws TemplateModelException {
      if (args.size() != 1)
        throw new TemplateModelException("GetRealPath needs one argument");
      try {
        // The path must exist, because toRealPath resolves symlinks against the file system.
        return Paths.get(getOSPath(args.get(0))).toRealPath().toString().replace("\\", "/");
      } catch (final IOException e) {
        // Only the message of the IOException is kept; its cause is not attached.
        throw new TemplateModelException("toRealPath exception: " + e.getMessage());
      }
    }
  }

  /**
   * Join the arguments into a path string with forward slashes.
   *
   */
  public static class PathsGet implements TemplateMethodModelEx {

    @Override
    public Object exec(final List args) throws TemplateModelException {
      if (args.isEmpty())
        throw new TemplateModelException("PathsGet needs at least one argument");
      if (args.get(0) == null || args.get(0).toString().isEmpty())
        throw new TemplateModelException("PathsGet argument cannot be null or empty: " + args.get(0));

      Path path = Paths.get(getOSPath(args.get(0)));
      for (int i = 1;  i < args.size();  i++) {
        // This checks args.get(0) for emptiness rather than args.get(i), so an empty later
        // argument is not rejected here.
        if (args.get(i) == null || args.get(0).toString().isEmpty()) {
          throw new TemplateModelException("PathsGet argument cannot be null or empty: " + args.get(i));
        }
        // An absolute later argument replaces the whole path built so far, since Path.resolve
        // works that way.
        path = path.resolve(args.get(i).toString());
      }
      // The output always uses forward slashes, whichever OS built the path.
      return path.toString().replace("\\", "/");
    }
  }
}
