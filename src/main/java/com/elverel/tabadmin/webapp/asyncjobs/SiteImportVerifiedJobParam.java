/*
 * Holds five values for a site import job step: site URL, node, working directory, product name
 * and the ignorable-errors flag, parsed from JSON by deserializeInput. Jackson fills a fresh
 * instance through the Builder, mapping each key to the with method of the same name, then calls
 * build. Unlike the other import parameters, this Builder has no copyOf, so every value must be
 * set one by one.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

@JsonDeserialize(builder = SiteImportVerifiedJobParam.Builder.class)
public class SiteImportVerifiedJobParam {

    private String m_siteUrl;
    private String m_node;
    private String m_workingDirectory;
    private String m_productName;
    /**
     * False when the JSON omits the key, since the Builder starts from a new instance; null only
     * if null is sent explicitly.
     */
    private Boolean m_continueOnIgnorableErrors = false;

    public String getNode() {
        return m_node;
    }

    public String getWorkingDirectory() {
        return m_workingDirectory;
    }

    public String getSiteUrl() {
        return m_siteUrl;
    }

    public String getProductName() {
        return m_productName;
    }

    public Boolean getContinueOnIgnorableErrors() {
        return m_continueOnIgnorableErrors;
    }

    /**
     * Null or empty input fails with IllegalArgumentException; any parse error comes back as a
     * RuntimeException wrapping the cause.
     */
    public static SiteImportVerifiedJobParam deserializeInput(ObjectMapper objectMapper, String serialized) {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        try {
            return objectMapper.readValue(serialized, SiteImportVerifiedJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder {

        private SiteImportVerifiedJobParam m_target;

        public Builder() {
            m_target = new SiteImportVerifiedJobParam();
        }

        /**
         * Returns the builder's own instance, not a copy, so later with calls still change it.
         */
        public SiteImportVerifiedJobParam build() {
            return m_target;
        }

        public Builder withSiteUrl(final String siteUrl) {
            m_target.m_siteUrl = siteUrl;
            return this;
        }

        public Builder withNode(final String arg) {
            m_target.m_node = arg;
            return this;
        }

        public Builder withWorkingDirectory(final String workingDirectory) {
            m_target.m_workingDirectory = workingDirectory;
            return this;
        }

        public Builder withProductName(final String productName) {
            m_target.m_productName = productName;
            return this;
        }

        public Builder withContinueOnIgnorableErrors(final Boolean continueOnIgnorableErrors) {
            m_target.m_continueOnIgnorableErrors = continueOnIgnorableErrors;
            return this;
        }

    }

}
