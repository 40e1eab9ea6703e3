/*
 * Holds the options of a cleanup job as nullable boxed values, where null means the option was not
 * given. Jackson builds instances through the nested Builder, and deserializeInput wraps that
 * call. equals and hashCode compare all seven options, including nulls. toString prints only the
 * options that are set, as a JSON-like object.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonDeserialize(builder = CleanupJobParam.Builder.class)
public class CleanupJobParam
{
  /**
   * Every field stays null unless a builder method sets it; callers must handle null rather than
   * assume false or zero.
   */
  private Boolean m_deleteLogFiles;
  private Boolean m_deleteTempFiles;
  private Boolean m_deleteHttpRequests;
  private Integer m_logFilesRetention;
  private Boolean m_clearRedisCache;
  private Integer m_httpRequestsTableRetention;
  private Boolean m_clearSheetImageCache;

  public Boolean isDeleteLogFiles()
  {
    return m_deleteLogFiles;
  }

  public Boolean isDeleteTempFiles()
  {
    return m_deleteTempFiles;
  }

  public Boolean isDeleteHttpRequests()
  {
    return m_deleteHttpRequests;
  }
  public Boolean isClearSheetImageCache()
  {
    return m_clearSheetImageCache;
  }

  public Integer getLogFilesRetention()
  {
    return m_logFilesRetention;
  }

  public Boolean isClearRedisCache()
  {
    return m_clearRedisCache;
  }

  public Integer getHttpRequestsTableRetention()
  {
    return m_httpRequestsTableRetention;
  }

  /**
   * A null argument fails the instanceof check and returns false. Fields are compared null-safely
   * through Objects.equals.
   */
  @Override
  public boolean equals(final Object other)
  {
    if (!(other instanceof CleanupJobParam))
    {
      return false;
    }
    final CleanupJobParam otherParam = (CleanupJobParam) other;
    return Objects.equals(this.isDeleteLogFiles(), otherParam.isDeleteLogFiles()) &&
           Objects.equals(this.isDeleteTempFiles(), otherParam.isDeleteTempFiles()) &&
           Objects.equals(this.isDeleteHttpRequests(), otherParam.isDeleteHttpRequests()) &&
           Objects.equals(this.isClearRedisCache(), otherParam.isClearRedisCache()) &&
           Objects.equals(this.getLogFilesRetention(), otherParam.getLogFilesRetention()) &&
           Objects.equals(this.isClearSheetImageCache(), otherParam.isClearSheetImageCache()) &&
           Objects.equals(this.getHttpRequestsTableRetention(), otherParam.getHttpRequestsTableRetention());
  }

  /**
   * Hashes the same seven values that equals compares, so equal objects get equal hashes.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(isDeleteLogFiles(), isDeleteTempFiles(), isDeleteHttpRequests(),
            isClearRedisCache(), getLogFilesRetention(), getHttpRequestsTableRetention(), isClearSheetImageCache());
  }

  @Override
  public String toString()
  {
    // Options left null are skipped. For example, only deleteLogFiles=true and logFilesRetention=7
    // give {"deleteLogFiles":true,"logFilesRetention":7}.
    final List<String> elements = new ArrayList<>();
    addToElements(elements, "deleteLogFiles", isDeleteLogFiles());
    addToElements(elements, "deleteTempFiles", isDeleteTempFiles());
    addToElements(elements, "deleteHttpRequests", isDeleteHttpRequests());
    addToElements(elements, "clearRedisCache", isClearRedisCache());
    addToElements(elements, "logFilesRetention", getLogFilesRetention());
    addToElements(elements, "httpRequestsTableRetention", getHttpRequestsTableRetention());
    addToElements(elements, "clearSheetImageCache", isClearSheetImageCache());
    return "{" + String.join(",", elements) + "}";
  }

  private static <T> void addToElements(final List<String> elements, final String name, final T value)
  {
    if (value != null)
    {
      // The value is added through string concatenation without quotes, so a string value would
      // not come out as valid JSON.
      elements.add("\"" + name + "\":" + value);
    }
  }

  /**
   * A null or empty input throws IllegalArgumentException. Any parse failure is rethrown as an
   * unchecked RuntimeException that wraps the cause.
   */
  public static CleanupJobParam deserializeInput(final ObjectMapper objectMapper, final String serialized)
  {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    try
    {
      return objectMapper.readValue(serialized, CleanupJobParam.class);
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each with method sets one field on a single target and returns the builder for chaining.
   */
  public static class Builder
  {
    /**
     * build() returns this same instance, so builder calls made after build still change the
     * object it returned.
     */
    private CleanupJobParam m_target;

    public Builder()
    {
      m_target = new CleanupJobParam();
    }

    /**
     * Overwrites all seven fields, including with nulls, so any with calls made earlier are lost.
     * Call copyOf first and then override fields.
     */
    public Builder copyOf(CleanupJobParam other)
    {
      this.m_target.m_deleteLogFiles = other.m_deleteLogFiles;
      this.m_target.m_deleteTempFiles = other.m_deleteTempFiles;
      this.m_target.m_deleteHttpRequests = other.m_deleteHttpRequests;
      this.m_target.m_logFilesRetention = other.m_logFilesRetention;
      this.m_target.m_clearRedisCache = other.m_clearRedisCache;
      this.m_target.m_httpRequestsTableRetention = other.m_httpRequestsTableRetention;
      this.m_target.m_clearSheetImageCache = other.m_clearSheetImageCache;
      return this;
    }

    public Builder withDeleteLogFiles(Boolean deleteLogFiles)
    {
      this.m_target.m_deleteLogFiles = deleteLogFiles;
      return this;
    }

    public Builder withDeleteTempFiles(Boolean deleteTempFiles)
    {
      this.m_target.m_deleteTempFiles = deleteTempFiles;
      return this;
    }

    public Builder withDeleteHttpRequests(Boolean deleteHttpRequests)
    {
      this.m_target.m_deleteHttpRequests = deleteHttpRequests;
      return this;
    }

    public Builder withLogFilesRetention(Integer logFilesRetention)
    {
      this.m_target.m_logFilesRetention = logFilesRetention;
      return this;
    }

    public Builder withClearRedisCache(Boolean clearRedisCache)
    {
      this.m_target.m_clearRedisCache = clearRedisCache;
      return this;
    }

    public Builder withHttpRequestsTableRetention(Integer httpRequestsTableRetention)
    {
      this.m_target.m_httpRequestsTableRetention = httpRequestsTableRetention;
      return this;
    }

    public Builder withClearSheetImageCache(Boolean clearSheetImageCache)
    {
      this.m_target.m_clearSheetImageCache = clearSheetImageCache;
      return this;
    }

    public CleanupJobParam build()
    {
      return m_target;
    }
  }
}
