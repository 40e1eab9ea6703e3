/*
 * Holds the parameters of a site export job: the node, the export name, the site URL, the product
 * name, whether an existing export file is overwritten, the storage settings and an encryption key
 * file path. Jackson reads JSON through the nested Builder, whose with methods set fields on one
 * instance that build then returns. deserializeInput checks that the input is neither null nor
 * empty, parses it, and wraps any exception Jackson throws in RuntimeException, so callers need no
 * throws clause.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

/**
 * Jackson's default builder conventions route each JSON property, such as "siteUrl", to the
 * matching withX method.
 */
@JsonDeserialize(builder = SiteExportJobParam.Builder.class)

/**
 * Container for site export job parameters.
 */
public class SiteExportJobParam {
    private String m_node;
    private String m_exportName;
    private String m_siteUrl;
    private String m_productName;
    /**
     * Boxed field. The builder sets it from a primitive boolean, and isOverwriteExportFile unboxes
     * it.
     */
    private Boolean m_overwriteExportFile;
    private StorageParams m_storageParams;
    private String m_encryptionKeyFilePath;

    public String getNode() {
        return m_node;
    }

    public String getExportName() {
        return m_exportName;
    }

    public String getSiteUrl() {
        return m_siteUrl;
    }

    public String getProductName() {
        return m_productName;
    }

    public StorageParams getStorageParams() {
        return m_storageParams;
    }

    public String getEncryptionKeyFilePath() {
        return m_encryptionKeyFilePath;
    }

    public boolean isOverwriteExportFile() {
        return m_overwriteExportFile;
    }

    public static SiteExportJobParam deserializeInput(final ObjectMapper objectMapper, String serialized) {
        // These IllegalArgumentExceptions are thrown outside the try block, so they reach the
        // caller unwrapped.
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        try {
            // Any exception from the mapper, checked or not, is caught below and rethrown as a
            // RuntimeException with the original as its cause.
            return objectMapper.readValue(serialized, SiteExportJobParam.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder {
        private SiteExportJobParam m_target = new SiteExportJobParam();

        /**
         * Copies every field. The StorageParams reference is shared, so the copy and the source
         * point to the same storage object.
         */
        public Builder copyOf(SiteExportJobParam other) {
            this.m_target.m_node = other.m_node;
            this.m_target.m_exportName = other.m_exportName;
            this.m_target.m_siteUrl = other.m_siteUrl;
            this.m_target.m_productName = other.m_productName;
            this.m_target.m_overwriteExportFile = other.m_overwriteExportFile;
            this.m_target.m_storageParams = other.m_storageParams;
            this.m_target.m_encryptionKeyFilePath = other.m_encryptionKeyFilePath;
            return this;
        }

        public Builder withNode(String arg) {
            this.m_target.m_node = arg;
            return this;
        }

        public Builder withExportName(String exportName) {
            this.m_target.m_exportName = exportName;
            return this;
        }

        public Builder withSiteUrl(String siteUrl) {
            this.m_target.m_siteUrl = siteUrl;
            return this;
        }

        public Builder withProductName(String productName) {
            this.m_target.m_productName = productName;
            return this;
        }

        /**
         * Takes a primitive boolean, so the value it stores is never null.
         */
        public Builder withOverwriteExportFile(boolean overwrite) {
            this.m_target.m_overwriteExportFile = overwrite;
            return this;
        }

        public Builder withStorageParams(StorageParams storageParams) {
            this.m_target.m_storageParams = storageParams;
            return this;
        }

        public Builder withEncryptionKeyFilePath(String encryptionKeyFilePath) {
            this.m_target.m_encryptionKeyFilePath = encryptionKeyFilePath;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy. Any with call made after build changes
         * the returned object.
         */
        public SiteExportJobParam build() {
            return m_target;
        }
    }
}
