/*
 * Carries one key as a Base64 string that Bean Validation requires to be present and in the exact
 * 44-character form the pattern demands.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "remoteStorageEncryptionInfo")
@JsonTypeName("remoteStorageEncryptionInfo")
public class RemoteStorageEncryptionInfoType
{
    private String m_key;

    /**
     * The pattern accepts only canonical padded Base64 of 32 bytes: 42 alphabet characters, a 43rd
     * limited to those whose low two bits are zero, then exactly one '='. Anything else, such as a
     * 45-character string, fails validation.
     */
    @XmlAttribute
    @NotNull
    @Pattern(regexp = "^[A-Za-z0-9+/]{42}[AEIMQUYcgkosw048]=$")
    public String getKey()
    {
        return m_key;
    }

    public RemoteStorageEncryptionInfoType setKey(String value)
    {
        m_key = value;
        return this;
    }
}
