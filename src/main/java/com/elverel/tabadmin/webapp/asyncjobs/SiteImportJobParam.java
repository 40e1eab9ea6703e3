/*
 * Holds the inputs of a site import job, read from a JSON string by deserializeInput. Jackson
 * builds each instance through the nested Builder: it turns every JSON key into a call on the
 * matching with method and then calls build. For example, the key "exportName" calls
 * withExportName, which fills the field behind getExportName. Code can also build an instance by
 * hand, or start from an existing one with copyOf and then override single values. Values are only
 * read back through the getters, and nothing in this class checks them.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

@JsonDeserialize(builder = SiteImportJobParam.Builder.class)
public class SiteImportJobParam {

    private String m_node;
    private String m_exportFileName;
    private String m_siteUrl;
    private String m_productName;
    private String m_scheduleMapperFileName;
    /**
     * Left null when the JSON has no "skipVerification" key, so callers that read it as a boolean
     * must handle null.
     */
    private Boolean m_skipVerification;
    /**
     * Defaults to false because the Builder always starts from a fresh instance; it becomes null
     * only if the JSON sends null explicitly.
     */
    private Boolean m_continueOnIgnorableErrors = false;
    /**
     * Null unless withStorageParams or copyOf sets it, as when the JSON has no "storageParams"
     * key.
     */
    private StorageParams m_storageParams;
    private String m_encryptionKeyFilePath;

    public String getNode() {
        return m_node;
    }

    public String getExportName() {
        return m_exportFileName;
    }

    public String getSiteUrl() {
        return m_siteUrl;
    }

    public String getProductName() {
        return m_productName;
    }

    public Boolean getSkipVerification() {
        return m_skipVerification;
    }

    public StorageParams getStorageParams() {
        return m_storageParams;
    }

    public String getEncryptionKeyFilePath() {
        return m_encryptionKeyFilePath;
    }

    public Boolean getContinueOnIgnorableErrors() {
        return m_continueOnIgnorableErrors;
    }

    public String getScheduleMapperFileName() {
        return m_scheduleMapperFileName;
    }

    /**
     * A null or empty string fails with IllegalArgumentException before any parsing. Any exception
     * from readValue, such as one for malformed JSON, is rethrown wrapped in an unchecked
     * RuntimeException.
     */
    public static SiteImportJobParam deserializeInput(ObjectMapper objectMapper, String serialized) {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        try {
            return objectMapper.readValue(serialized, SiteImportJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder {

        private SiteImportJobParam m_target;

        public Builder() {
            m_target = new SiteImportJobParam();
        }

        /**
         * Copies every field by reference into this builder's target, so the StorageParams object
         * is shared with other; later with calls replace single values on the copy only.
         */
        public Builder copyOf(final SiteImportJobParam other) {
            this.m_target.m_node = other.m_node;
            this.m_target.m_exportFileName = other.m_exportFileName;
            this.m_target.m_siteUrl = other.m_siteUrl;
            this.m_target.m_productName = other.m_productName;
            this.m_target.m_scheduleMapperFileName = other.m_scheduleMapperFileName;
            this.m_target.m_skipVerification = other.m_skipVerification;
            this.m_target.m_continueOnIgnorableErrors = other.m_continueOnIgnorableErrors;
            this.m_target.m_storageParams = other.getStorageParams();
            this.m_target.m_encryptionKeyFilePath = other.m_encryptionKeyFilePath;
            return this;
        }

        public Builder withNode(final String arg) {
            m_target.m_node = arg;
            return this;
        }

        public Builder withExportName(final String exportName) {
            m_target.m_exportFileName = exportName;
            return this;
        }

        public Builder withSiteUrl(final String siteUrl) {
            m_target.m_siteUrl = siteUrl;
            return this;
        }

        public Builder withProductName(final String productName) {
            m_target.m_productName = productName;
            return this;
        }

        public Builder withScheduleMapperFileName(final String scheduleMapperFileName) {
            m_target.m_scheduleMapperFileName = scheduleMapperFileName;
            return this;
        }

        public Builder withSkipVerification(final Boolean skipVerification) {
            m_target.m_skipVerification = skipVerification;
            return this;
        }

        public Builder withContinueOnIgnorableErrors(final Boolean continueOnIgnorableErrors) {
            m_target.m_continueOnIgnorableErrors = continueOnIgnorableErrors;
            return this;
        }

        public Builder withStorageParams(final StorageParams storageParams) {
                m_target.m_storageParams = storageParams;
                return this;
        }

        public Builder withEncryptionKeyFilePath(final String encryptionKeyFilePath) {
            m_target.m_encryptionKeyFilePath = encryptionKeyFilePath;
            return this;
        }

        /**
         * Returns the very instance the builder has been filling rather than a copy, so further
         * with calls on the same builder also change the returned object.
         */
        public SiteImportJobParam build() {
            return m_target;
        }
    }
}
