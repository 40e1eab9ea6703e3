/*
 * Represents a site export archive: the shared archive fields plus the exported site's URL and its
 * export file name. Instances are built through the nested Builder, whose methods write straight
 * into the archive under construction and return the builder so calls can be chained. The builder
 * can fill the archive from export job parameters, copy it from another archive, or set either
 * field alone.
 */
package com.elverel.tabadmin.siteimportexport;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.elverel.tabadmin.archives.AbstractArchive;
import com.elverel.tabadmin.webapp.asyncjobs.SiteExportJobParam;

/**
 * Jackson builds this class through its Builder rather than through a constructor or setters.
 */
@JsonDeserialize(builder = SiteExportArchive.Builder.class)
public final class SiteExportArchive extends AbstractArchive {
    private String m_siteUrl;
    private String m_exportFileName;

    public String getSiteUrl() {
        return m_siteUrl;
    }

    public String getExportFileName() {
        return m_exportFileName;
    }

    public static final class Builder extends AbstractArchive.ABuilder<SiteExportArchive, SiteExportArchive.Builder> {

        @Override
        protected SiteExportArchive getObject() {
            // A fresh, empty archive that the builder methods fill in.
            return new SiteExportArchive();
        }

        @Override
        protected SiteExportArchive.Builder getBuilder() {
            // Returning this builder, typed as the subclass, lets chained calls keep access to the
            // methods declared here.
            return this;
        }

        /**
         * Copies the inherited archive fields, the site URL and the export file name.
         */
        public SiteExportArchive.Builder copyOf(SiteExportArchive siteExportArchive) {
            // Every field is overwritten from the source, nulls included, so values set earlier on
            // this builder are lost.
            m_target.m_creationTimestamp = siteExportArchive.m_creationTimestamp;
            m_target.m_node = siteExportArchive.m_node;
            m_target.m_description = siteExportArchive.m_description;
            m_target.m_path = siteExportArchive.m_path;
            m_target.m_sizeInBytes = siteExportArchive.m_sizeInBytes;
            m_target.m_status = siteExportArchive.m_status;
            m_target.m_siteUrl = siteExportArchive.m_siteUrl;
            m_target.m_exportFileName = siteExportArchive.m_exportFileName;
            return this;
        }

        /**
         * Node, path, size, status and timestamp are left untouched, and a later withSiteUrl or
         * withExportFileName call replaces the value set here.
         */
        public SiteExportArchive.Builder withJobParams(SiteExportJobParam siteExportJobParam) {
            // The export name serves as both the description and the export file name.
            m_target.m_description = siteExportJobParam.getExportName();
            m_target.m_siteUrl = siteExportJobParam.getSiteUrl();
            m_target.m_exportFileName = siteExportJobParam.getExportName();
            return this;
        }

        public SiteExportArchive.Builder withSiteUrl(String siteUrl) {
            m_target.m_siteUrl = siteUrl;
            return this;
        }

        public SiteExportArchive.Builder withExportFileName(String exportFileName) {
            m_target.m_exportFileName = exportFileName;
            return this;
        }
    }
}
