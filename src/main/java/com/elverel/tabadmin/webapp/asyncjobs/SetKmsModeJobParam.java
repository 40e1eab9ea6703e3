/*
 * Holds the five string parameters of a set-KMS-mode job and turns them into JSON and back. A
 * caller passes a JSON string to deserializeInput, which hands it to Jackson. Jackson then creates
 * a Builder, calls the with* setter for each field present, and finishes with build(). No value is
 * checked, so any getter may return null.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

/**
 * Jackson creates instances only through Builder. Each JSON field name must match a with* method
 * name without its prefix, so "cmkArn" calls withCmkArn.
 */
@JsonDeserialize(builder = SetKmsModeJobParam.Builder.class)
public class SetKmsModeJobParam {

    private String m_targetMode;
    private String m_cmkArn;
    private String m_cmkRegion;
    private String m_azureKeyVault;
    private String m_azureKeyName;

    public String getTargetMode() {
        return m_targetMode;
    }

    public String getCmkArn() {
        return m_cmkArn;
    }

    public String getCmkRegion() {
        return m_cmkRegion;
    }

    public String getAzureKeyVault() {
        return m_azureKeyVault;
    }

    public String getAzureKeyName() {
        return m_azureKeyName;
    }

    /**
     * Parse failures are wrapped in an unchecked RuntimeException, so callers don't declare
     * checked exceptions. Null or empty input fails earlier with IllegalArgumentException.
     */
    public static SetKmsModeJobParam deserializeInput(final ObjectMapper objectMapper, String serialized) {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        try {
            // The object returned here is the one Builder.build() produced, so any field absent
            // from the JSON is null.
            return objectMapper.readValue(serialized, SetKmsModeJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * There is no copyOf, so every field must be set explicitly. Unset fields stay null, and
     * build() returns the shared target.
     */
    public static class Builder {
        private SetKmsModeJobParam m_target;

        public Builder() {
            // Each Builder owns exactly one target. Reusing a Builder after build() changes the
            // object already handed out.
            m_target = new SetKmsModeJobParam();
        }

        public Builder withTargetMode(String targetMode) {
            m_target.m_targetMode = targetMode;
            return this;
        }

        public Builder withCmkArn(String cmkArn) {
            m_target.m_cmkArn = cmkArn;
            return this;
        }

        public Builder withCmkRegion(String cmkRegion) {
            m_target.m_cmkRegion = cmkRegion;
            return this;
        }

        public Builder withAzureKeyVault(String azureKeyVault) {
            m_target.m_azureKeyVault = azureKeyVault;
            return this;
        }

        public Builder withAzureKeyName(String azureKeyName) {
            m_target.m_azureKeyName = azureKeyName;
            return this;
        }

        public SetKmsModeJobParam build() {
            return m_target;
        }
    }
}
