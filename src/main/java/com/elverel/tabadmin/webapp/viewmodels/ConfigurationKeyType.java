package com.elverel.tabadmin.webapp.viewmodels;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for configurationKeyType complex type.
 */
@XmlType(name = "configurationKeyType")
public class ConfigurationKeyType {
    /**
     * Upper bound in characters that the Size check on value enforces.
     */
    public static final int MAX_VALUE_LENGTH = 8192;

    private String m_key;
    private String m_value;

    /**
     * Gets the value of the key property.
     * 
     * possible object is {@link String }
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    @Pattern(regexp = "[a-zA-Z][a-zA-Z0-9._-]*", message="key_invalid_characters")
    @NotNull(message="key_blank")
    public String getKey() {
        return m_key;
    }

    /**
     * Sets the value of the key property.
     * 
     * allowed object is {@link String }
     */
    public ConfigurationKeyType setKey(String value) {
        m_key = value;
        return this;
    }
    
    /**
     * Gets the value of the value property.
     * 
     * possible object is {@link String }
     */
    @XmlAttribute
    @Size(max = MAX_VALUE_LENGTH, message="value_too_long")
    public String getValue() {
        return m_value;
    }

    /**
     * Sets the value of the value property.
     * 
     * allowed object is {@link String }
     */
    public ConfigurationKeyType setValue(String value) {
        m_value = value;
        return this;
    }
}
