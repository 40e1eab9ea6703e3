package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.google.common.base.Preconditions;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>This class encapsulated the parameters required to start a ziplogs job</p>
 */
public class ZiplogsJobParam {
    /**
     * Boolean that is true if the zip job should contain netstat information.
     */
    private boolean m_withNetstatInfo;

    /**
     * Boolean that is true if the zip job should contain postgres information.
     */
    private boolean m_withPostgresqlData;

    /**
     * Boolean for if we want most recent Postgres backup, in addition to the logs.
     */
    private boolean m_withLatestDump;

    /**
     * Boolean that is true if the zip job should contain msinfo information.
     */
    private boolean m_withMSInfo;

    /**
     * Defines the minimum date to include log files from.
     */
    private LocalDate m_minimumDate;

    /**
     * Defines the start time to gather log files from.
     */
    private LocalDateTime m_startDate;

    /**
     * Defines the end time to gather log files to.
     */
    private LocalDateTime m_endDate;

    /**
     * Description of the logs.
     */
    private String m_description;

    /**
     * The node we are running ziplogs on.
     */
    private String m_node;

    /**
     * The nodes we are including in the zip.
     */
    private String m_nodesToZip;

    /**
     * Should the core services be zipped.
     */
    private boolean m_zipCoreServices;

    /**
     * Defines the directory in which to write the resulting zip file.
     */
    private String m_writePath;

    /**
     * Constructs a ZiplogsJobParam given the specified parameters.
     *
     * @param withNetstatInfo   Determines whether the zip job should contain netstat information.
     * @param withPostgresqlData       Determines whether the zip job should contain postgres information.
     * @param withLatestDump       Determines whether the zip job should contain a most recent postgres backup.
     * @param withMSInfo        Determines whether the zip job should contain msinfo information.
     * @param minimumDate   Defines the minimum date to include log files from.
     * @param startDate Defines the start time to gather log files from.
     * @param endDate   Defines the end time to gather log files to.
     * @param description The user-supplied description for the ziplogs.
     * @param node The node running the ziplogs.
     * @param nodesToZip The nodes that will be included in the ziplogs.
     * @param zipCoreServices Determines whether the core services should be zipped.
     * @param writePath Defines the directory in which to write the resulting zip file.
     */
    @JsonCreator
    public ZiplogsJobParam(@JsonProperty("withNetstatInfo") boolean withNetstatInfo,
                           @JsonProperty("withPostgresqlData") boolean withPostgresqlData,
                           @JsonProperty("withLatestDump") boolean withLatestDump,
                           @JsonProperty("withMSInfo") boolean withMSInfo,
                           @JsonProperty("minimumDate") @JsonDeserialize(using = LocalDateDeserializer.class) LocalDate minimumDate,
                           @JsonProperty("startDate") @JsonDeserialize(using = LocalDateTimeDeserializer.class) LocalDateTime startDate,
                           @JsonProperty("endDate") @JsonDeserialize(using = LocalDateTimeDeserializer.class) LocalDateTime endDate,
                           @JsonProperty("description") String description,
                           @JsonProperty("node") String node,
                           @JsonProperty("nodesToZip") String nodesToZip,
                           @JsonProperty("zipCoreServices") boolean zipCoreServices,
                           @JsonProperty("writePath") String writePath) {
        m_withNetstatInfo = withNetstatInfo;
        m_withPostgresqlData = withPostgresqlData;
        m_withLatestDump = withLatestDump;
        m_withMSInfo = withMSInfo;
        // Date fields are stored as given and may be null when the serialized form omits them; no
        // ordering between start and end is enforced here.
        m_minimumDate = minimumDate;
        m_startDate = startDate;
        m_endDate = endDate;
        m_description = description;
        m_node = node;
        m_nodesToZip = nodesToZip;
        m_zipCoreServices = zipCoreServices;
        m_writePath = writePath;
    }

    public boolean isWithNetstatInfo() { return m_withNetstatInfo; }

    public boolean isWithPostgresqlData() { return m_withPostgresqlData; }

    public boolean isWithLatestDump() { return m_withLatestDump; }

