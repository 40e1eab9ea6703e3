/*
 * Carries a site URL and a target ISite.Status for a site unlock job. Instances come either from
 * JSON through deserializeInput, where Jackson fills the Builder from the keys siteUrl and
 * desiredState, or from code through the Builder. In code, copyOf can seed both fields from an
 * existing instance.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.domain.site.ISite;

@JsonDeserialize(builder = SiteUnlockJobParam.Builder.class)
public class SiteUnlockJobParam {

    private String m_siteUrl;
    /**
     * Null when the JSON omits desiredState or no with call sets it.
     */
    private ISite.Status m_desiredState;

    public String getSiteUrl() {
        return m_siteUrl;
    }

    public ISite.Status getDesiredState() {
        return m_desiredState;
    }

    /**
     * Rejects a null or empty string with IllegalArgumentException; parse errors surface as a
     * RuntimeException wrapping the original exception.
     */
    public static SiteUnlockJobParam deserializeInput(ObjectMapper objectMapper, String serialized) {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        try {
            return objectMapper.readValue(serialized, SiteUnlockJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder {

        private SiteUnlockJobParam m_target;

        public Builder() {
            m_target = new SiteUnlockJobParam();
        }

        public Builder copyOf(final SiteUnlockJobParam other) {
            this.m_target.m_siteUrl = other.m_siteUrl;
            this.m_target.m_desiredState = other.m_desiredState;
            return this;
        }

        public Builder withSiteUrl(final String siteUrl) {
            m_target.m_siteUrl = siteUrl;
            return this;
        }

        public Builder withDesiredState(final ISite.Status desiredState) {
            m_target.m_desiredState = desiredState;
            return this;
        }

        public SiteUnlockJobParam build() {
            return m_target;
        }
    }
}
