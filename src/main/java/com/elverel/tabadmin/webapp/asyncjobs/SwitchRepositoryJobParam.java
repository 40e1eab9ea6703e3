/*
 * Carries either external repository settings or a target node id for a repository switch job, and
 * converts itself to JSON and back. serialize writes the getters' values under the keys
 * externalRepositorySettings and targetNode. Those keys match the Builder's
 * withExternalRepositorySettings and withTargetNode, so deserializeInput can read that output back
 * through the Builder. Each constructor with an argument sets one field; the Builder can set both.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "switchRepositoryJobParam")
@JsonDeserialize(builder = SwitchRepositoryJobParam.Builder.class)
public class SwitchRepositoryJobParam {
    private ExternalRepositorySettingsType m_externalRepositorySettingsType;
    private String m_targetNode;

    /**
     * The Builder starts from this constructor, and it also gives JAXB the no-arg constructor it
     * needs; both fields stay null here.
     */
    public SwitchRepositoryJobParam() {
    }

    public SwitchRepositoryJobParam(final ExternalRepositorySettingsType externalRepositorySettingsType) {
        m_externalRepositorySettingsType = externalRepositorySettingsType;
    }

    /**
     * Sets only the target node, leaving the repository settings null.
     */
    public SwitchRepositoryJobParam(String newPgsqlNodeId) {
        m_targetNode = newPgsqlNodeId;
    }

    public String getTargetNode() {
        return m_targetNode;
    }

    public ExternalRepositorySettingsType getExternalRepositorySettings() {
        return m_externalRepositorySettingsType;
    }

    /**
     * Jackson's serialization errors propagate to the caller as the declared Exception.
     */
    public String serialize(final ObjectMapper objectMapper) throws Exception {
        return objectMapper.writeValueAsString(this);
    }

    public static SwitchRepositoryJobParam deserializeInput(final ObjectMapper objectMapper, final String serialized) throws Exception {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        // Changes the caller's mapper itself, so unknown keys stay ignored on every later read
        // through that mapper. For this read, JSON keys that match no with method are skipped
        // instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(serialized, SwitchRepositoryJobParam.class);
    }

    public static class Builder {
        private SwitchRepositoryJobParam m_target;

        public Builder() {
            m_target = new SwitchRepositoryJobParam();
        }

        public Builder withExternalRepositorySettings(final ExternalRepositorySettingsType externalRepositorySettingsType) {
            m_target.m_externalRepositorySettingsType = externalRepositorySettingsType;
            return this;
        }

        public Builder withTargetNode(String targetNode) {
            m_target.m_targetNode = targetNode;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy.
         */
        public SwitchRepositoryJobParam build() {
            return m_target;
        }
    }
}
