/*
 * Lists the repository SSL modes, each paired with a text form. Text is converted back into a
 * constant through a lookup map that is built once when the enum loads.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "repositorySSLStateType")
@XmlEnum
public enum RepositorySSLStateType
{
    Disabled("false"),
    AllEnabled("true"),
    InternalOnly("internal-only");

    /**
     * Guava's uniqueIndex throws if two constants share a friendly name, so every friendly name
     * must stay distinct. The map can be built here because the constants are created before this
     * static field is initialized.
     */
    private static final Map<String, RepositorySSLStateType> FRIENDLYNAME_MAP = Maps
            .uniqueIndex(Arrays.asList(RepositorySSLStateType.values()), RepositorySSLStateType::getFriendlyName);

    private final String m_friendlyName;

    private RepositorySSLStateType(final String friendlyName)
    {
        m_friendlyName = friendlyName;
    }

    public String getFriendlyName()
    {
        return m_friendlyName;
    }

    public static RepositorySSLStateType fromFriendlyName(final String friendlyName)
    {
        // Lookup is exact and case-sensitive. "internal-only" gives InternalOnly, while "TRUE" or
        // any other unlisted text throws IllegalArgumentException with the input quoted in the
        // message.
        if (FRIENDLYNAME_MAP.containsKey(friendlyName))
        {
            return FRIENDLYNAME_MAP.get(friendlyName);
        }
        throw new IllegalArgumentException(
                "Friendly name '" + friendlyName + "' does not map to a value of RepositorySSLStateType");
    }
}
