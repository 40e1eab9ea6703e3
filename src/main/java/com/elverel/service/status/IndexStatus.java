package com.elverel.service.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

/**
 * Represents the index status json.
 */
@JsonDeserialize(builder = IndexStatus.Builder.class)
public final class IndexStatus
{
    /**
     * Possible outcomes of one index check, as reported in the index status JSON.
     */
    public enum IndexCheckResult
    {
        CLEAN, INDEX_MISSING, ERROR, UNCLEAN
    }

    /**
     * Every field except name and result may remain at its default; booleans default to false and
     * counts to 0.
     */
    private String           m_name;
    private String           m_workingDirectory;
    private IndexCheckResult m_result;
    private boolean          m_toolOutOfDate;
    private boolean          m_cantOpenSegments;
    private boolean          m_missingSegments;
    private boolean          m_missingSegmentVersion;
    private boolean          m_validCounter;
    private int              m_numSegments;
    private int              m_numBadSegments;
    private String           m_message;

    /**
     * Returns the name of the index, e.g., site_id.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Returns the path of the working directory.
     */
    public String getWorkingDirectory()
    {
        return m_workingDirectory;
    }

    /**
     * Returns result of check.
     *
     * <p> Valid values are defined in {@link IndexCheckResult}.
     */
    public IndexCheckResult getResult()
    {
        return m_result;
    }

    /**
     * Returns if checker is older than index format.
     */
    public boolean getToolOutOfDate()
    {
        return m_toolOutOfDate;
    }

    /**
     * Returns if index segments can't be opened.
     */
    public boolean getCantOpenSegments()
    {
        return m_cantOpenSegments;
    }

    /**
     * Returns if index is missing segments.
     */
    public boolean getMissingSegments()
    {
        return m_missingSegments;
    }

    /**
     * Returns if index has missing segment version.
     */
    public boolean getMissingSegmentVersion()
    {
        return m_missingSegmentVersion;
    }

    /**
     * Returns if index version counter is valid, e.g. index is not corrupted.
     */
    public boolean getValidCounter()
    {
        return m_validCounter;
    }

    /**
     * Returns number of segments.
     */
    public int getNumSegments()
    {
        return m_numSegments;
    }

    /**
     * Returns number of bad segment files.
     */
    public int getNumBadSegments()
    {
        return m_numBadSegments;
    }

    /**
     * Returns the message output of the check.
     */
    public String getMessage()
    {
        return m_message;
    }
    
    public static Builder builder() 
    {
        return new Builder();
    }
    
    static class Builder
    {
        /**
         * build() returns this same instance, so calling a with* method after build() changes the
         * object already returned.
         */
        private final IndexStatus m_indexStatus = new IndexStatus();

        public Builder withName(String name)
        {
            m_indexStatus.m_name = name;
            return this;
        }

        public Builder withWorkingDirectory(String workingDir)
        {
            m_indexStatus.m_workingDirectory = workingDir;
            return this;
        }

        public Builder withResult(IndexCheckResult result)
        {
            m_indexStatus.m_result = result;
            return this;
        }

        public Builder withToolOutOfDate(boolean toolOutOfDate)
        {
            m_indexStatus.m_toolOutOfDate = toolOutOfDate;
            return this;
        }

        public Builder withCantOpenSegments(boolean cantOpenSegments)
        {
            m_indexStatus.m_cantOpenSegments = cantOpenSegments;
            return this;
        }

        public Builder withMissingSegments(boolean missingSegments)
        {
            m_indexStatus.m_missingSegments = missingSegments;
            return this;
        }

        public Builder withMissingSegmentVersion(boolean missingSegmentVersion)
        {
            m_indexStatus.m_missingSegmentVersion = missingSegmentVersion;
            return this;
        }

        public Builder withValidCounter(boolean validCounter)
        {
            m_indexStatus.m_validCounter = validCounter;
            return this;
        }

        public Builder withNumSegments(int numSegments)
        {
            m_indexStatus.m_numSegments = numSegments;
            return this;
        }

        public Builder withNumBadSegments(int numBadSegments)
        {
            m_indexStatus.m_numBadSegments = numBadSegments;
            return this;
        }

        public Builder withMessage(String message)
        {
            m_indexStatus.m_message = message;
            return this;
        }

        /**
         * Only name and result are required; a missing one throws NullPointerException during
         * deserialization.
         */
        public IndexStatus build()
        {
            // Checked here rather than in the setters, so the fields may be set in any order.
            Preconditions.checkNotNull(m_indexStatus.m_name);
            Preconditions.checkNotNull(m_indexStatus.m_result);
            return m_indexStatus;
        }
    }
}
