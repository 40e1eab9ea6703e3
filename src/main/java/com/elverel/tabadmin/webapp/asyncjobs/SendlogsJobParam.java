/*
 * Holds the parameters of a send-logs job: a file path, an email and a case number. Jackson builds
 * it through the annotated constructor, and deserializeInput turns a JSON string into an instance.
 * The fields are set only in the constructor. Equality and hashing both use the same three strings
 * through the commons-lang builders.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SendlogsJobParam {
    private String m_filePath;
    private String m_email;
    private String m_caseNumber;

    /**
     * Each argument comes from the JSON property of the same name. Properties missing from the
     * JSON leave their argument null under default mapper settings.
     */
    @JsonCreator
    public SendlogsJobParam(@JsonProperty("filePath") String filePath, @JsonProperty("email") String email,
            @JsonProperty("caseNumber") String caseNumber) {
        m_filePath = filePath;
        m_email = email;
        m_caseNumber = caseNumber;
    }

    public String getFilePath() {
        return m_filePath;
    }

    public String getEmail() {
        return m_email;
    }

    public String getCaseNumber() {
        return m_caseNumber;
    }

    /**
     * Input should be non null not empty JSON string representing {@link SendlogsJobParam}
     *
     * @param objectMapper ObjectMapper Object Mapper to de-serialize the String.
     * @param serialized   String Serialized String to convert to {@link SendlogsJobParam}
     * @return SendlogsJobParam
     */
    public static SendlogsJobParam deserializeInput(final ObjectMapper objectMapper, String serialized) throws Exception {
        // A null or empty input throws IllegalArgumentException before parsing. Jackson's parse
        // errors propagate through the declared throws Exception.
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        return objectMapper.readValue(serialized, SendlogsJobParam.class);
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd initial value and an odd multiplier, and 13 and 37 meet
        // that. It appends the same three fields that equals compares, so equal objects produce
        // equal hashes.
        return new HashCodeBuilder(13, 37).
                append(m_filePath).
                append(m_email).
                append(m_caseNumber).
                toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so null returns false here before the cast.
        if (!(o instanceof SendlogsJobParam)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        SendlogsJobParam other = (SendlogsJobParam) o;
        // EqualsBuilder treats two null strings as equal, so two jobs with no case number still
        // compare as equal on that field.
        return new EqualsBuilder().
                append(m_filePath, other.getFilePath()).
                append(m_email, other.getEmail()).
                append(m_caseNumber, other.getCaseNumber()).
                isEquals();
    }
}
