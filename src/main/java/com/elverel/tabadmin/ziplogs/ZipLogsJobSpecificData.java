/*
 * A plain mutable bean holding a zip-logs job's integer id and a flag for external RDS, read and
 * written only through its getters and setters.
 */
package com.elverel.tabadmin.ziplogs;

public class ZipLogsJobSpecificData
{
    private int m_jobId;
    private boolean m_isExternalRdsEnabled;

    public int getJobId()
    {
        return m_jobId;
    }

    public void setJobId(int jobId)
    {
        this.m_jobId = jobId;
    }

    public boolean getIsExternalRdsEnabled()
    {
        return m_isExternalRdsEnabled;
    }

    public void setIsExternalRdsEnabled(boolean isExternalRdsEnabled)
    {
        this.m_isExternalRdsEnabled = isExternalRdsEnabled;
    }
}
