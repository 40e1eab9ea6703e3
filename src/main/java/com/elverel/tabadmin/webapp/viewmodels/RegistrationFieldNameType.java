package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * TSM's model for the field names in a TabAdmin registration 
 * request or response
 * 
 */
@XmlType(name = "registrationFieldNameType")
@XmlEnum
public enum RegistrationFieldNameType
{
    /**
     * The constant names are written into the XML exactly as they are, so renaming one changes the
     * wire format and will reject any older payload that uses the old name.
     */
    first_name,
    last_name,
    email,
    company,
    title,
    department,
    industry,
    phone,
    city,
    state,
    zip,
    country,
    eula;

}
