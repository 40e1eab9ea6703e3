/*
 * Describes one backup archive for XML and JSON output, with fluent setters that return this for
 * chaining. Property names come from the accessors, not the fields, so created is exposed as
 * createdDate and the build version as serverBuildVersion.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "backupArchiveType")
public class BackupArchiveType {
    /**
     * The id is stored as a primitive int behind Integer accessors. getId never returns null and
     * gives 0 when unset, and setId(null) throws NullPointerException on unboxing.
     */
    private int m_id;
    private String m_description;
    private Date m_created;
    /**
     * Primitive long, so an unset size is reported as 0.
     */
    private long m_archiveSize;
    private String m_node;
    private Date m_lastRestored;
    private String m_buildVersion;
    private GenerateBackupJobParam.Origin m_origin;

    @XmlAttribute
    public Integer getId() {
        return m_id;
    }

    public BackupArchiveType setId(Integer id) {
        m_id = id;
        return this;
    }

    @XmlAttribute
    public String getDescription() {
        return m_description;
    }

    public BackupArchiveType setDescription(String description) {
        m_description = description;
        return this;
    }

    @XmlAttribute
    public Date getCreatedDate() {
        return m_created;
    }

    public BackupArchiveType setCreatedDate(Date created) {
        m_created = created;
        return this;
    }

    @XmlAttribute
    public long getArchiveSize() {
        return m_archiveSize;
    }

    public BackupArchiveType setArchiveSize(long size) {
        m_archiveSize = size;
        return this;
    }

    @XmlAttribute
    public String getNode() {
        return m_node;
    }

    public BackupArchiveType setNode(String node) {
        m_node = node;
        return this;
    }

    @XmlAttribute
    public Date getLastRestored() {
        return m_lastRestored;
    }

    public BackupArchiveType setLastRestored(Date lastRestored) {
        m_lastRestored = lastRestored;
        return this;
    }

    @XmlAttribute
    public String getServerBuildVersion() {
        return m_buildVersion;
    }

    public BackupArchiveType setServerBuildVersion(String buildVersion) {
        m_buildVersion = buildVersion;
        return this;
    }

    /**
     * Reuses the Origin type nested in GenerateBackupJobParam, so archive listings and backup job
     * parameters share one set of origin values.
     */
    @XmlAttribute
    public GenerateBackupJobParam.Origin getOrigin() {
        return m_origin;
    }

    public BackupArchiveType setOrigin(GenerateBackupJobParam.Origin origin) {
        m_origin = origin;
        return this;
    }
}
