package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * XML element representing settings for the gateway.
 */
@XmlType(name = "gatewaySettingsType")
@JsonTypeName( "gatewaySettingsType" )
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class GatewaySettingsType extends ConfigurationEntityDataType
{
    private List<String> m_trustedIPs;
    private List<String> m_trustedHosts;
    private Boolean m_firewallOpeningEnabled;
    private Integer m_port;

    public GatewaySettingsType()
    {
    }

    /**
     * Gets the value of the trustedIP property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    @XmlElement(name = "trustedIP", required = true)
    public List<String> getTrustedIPs()
    {
        // Created lazily so the getter never returns null. JAXB adds parsed entries through this
        // live list rather than through a setter, which is why no setter exists.
        if (m_trustedIPs == null) {
            m_trustedIPs = new ArrayList<String>();
        }
        return this.m_trustedIPs;
    }

    /**
     * Gets the value of the trustedHost property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     */
    @XmlElement(name = "trustedHost", required = true)
    public List<String> getTrustedHosts()
    {
        // Same lazy creation as for trusted IPs. An absent element yields an empty list, not null.
        if (m_trustedHosts == null) {
            m_trustedHosts = new ArrayList<String>();
        }
        return this.m_trustedHosts;
    }

    /**
     * Gets the value of the firewallOpeningEnabled property.
     *
     * @return possible object is {@link Boolean }
     */
    @XmlAttribute
    public Boolean isFirewallOpeningEnabled()
    {
        return m_firewallOpeningEnabled;
    }

    /**
     * Sets the value of the firewallOpeningEnabled property.
     *
     * @param value allowed object is {@link Boolean }
     */
    public GatewaySettingsType setFirewallOpeningEnabled(Boolean value)
    {
        this.m_firewallOpeningEnabled = value;
        return this;
    }

    /**
     * Gets the value of the port property.
     *
     * @return possible object is {@link Integer }
     */
    @XmlAttribute
    @XmlSchemaType(name = "unsignedShort")
    @Min(0)
    @Max(0xFFFF)
    public Integer getPort()
    {
        return m_port;
    }

    /**
     * Sets the value of the port property.
     *
     * @param value allowed object is {@link Integer }
     */
    public GatewaySettingsType setPort(Integer value)
    {
        this.m_port = value;
        return this;
    }
}
