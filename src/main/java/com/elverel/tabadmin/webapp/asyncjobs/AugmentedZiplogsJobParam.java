/*
 * Carries the settings of a ziplogs job together with one extra node id, and is read from JSON
 * text by Jackson. deserializeInput checks the text and hands it to the mapper. The mapper matches
 * each JSON property to a constructor argument by its @JsonProperty label and calls the
 * constructor. That constructor passes twelve values on to ZiplogsJobParam and keeps the
 * thirteenth.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.google.common.base.Preconditions;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Adds the node id for the master PostgreSQL node to the ziplogs parameters. Every other field is
 * passed straight through to the parent.
 */
public class AugmentedZiplogsJobParam extends ZiplogsJobParam
{
  /**
   * Null when the JSON leaves out masterPgsqlNodeId; nothing in this class checks it.
   */
  private String m_masterPgsqlNodeId;

  /**
   * Jackson calls this constructor with values matched by property name. By default, a property
   * missing from the JSON arrives as null for the String and date arguments and as false for the
   * boolean ones. The date arguments use the java.time deserializers named on them, so minimumDate
   * takes a date alone and startDate and endDate take a date with a time.
   */
  @JsonCreator
  public AugmentedZiplogsJobParam(
          @JsonProperty("withNetstatInfo") boolean withNetstatInfo,
          @JsonProperty("withPostgresqlData") boolean withPostgresqlData,
          @JsonProperty("withLatestDump") boolean withLatestDump,
          @JsonProperty("withMSInfo") boolean withMSInfo,
          @JsonProperty("minimumDate")
          @JsonDeserialize(using = LocalDateDeserializer.class)
          LocalDate minimumDate,
          @JsonProperty("startDate")
          @JsonDeserialize(using = LocalDateTimeDeserializer.class)
          LocalDateTime startDate,
          @JsonProperty("endDate")
          @JsonDeserialize(using = LocalDateTimeDeserializer.class)
          LocalDateTime endDate,
          @JsonProperty("description") String description,
          @JsonProperty("node") String node,
          @JsonProperty("nodesToZip") String nodesToZip,
          @JsonProperty("zipCoreServices") boolean zipCoreServices,
          @JsonProperty("writePath") String writePath,
          @JsonProperty("masterPgsqlNodeId") String masterPgsqlNodeId
  )
  {
    // The argument order must match the parent constructor's order. Swapping two arguments of the
    // same type, such as two booleans or two Strings, would still compile but would mix up their
    // values.
    super(withNetstatInfo, withPostgresqlData, withLatestDump, withMSInfo, minimumDate, startDate,
            endDate, description, node, nodesToZip, zipCoreServices, writePath);
    m_masterPgsqlNodeId = masterPgsqlNodeId;
  }

  public String getMasterPgsqlNodeId()
  {
    return m_masterPgsqlNodeId;
  }

  /**
   * Rejects null or empty input with IllegalArgumentException. Unlike its sibling classes, it
   * passes mapper failures to the caller as checked exceptions instead of wrapping them.
   */
  public static AugmentedZiplogsJobParam deserializeInput(final ObjectMapper objectMapper, final String serialized)
          throws Exception
  {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());

    return objectMapper.readValue(serialized, AugmentedZiplogsJobParam.class);
  }
}
