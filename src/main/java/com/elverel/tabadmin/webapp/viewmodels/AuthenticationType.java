/*
 * Name and password pair, serialized under the type name authenticationType. The setters return
 * this so both values can be set in one chained expression.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "authenticationType")
@JsonTypeName("authenticationType")
public class AuthenticationType {
    private String m_name;
    private String m_password;

    /**
     * The name is required by bean validation, while a null password passes.
     */
    @XmlAttribute
    @NotNull
    public String getName() {
        return m_name;
    }

    public AuthenticationType setName(String value) {
        m_name = value;
        return this;
    }

    @XmlAttribute
    public String getPassword() {
        return m_password;
    }

    public AuthenticationType setPassword(String value) {
        m_password = value;
        return this;
    }

}
