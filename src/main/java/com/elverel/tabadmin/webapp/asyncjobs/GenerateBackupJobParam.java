/*
 * Holds the options of a backup job and moves them to and from JSON. Instances are filled through
 * the nested Builder, which Jackson also uses when reading. For a value to survive a round trip
 * through serialize and deserializeInput, each with-method name must match a property name
 * produced by the getters. Properties are written in alphabetical order.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class wraps generate backup related arguments.
 */
@JsonDeserialize(builder = GenerateBackupJobParam.Builder.class)
@JsonPropertyOrder(alphabetic = true)
public class GenerateBackupJobParam {

    /**
     * Where a backup request came from; Jackson writes and reads it by constant name.
     */
    @XmlType(name = "backupOriginType")
    @XmlEnum
    public static enum Origin {
        WEB,
        COMMAND_LINE,
        UPGRADE,
        OTHER
    };

    private boolean m_skipVerification;
    private String m_description;
    private String m_node;
    private Origin m_origin;
    private String m_writePath;
    private boolean m_overrideDiskSpaceCheck;
    private boolean m_singleNode;
    private boolean m_postgresOnly;
    private boolean m_skipCompression;
    private boolean m_forSnapshotBackup;
    private boolean m_forSnapshotBackupWithPg;
    private String m_snapshotMetadataPath;
    private boolean m_multithreaded;

    public String getDescription() {
        return m_description;
    }

    public String getNode() {
        return m_node;
    }

    public Origin getOrigin() {
        return m_origin;
    }

    public boolean isSkipVerification() {
        return m_skipVerification;
    }

    public String getWritePath() {
        return m_writePath;
    }

    public boolean isOverrideDiskSpaceCheck() {
        return m_overrideDiskSpaceCheck;
    }

    public boolean isSingleNode() {
        return m_singleNode;
    }

    public boolean isPostgresOnly() {
        return m_postgresOnly;
    }

    public boolean isSkipCompression() {
        return m_skipCompression;
    }

    public boolean isMultithreaded() {
        return m_multithreaded;
    }

    public boolean isForSnapshotBackup() {
        return m_forSnapshotBackup;
    }

    public boolean isForSnapshotBackupWithPg() {
        return m_forSnapshotBackupWithPg;
    }

    public String getSnapshotMetadataPath() {
        return m_snapshotMetadataPath;
    }

    /**
     * Rejects a null or empty string with IllegalArgumentException before parsing. A fresh mapper
     * is built on every call, and it ignores JSON keys that match no property. Because the class
     * names Builder as its deserializer, readValue starts from a new Builder and calls the
     * matching with-method for each JSON key. Malformed JSON makes readValue throw, and that
     * exception reaches the caller.
     */
    public static GenerateBackupJobParam deserializeInput(String asyncJobArgumentsString) throws Exception {
        Preconditions.checkArgument(asyncJobArgumentsString != null);
        Preconditions.checkArgument(!asyncJobArgumentsString.isEmpty());

        final ObjectMapper objectMapper = new ObjectMapper();
        // Tolerate unknown properties.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return objectMapper.readValue(asyncJobArgumentsString, GenerateBackupJobParam.class);
    }

    /**
     * Uses the caller's mapper, so its settings decide the output. The getters supply the property
     * names, for example isSkipVerification yields "skipVerification", which is the name the
     * Builder's withSkipVerification reads back.
     */
    public String serialize(ObjectMapper objectMapper) throws Exception {
        return objectMapper.writeValueAsString(this);
    }

