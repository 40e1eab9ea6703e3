/*
 * Lists the two supported operating systems, mapped to XML by constant name.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "operatingSystemType")
@XmlEnum
public enum OperatingSystemType {

    Windows, Linux;
}
