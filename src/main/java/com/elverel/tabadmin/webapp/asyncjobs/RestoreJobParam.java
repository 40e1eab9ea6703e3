/*
 * Holds the options for a restore job in an object whose fields are set only through its nested
 * Builder. Jackson reads JSON through that builder and writes JSON through the getters, where
 * @JsonGetter gives non-bean accessor names their property names. deserializeInput parses a JSON
 * string and then requires a tsbak path unless the restore is postgres-only, and serialize turns
 * the object back into JSON. The enums pair named choices with the boolean values the fields
 * store.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Under Jackson's default builder conventions, each JSON property goes to the matching withX
 * method and the object is finished by build. For example, "noConfig" is set through withNoConfig,
 * so renaming a with method changes which JSON name is accepted.
 */
@JsonDeserialize(builder = RestoreJobParam.Builder.class)
public class RestoreJobParam {

    private boolean m_noConfig;
    private boolean m_noTopology;
    private boolean m_restart;
    private boolean m_uploaded;
    private boolean m_postgresOnly;
    private String m_tsbakPath;
    private String m_assetKeyPath;
    private String m_inputFilePath;
    /**
     * Boxed, so an absent backup id stays null instead of becoming 0.
     */
    private Integer m_backupId;
    private boolean m_skipIdentityStoreVerification;
    private boolean m_skipRebuildSearchIndex;
    private boolean m_noKeys;
    private boolean m_forSnapshotRestore;
    private boolean m_shouldRestorePg;
    private boolean m_overrideDiskSpaceCheck;

    /**
     * Maps WITH_CONFIG to a noConfig value of false and NO_CONFIG to true, matching the inverted
     * sense of the m_noConfig field.
     */
    @Deprecated
    public enum RestoreConfig {
        WITH_CONFIG(false),
        NO_CONFIG(true);

        private final boolean m_noConfig;

        RestoreConfig(final boolean noConfig) {
            m_noConfig = noConfig;
        }

        public boolean isNoConfig() {
            return m_noConfig;
        }
    }

    /**
     * Like RestoreConfig, the flag is inverted: WITH_TOPOLOGY stores noTopology false.
     */
    public enum RestoreTopology {
        WITH_TOPOLOGY(false),
        NO_TOPOLOGY(true);

        private final boolean m_noTopology;

        RestoreTopology(final boolean noTopology) {
            m_noTopology = noTopology;
        }

        public boolean isNoTopology() {
            return m_noTopology;
        }
    }

    /**
     * Unlike the other enums, the WITH value holds true here, because the flag is positive
     * (restart) rather than a "no" flag.
     */
    public enum RestoreRestart {
        WITH_RESTART(true),
        NO_RESTART(false);

        private final boolean m_restart;

        RestoreRestart(final boolean restart) {
            m_restart = restart;
        }

        public boolean isRestart() {
            return m_restart;
        }
    }

    /**
     * LOCAL_FILE maps to an uploaded value of false and UPLOAD_FILE to true.
     */
    public enum UploadFile {
        LOCAL_FILE(false),
        UPLOAD_FILE(true);

        private final boolean m_uploadFile;

        UploadFile(final boolean upload) {
            m_uploadFile = upload;
        }

        public boolean isUploadFile() {
            return m_uploadFile;
        }
    }

    public boolean isNoConfig() {
        return m_noConfig;
    }

    public boolean isNoTopology() {
        return m_noTopology;
    }

    public boolean isRestart() {
        return m_restart;
    }

    public boolean isUploaded() {
        return m_uploaded;
    }

    public boolean isPostgresOnly() {
        return m_postgresOnly;
    }

    /**
     * Serializes the raw string under "tsbakPath". The Path getter below is ignored so that the
     * two cannot both claim that name, and the builder reads the name back through withTsbakPath.
     */
    @JsonGetter("tsbakPath")
    public String getTsbakPathAsString() {
        return m_tsbakPath;
    }

    @JsonIgnore
    public Path getTsbakPath() {
        // Converts the string lazily on each call. A null string gives a null Path, and a string
        // that is not a valid path makes Paths.get throw InvalidPathException.
        return (m_tsbakPath == null) ? null : Paths.get(m_tsbakPath);
    }

    @JsonGetter("assetKeyPath")
    public String getAssetKeyPathAsString() {
        return m_assetKeyPath;
    }