    /**
     * HashCodeBuilder needs a non-zero odd seed and multiplier, here 19 and 37. The fields
     * appended here are the same ones compared in equals, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(19, 37).
                append(m_skipVerification).
                append(m_description).
                append(m_node).
                append(m_origin).
                append(m_writePath).
                append(m_overrideDiskSpaceCheck).
                append(m_postgresOnly).
                append(m_skipCompression).
                append(m_multithreaded).
                append(m_forSnapshotBackup).
                toHashCode();
    }

    /**
     * The instanceof test also returns false for null. Strings and the origin are compared with
     * equals and booleans by value, with the other side read through its getters.
     */
    @Override
    public boolean equals(Object o) {
        if ((o instanceof GenerateBackupJobParam) == false) {
            return false;
        }

        if (o == this) {
            return true;
        }

        final GenerateBackupJobParam other = (GenerateBackupJobParam) o;

        return new EqualsBuilder().
                append(m_skipVerification, other.isSkipVerification()).
                append(m_description, other.getDescription()).
                append(m_node, other.getNode()).
                append(m_origin, other.getOrigin()).
                append(m_writePath, other.getWritePath()).
                append(m_overrideDiskSpaceCheck, other.isOverrideDiskSpaceCheck()).
                append(m_postgresOnly, other.isPostgresOnly()).
                append(m_skipCompression, other.isSkipCompression()).
                append(m_multithreaded, other.isMultithreaded()).
                append(m_forSnapshotBackup, other.isForSnapshotBackup()).
                isEquals();
    }

    /**
     * Fills one target instance in place. Each with-method sets one field and returns the builder,
     * so calls chain.
     */
    public static class Builder {
        /**
         * Created together with the builder, so any field not set keeps its Java default: false
         * for flags and null for strings and the origin.
         */
        private GenerateBackupJobParam m_target = new GenerateBackupJobParam();

        /**
         * Copies every field of p, overwriting anything set earlier on this builder; a null p
         * throws NullPointerException. Later with-calls can then change single fields of the copy.
         */
        public Builder copyOf(GenerateBackupJobParam p) {
            m_target.m_skipVerification = p.m_skipVerification;
            m_target.m_description = p.m_description;
            m_target.m_node = p.m_node;
            m_target.m_origin = p.m_origin;
            m_target.m_writePath = p.m_writePath;
            m_target.m_overrideDiskSpaceCheck = p.m_overrideDiskSpaceCheck;
            m_target.m_singleNode = p.m_singleNode;
            m_target.m_postgresOnly = p.m_postgresOnly;
            m_target.m_skipCompression = p.m_skipCompression;
            m_target.m_multithreaded = p.m_multithreaded;
            m_target.m_forSnapshotBackup = p.m_forSnapshotBackup;
            m_target.m_forSnapshotBackupWithPg = p.m_forSnapshotBackupWithPg;
            m_target.m_snapshotMetadataPath = p.m_snapshotMetadataPath;
            return this;
        }

        public Builder withDescription(String description) {
            m_target.m_description = description;
            return this;
        }

        public Builder withNode(String arg) {
            m_target.m_node = arg;
            return this;
        }

        public Builder withOrigin(Origin arg) {
            m_target.m_origin = arg;
            return this;
        }

        public Builder withSkipVerification(boolean arg) {
            m_target.m_skipVerification = arg;
            return this;
        }

        public Builder withWritePath(String arg) {
            m_target.m_writePath = arg;
            return this;
        }

        public Builder withOverrideDiskSpaceCheck(boolean arg) {
            m_target.m_overrideDiskSpaceCheck = arg;
            return this;
        }

        public Builder withSingleNode(boolean arg) {
            m_target.m_singleNode = arg;
            return this;
        }

        public Builder withPostgresOnly(boolean arg) {
            m_target.m_postgresOnly = arg;
            return this;
        }

        public Builder withSkipCompression(boolean arg) {
            m_target.m_skipCompression = arg;
            return this;
        }

        public Builder withMultithreaded(boolean multithreaded) {
            m_target.m_multithreaded = multithreaded;
            return this;
        }

        public Builder withForSnapshotBackup(boolean arg) {
            m_target.m_forSnapshotBackup = arg;
            return this;
        }

        public Builder withForSnapshotBackupWithPg(boolean arg) {
            m_target.m_forSnapshotBackupWithPg = arg;
            return this;
        }

        public Builder withSnapshotMetadataPath(String arg) {
            m_target.m_snapshotMetadataPath = arg;
            return this;
        }

        /**
         * Returns the instance being filled, not a copy, so a with-call made on this builder after
         * build also changes the returned object.
         */
        public GenerateBackupJobParam build() {
            return m_target;
        }
    }
}
