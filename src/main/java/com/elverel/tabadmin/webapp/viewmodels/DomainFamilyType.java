package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the family of domain the user is in.
 * Possible values for this include local, activedirectory and external
 */
@XmlType(name = "domainFamilyType")
@XmlEnum
public enum DomainFamilyType
{
    /**
     * JAXB writes these constant names literally in XML, so they have to keep their lowercase
     * spelling.
     */
    local,
    activedirectory,
    external,
}