    @JsonIgnore
    public Path getAssetKeyPath() {
        // Same null handling as getTsbakPath: a null string gives a null Path, and other strings
        // go through Paths.get.
        return (m_assetKeyPath == null) ? null : Paths.get(m_assetKeyPath);
    }

    public String getInputFilePath() {
        return m_inputFilePath;
    }

    public Integer getBackupId() {
        return m_backupId;
    }

    @JsonGetter("skipIdentityStoreVerification")
    public boolean skipIdentityStoreVerification() {
        return m_skipIdentityStoreVerification;
    }

    @JsonGetter("skipRebuildSearchIndex")
    public boolean skipRebuildSearchIndex() {
        return m_skipRebuildSearchIndex;
    }

    @JsonGetter("noKeys")
    public boolean noKeys() {
        return m_noKeys;
    }

    @JsonGetter("forSnapshotRestore")
    public boolean isForSnapshotRestore() {
        return m_forSnapshotRestore;
    }

    @JsonGetter("shouldRestorePg")
    public boolean shouldRestorePg() {
        return m_shouldRestorePg;
    }

    @JsonGetter("overrideDiskSpaceCheck")
    public boolean overrideDiskSpaceCheck() {
        return m_overrideDiskSpaceCheck;
    }

    /**
     * Input should be non null not empty JSON string representing {@code RestoreJobParam}
     *
     * @param objectMapper ObjectMapper Object Mapper to de-serialize the String.
     * @param serialized   String Serialized String to convert to {@code RestoreJobParam}
     * @return RestoreJobParam
     */
    public static RestoreJobParam deserializeInput(final ObjectMapper objectMapper, String serialized) throws Exception {
        // Both checks throw IllegalArgumentException before parsing, so a null or "" input never
        // reaches the mapper.
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        // Parse and mapping failures from Jackson propagate to the caller through the declared
        // throws Exception.
        final RestoreJobParam restoreJobParam = objectMapper.readValue(serialized, RestoreJobParam.class);

        // A postgres-only restore may omit the path; any other restore must carry one. For
        // example, {"postgresOnly":true} passes with a null path, while {} fails with "Uploaded
        // path missing". Builder.build itself performs no such check.
        if (!restoreJobParam.isPostgresOnly()) {
            Preconditions.checkArgument(restoreJobParam.getTsbakPath() != null, "Uploaded path missing");
        }
        return restoreJobParam;
    }

    public String serialize(final ObjectMapper objectMapper) throws Exception {
        return objectMapper.writeValueAsString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RestoreJobParam that = (RestoreJobParam) o;
        return checkParameterEquality(that);
    }

    private boolean checkParameterEquality(final RestoreJobParam that) {
        // Primitive flags are compared with ==. The nullable strings and backupId go through
        // Objects.equals, so two nulls count as equal.
        return m_noConfig == that.m_noConfig &&
                m_noTopology == that.m_noTopology &&
                m_restart == that.m_restart &&
                m_uploaded == that.m_uploaded &&
                m_postgresOnly == that.m_postgresOnly &&
                Objects.equals(m_tsbakPath, that.m_tsbakPath) &&
                Objects.equals(m_assetKeyPath, that.m_assetKeyPath) &&
                Objects.equals(m_inputFilePath, that.m_inputFilePath) &&
                Objects.equals(m_backupId, that.m_backupId) &&
                m_skipIdentityStoreVerification == that.m_skipIdentityStoreVerification &&
                m_skipRebuildSearchIndex == that.m_skipRebuildSearchIndex &&
                m_noKeys == that.m_noKeys &&
                m_forSnapshotRestore == that.m_forSnapshotRestore &&
                m_overrideDiskSpaceCheck == that.m_overrideDiskSpaceCheck;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that checkParameterEquality compares, so objects that are equal
        // produce the same hash.
        return Objects.hash(m_noConfig, m_noTopology, m_restart, m_uploaded, m_postgresOnly, m_tsbakPath, m_assetKeyPath, m_inputFilePath, m_backupId, m_skipIdentityStoreVerification, m_skipRebuildSearchIndex, m_noKeys, m_forSnapshotRestore, m_overrideDiskSpaceCheck);
    }

    public static class Builder {

        /**
         * The single instance under construction. Each with call mutates it directly.
         */
        private RestoreJobParam m_target;

