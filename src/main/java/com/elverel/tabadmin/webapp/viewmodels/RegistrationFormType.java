package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * TSM's model for the form type in a TabAdmin registration 
 * request or response
 * 
 */
@XmlType(name = "registrationFormType")
@XmlEnum
public enum RegistrationFormType
{

    /**
     * As with the field names, these constants go onto the wire by their exact names.
     */
    NONE,
    EMAIL,
    SHORT,
    SHORTLOC,
    STANDARD,
    NOADDRESS,
    REALLYLONG,
    EULA;
}
