/*
 * A backup archive that adds the last restore time, an origin from the backup job parameters and a
 * build version to the shared archive fields. Jackson deserializes it through its builder, which
 * can start from a copy of another backup or from job parameters and then set single fields.
 */
package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.elverel.tabadmin.archives.AbstractArchive;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;

import java.time.Instant;

/**
 * Encapsulates information about a backup archive.
 */
@JsonDeserialize(builder = BackupArchive.Builder.class)
public final class BackupArchive extends AbstractArchive {
    private Instant m_lastRestoredTimestamp;
    private GenerateBackupJobParam.Origin m_origin;
    private String m_buildVersion;

    public GenerateBackupJobParam.Origin getOrigin() {
        return m_origin;
    }

    public Instant getLastRestoredTimestamp() {
        return m_lastRestoredTimestamp;
    }

    public String getBuildVersion() {
        return m_buildVersion;
    }

    public static class Builder extends ABuilder<BackupArchive, Builder> {

        @Override
        protected BackupArchive getObject() {
            return new BackupArchive();
        }

        @Override
        protected Builder getBuilder() {
            return this;
        }

        /**
         * Copies all nine fields of other, both base and backup-specific, into the new archive, so
         * later with* calls change only the copy and leave other as it was.
         */
        public Builder copyOf(BackupArchive other) {
            m_target.m_buildVersion = other.m_buildVersion;
            m_target.m_creationTimestamp = other.m_creationTimestamp;
            m_target.m_description = other.m_description;
            m_target.m_lastRestoredTimestamp = other.m_lastRestoredTimestamp;
            m_target.m_node = other.m_node;
            m_target.m_origin = other.m_origin;
            m_target.m_path = other.m_path;
            m_target.m_sizeInBytes = other.m_sizeInBytes;
            m_target.m_status = other.m_status;

            return this;
        }

        /**
         * Takes the node, description and origin from the job parameters and overwrites any values
         * set earlier; path, status, timestamps, size and build version stay unchanged.
         */
        public Builder withJobParams(GenerateBackupJobParam params) {
            m_target.m_node = params.getNode();
            m_target.m_description = params.getDescription();
            m_target.m_origin = params.getOrigin();
            return this;
        }

        public Builder withLastRestoredTimestamp(Instant timestamp) {
            m_target.m_lastRestoredTimestamp = timestamp;
            return this;
        }

        public Builder withBuildVersion(String version) {
            m_target.m_buildVersion = version;
            return this;
        }

        public Builder withOrigin(GenerateBackupJobParam.Origin origin) {
            m_target.m_origin = origin;
            return this;
        }
    }
}
