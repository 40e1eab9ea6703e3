package com.elverel.tabadmin.storage;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Function;

/**
 * An object to represent data with an associated version.
 *
 * <p>This object is immutable. To update the data instance, a new object must be created, for
 * example using the map method.
 *
 * @param <T> The data in the pair.
 */
public class Versioned<T> {
  private final T m_object;
  /**
   * Empty when the data carries no version, as with the one-argument constructor.
   */
  private final OptionalInt m_version;

  private Versioned(T data, OptionalInt version) {
    // Null data throws IllegalArgumentException; a present version must be non-negative, so 0 is
    // accepted.
    Preconditions.checkArgument(data != null);
    version.ifPresent(
        x -> {
          Preconditions.checkArgument(x >= 0, "version must be >= 0");
        });
    this.m_object = data;
    this.m_version = version;
  }

  public Versioned(T data, int version) {
    this(data, OptionalInt.of(version));
  }

  public Versioned(T data) {
    this(data, OptionalInt.empty());
  }

  public OptionalInt getVersion() {
    return this.m_version;
  }

  public T getObject() {
    return m_object;
  }

  public <U> Versioned<U> map(Function<? super T, ? extends U> fn) {
    U newData = fn.apply(m_object);
    // Keeps the version, including an empty one; fn must not return null, or the constructor
    // throws.
    return new Versioned<U>(newData, m_version);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Versioned<?> versioned = (Versioned<?>) o;
    // For byte[] data, Objects.equals compares array identity, not contents, so equal bytes in
    // different arrays are not equal.
    return Objects.equals(m_version, versioned.m_version)
        && Objects.equals(m_object, versioned.m_object);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_object, m_version);
  }

  @Override
  public String toString() {
    return "Versioned{" + "m_object=" + m_object + ", m_version=" + m_version + '}';
  }
}
