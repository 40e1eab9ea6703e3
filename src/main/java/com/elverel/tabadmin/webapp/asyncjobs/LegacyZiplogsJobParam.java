/*
 * Reads ziplogs job arguments stored in an older JSON layout whose dates carry no time of day. It
 * hands them to the ZiplogsJobParam constructor after widening the start and end dates to
 * date-times.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;

import java.time.LocalDate;

public class LegacyZiplogsJobParam extends ZiplogsJobParam {

  /**
   * Handles legacy ZiplogsJobParam format where dates are
   * represented as an instance of the LocalDate type.
   */
  @JsonCreator
  public LegacyZiplogsJobParam(@JsonProperty("withNetstatInfo") boolean withNetstatInfo,
                               @JsonProperty("withPostgresqlData") boolean withPostgresqlData,
                               @JsonProperty("withLatestDump") boolean withLatestDump,
                               @JsonProperty("withMSInfo") boolean withMSInfo,
                               @JsonProperty("minimumDate")
                               @JsonDeserialize(using = LocalDateDeserializer.class) LocalDate minimumDate,
                               @JsonProperty("startDate")
                               @JsonDeserialize(using = LocalDateDeserializer.class) LocalDate startDate,
                               @JsonProperty("endDate")
                               @JsonDeserialize(using = LocalDateDeserializer.class) LocalDate endDate,
                               @JsonProperty("description") String description,
                               @JsonProperty("node") String node,
                               @JsonProperty("nodesToZip") String nodesToZip,
                               @JsonProperty("zipCoreServices") boolean zipCoreServices,
                               @JsonProperty("writePath") String writePath) {
    // startDate and endDate become midnight at the start of their day, so a start and end on the
    // same day yield equal times. minimumDate is passed on unchanged as a LocalDate. A JSON object
    // without startDate or endDate leaves that argument null, and atStartOfDay then throws
    // NullPointerException.
    super(withNetstatInfo,
            withPostgresqlData,
            withLatestDump,
            withMSInfo,
            minimumDate,
            startDate.atStartOfDay(),
            endDate.atStartOfDay(),
            description,
            node,
            nodesToZip,
            zipCoreServices,
            writePath);
  }
}
