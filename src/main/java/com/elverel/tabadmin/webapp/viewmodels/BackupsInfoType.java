/*
 * Holds backup archive entries in a list that is created on first access and written by JAXB as
 * repeated "archive" elements. addArchives goes through the getter, so the list exists before
 * anything is added.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "backupsInfoType" )
public class BackupsInfoType
{
    @XmlElement( name = "archive" )
    public List<BackupArchiveType> getArchives()
    {
        if ( m_archives == null )
            m_archives = new ArrayList<BackupArchiveType>();
        return m_archives;
    }

    /**
     * Appends the arguments in order, keeps duplicates and returns this for chaining.
     */
    public BackupsInfoType addArchives( BackupArchiveType ... archives )
    {
        getArchives().addAll( Arrays.asList( archives ) );
        return this;
    }

    private List<BackupArchiveType> m_archives;
}