        public Builder() {
            m_target = new RestoreJobParam();
        }

        /**
         * Copies all fifteen fields, so a caller can start from an existing parameter set and
         * override a few options. Strings and the Integer are shared by reference, which is
         * harmless because both types are immutable.
         */
        public Builder copyOf(final RestoreJobParam other) {
            m_target.m_inputFilePath = other.m_inputFilePath;
            m_target.m_backupId = other.m_backupId;
            m_target.m_noConfig = other.m_noConfig;
            m_target.m_noTopology = other.m_noTopology;
            m_target.m_restart = other.m_restart;
            m_target.m_tsbakPath = other.m_tsbakPath;
            m_target.m_uploaded = other.m_uploaded;
            m_target.m_postgresOnly = other.m_postgresOnly;
            m_target.m_skipIdentityStoreVerification = other.m_skipIdentityStoreVerification;
            m_target.m_assetKeyPath = other.m_assetKeyPath;
            m_target.m_skipRebuildSearchIndex = other.m_skipRebuildSearchIndex;
            m_target.m_noKeys = other.m_noKeys;
            m_target.m_forSnapshotRestore = other.m_forSnapshotRestore;
            m_target.m_shouldRestorePg = other.m_shouldRestorePg;
            m_target.m_overrideDiskSpaceCheck = other.m_overrideDiskSpaceCheck;
            return this;
        }

        public Builder withNoConfig(final Boolean noConfig) {
            // A null Boolean, whether from an explicit JSON null or a direct call, is stored as
            // false. This is the same result as leaving the property out.
            m_target.m_noConfig = noConfig != null ? noConfig : false;
            return this;
        }

        public Builder withNoTopology(final Boolean noTopology) {
            m_target.m_noTopology = noTopology != null ? noTopology : false;
            return this;
        }

        public Builder withRestart(final Boolean restart) {
            m_target.m_restart = restart != null ? restart : false;
            return this;
        }

        public Builder withUploaded(final Boolean uploaded) {
            m_target.m_uploaded = uploaded != null ? uploaded : false;
            return this;
        }

        public Builder withPostgresOnly(final Boolean postgresOnly) {
            m_target.m_postgresOnly = postgresOnly != null ? postgresOnly : false;
            return this;
        }

        public Builder withTsbakPath(final String tsbakPath) {
            // Stored as given, with no null or format check. Validation happens only in
            // deserializeInput.
            m_target.m_tsbakPath = tsbakPath;
            return this;
        }

        public Builder withAssetKeyPath(String assetKeyPath) {
            m_target.m_assetKeyPath = assetKeyPath;
            return this;
        }

        public Builder withInputFilePath(String inputFilePath) {
            m_target.m_inputFilePath = inputFilePath;
            return this;
        }

        public Builder withBackupId(final Integer backupId) {
            m_target.m_backupId = backupId;
            return this;
        }

        public Builder withSkipIdentityStoreVerification(final Boolean skipIs) {
            m_target.m_skipIdentityStoreVerification = skipIs != null ? skipIs : false;
            return this;
        }

        public Builder withSkipRebuildSearchIndex(final Boolean skipSearchIndex) {
            m_target.m_skipRebuildSearchIndex = skipSearchIndex != null ? skipSearchIndex : false;
            return this;
        }

        public Builder withNoKeys(final Boolean noKeys) {
            m_target.m_noKeys = noKeys != null ? noKeys : false;
            return this;
        }

        public Builder withForSnapshotRestore(final Boolean forSnapshotRestore) {
            m_target.m_forSnapshotRestore = forSnapshotRestore != null ? forSnapshotRestore : false;
            return this;
        }

        public Builder withShouldRestorePg(final Boolean shouldRestorePg) {
            m_target.m_shouldRestorePg = shouldRestorePg != null ? shouldRestorePg : false;
            return this;
        }

        public Builder withOverrideDiskSpaceCheck(final Boolean overrideDiskSpaceCheck) {
            m_target.m_overrideDiskSpaceCheck = overrideDiskSpaceCheck != null ? overrideDiskSpaceCheck : false;
            return this;
        }

        public RestoreJobParam build() {
            // Returns the builder's own instance rather than a copy, so further with calls on the
            // same builder change the object already returned.
            return m_target;
        }

    }
}
