/*
 * Lists the fixed outcome codes that `SGStatusType` carries in its code property; JAXB writes each
 * constant as its name string.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum SGStatusCodeType {
    /**
     * OK
     */
    OK,
    /**
     * ERROR
     */
    ERROR,
    /**
     * NO_RESPONSE
     */
    NO_RESPONSE,
    /**
     * WRONG_CONFIG
     */
    WRONG_CONFIG,
    /**
     * WRONG_VERSION
     */
    WRONG_VERSION
}
