package com.elverel.tabadmin.storage;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * Represents a path from the root of a versioned tree. The path is formed by a sequence of path
 * elements, where a path element contains a given string (i.e. node name). The path represents the
 * locator of a single node within the tree.
 */
public final class Path {

  /** The definition of a path. The path is computed by splitting using the path separator. */
  private static final String PATH_SEPARATOR = "/";

  /**
   * Elements of the path, i.e. nodes. The order of the list starts at the root of the tree, making
   * its way down to the leaf defined by the path.
   *
   * <p>For example, consider the path definition /a/b/c/d. The path elements for this definition
   * are as follows:
   *
   * <p>[a, b, c, d] in this respective order.
   */
  private final List<String> m_pathParts;

  /** Parses a separator-delimited string into a path, ignoring empty parts. */
  public static Path parse(String parseable) {
    // Splitter keeps empty strings, so "/a//b/" first splits into ["", "a", "", "b", ""].
    List<String> split = Lists.newArrayList(Splitter.on(PATH_SEPARATOR).split(parseable));
    // Without this the constructor would reject the empty parts; "" and "/" both parse to the
    // root, and "/a//b/" becomes [a, b].
    split.removeIf(x -> x.isEmpty());
    return new Path(split);
  }

  /** Returns an empty path which can be used for referring to the root of the tree. */
  public static Path root() {
    return new Path(Lists.newArrayList());
  }

  /**
   * Each part must be non-empty, contain no '/', and have no leading or trailing whitespace, so
   * parse(toString()) gives back an equal path. The list is stored as given, without a copy.
   */
  private Path(List<String> path) {
    m_pathParts = path;
    for (String pathPart : this.m_pathParts) {
      Preconditions.checkArgument(
          pathPart.trim().equals(pathPart),
          "The path part '" + pathPart + "' contains trailing spaces");
      Preconditions.checkArgument(
          !pathPart.contains("/"), "The path part '" + pathPart + "' contains a /");
      Preconditions.checkArgument(
          !pathPart.isEmpty(), "A path part in the list '" + path + "' was empty");
    }
  }

  /**
   * Returns a string representation of the path.
   *
   * @return A string representation of the path.
   */
  @Override
  public String toString() {
    // Always starts with '/': the root prints "/", and [a, b] prints "/a/b".
    return Joiner.on(PATH_SEPARATOR).appendTo(new StringBuilder(PATH_SEPARATOR), m_pathParts).toString();
  }

  /**
   * Create a new path with the extra path element
   *
   * @param child The last element of the path. A non-empty name that does not contain '/'.
   * @return A new path with the extra element.
   */
  public Path child(String child) {
    List<String> parts = Lists.newArrayList(this.m_pathParts);
    // The constructor validates the new part, so an empty name or one containing '/' throws
    // IllegalArgumentException.
    parts.add(child);
    return new Path(parts);
  }

  /**
   * Get the parent path.
   *
   * @return The parent path, or null for the root.
   */
  public Path parent() {
    // The root has no parent, so callers walking upward must check for null.
    if (m_pathParts.isEmpty()) {
      return null;
    }
    // A subList view that shares storage with this path; nothing here modifies m_pathParts after
    // construction.
    return new Path(this.m_pathParts.subList(0, this.m_pathParts.size() - 1));
  }

  /**
   * Create a new path that computes the full path from this node:
   *
   * <p>If the current path is represented by the path elements 1, 2, 3, 4 and path applied to this
   * method is represented by the path elements 5, 6, 7, 8, the resulting path computed by this
   * method corresponds to the elements 1, 2, 3, 4, 5, 6, 7, 8 respectively.
   *
   * @param path the path being applied to the current node.
   * @return a new path instance with the appended path elements
   */
  public Path resolve(Path path) {
    List<String> parts = Lists.newArrayList(this.m_pathParts);
    // Resolving the root leaves this path's parts unchanged.
    parts.addAll(path.m_pathParts);
    return new Path(parts);
  }

  /**
   * Gets the last element of the path. The root of the tree corresponds to the empty string.
   *
   * @return the last element in the path.
   */
  public String getNodeName() {
    if (m_pathParts.size() == 0) {
      return "";
    }
    return m_pathParts.get(m_pathParts.size() - 1);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Path path = (Path) o;
    return Objects.equals(m_pathParts, path.m_pathParts);
  }

  @Override
  public int hashCode() {
    // Equality and hash depend only on the parts and their order.
    return Objects.hash(m_pathParts);
  }
}