    public boolean isWithMSInfo() { return m_withMSInfo; }

    /**
     * Serializer annotations on the getters pair with the deserializers on the constructor so a
     * value round-trips through the same JSON date format.
     */
    @JsonSerialize(using = LocalDateSerializer.class)
    public LocalDate getMinimumDate() { return m_minimumDate; }

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    public LocalDateTime getStartDate() {
        return m_startDate;
    }

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    public LocalDateTime getEndDate() {
        return m_endDate;
    }

    public String getDescription() { return m_description; }

    public String getNode() { return m_node; }

    public String getNodesToZip() { return m_nodesToZip; }

    public boolean isZipCoreServices() { return m_zipCoreServices; }

    public String getWritePath() { return m_writePath; }

    /**
     * Attempts to read the ziplogs job parameters from the specified serialized form, handling legacy
     * serialized form as well as the current one.
     *
     * @param mapper Used to deserialize the provided form.
     * @param serializedInput The serialized form of the job parameters.
     * @return The object corresponding to the specified serialized form.
     * @throws Exception If an unexpected error occurs during deserialization.
     */
    public static ZiplogsJobParam deserializeInput(ObjectMapper mapper, String serializedInput) throws Exception {
        // A null or empty input is rejected with IllegalArgumentException before any parse is
        // attempted, so the legacy fallback never sees it.
        Preconditions.checkArgument(serializedInput != null);
        Preconditions.checkArgument(!serializedInput.isEmpty());

        ZiplogsJobParam jobWriter = null;
        try {
            // Only JsonMappingException triggers the legacy retry; other parse failures, such as
            // malformed JSON, propagate to the caller unchanged.
            jobWriter = mapper.readValue(serializedInput, ZiplogsJobParam.class);
        } catch (JsonMappingException e) {
            // The data does not match the current format, so it is either from a previous version
            //  or corrupted.  Retry with the legacy format; corrupted data makes this read throw.
            jobWriter = mapper.readValue(serializedInput, LegacyZiplogsJobParam.class);
        }
        // The result may be a LegacyZiplogsJobParam instance, so callers should rely only on the
        // ZiplogsJobParam view of it.
        return jobWriter;
    }

    @Override
    public int hashCode() {
        // Every field that equals compares is appended here too, so equal objects always share a
        // hash code; keep both lists in step when adding a field.
        return new HashCodeBuilder(17, 31)
           .append(m_withNetstatInfo)
           .append(m_withPostgresqlData)
           .append(m_withLatestDump)
           .append(m_withMSInfo)
           .append(m_minimumDate)
           .append(m_startDate)
           .append(m_endDate)
           .append(m_description)
           .append(m_node)
           .append(m_nodesToZip)
           .append(m_zipCoreServices)
           .append(m_writePath)
           .toHashCode();
    }

    @Override
    public boolean equals(Object comparisonObject) {
        // The instanceof test also returns false for null, and it admits subclasses, so a legacy
        // instance can compare equal to a current one with the same values.
        if (!(comparisonObject instanceof ZiplogsJobParam)){
          return false;
        }
        if (comparisonObject == this){
          return true;
        }

        ZiplogsJobParam param = (ZiplogsJobParam)comparisonObject;

        // Comparison goes through the other object's getters rather than its fields, so any
        // overriding getter in a subclass takes part in equality.
        return new EqualsBuilder().
            append(m_withNetstatInfo,param.isWithNetstatInfo()).
            append(m_withPostgresqlData,param.isWithPostgresqlData()).
            append(m_withLatestDump, param.isWithLatestDump()).
            append(m_withMSInfo, param.isWithMSInfo()).
            append(m_minimumDate, param.getMinimumDate()).
            append(m_startDate, param.getStartDate()).
            append(m_endDate, param.getEndDate()).
            append(m_description, param.getDescription()).
            append(m_node, param.getNode()).
            append(m_nodesToZip, param.getNodesToZip()).
            append(m_zipCoreServices, param.isZipCoreServices()).
            append(m_writePath, param.getWritePath()).
            isEquals();
    }
}
