/*
 * Holds one gateway's id, host, port and protocol as a value object that binds to XML through its
 * annotated getters and to JSON through the annotated constructor. The four name constants at the
 * bottom feed the JSON property order, the constructor's property names and the toString keys, so
 * changing one constant changes that name in all three places. equals and hashCode both use all
 * four fields, so instances with the same values match in hash-based collections.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "standaloneGateway")
@JsonPropertyOrder({
    StandaloneGatewayType.ID,
    StandaloneGatewayType.HOST,
    StandaloneGatewayType.PORT,
    StandaloneGatewayType.PROTOCOL
})
public class StandaloneGatewayType {

    private String m_id;
    private String m_host;
    private Integer m_port;
    private String m_protocol;

    // JAXB needs a no-argument constructor; this one delegates with all four fields null, to be
    // filled by the fluent setters afterwards.
    public StandaloneGatewayType() {
        this(null, null, null, null);
    }

    // Every property is marked required, so Jackson rejects a JSON object that omits any of the
    // four, e.g. one with no "port".
    @JsonCreator
    public StandaloneGatewayType(
            @JsonProperty(value = ID, required = true) String id,
            @JsonProperty(value = HOST, required = true) String host,
            @JsonProperty(value = PORT, required = true) Integer port,
            @JsonProperty(value = PROTOCOL, required = true) String protocol
    ) {
        m_id = id;
        m_host = host;
        m_port = port;
        m_protocol = protocol;
    }

    @XmlElement
    public String getId() {
        return m_id;
    }

    // Setters return this so calls can be chained, as in new
    // StandaloneGatewayType().setId("g1").setPort(8080).
    public StandaloneGatewayType setId(String id) {
        m_id = id;
        return this;
    }

    @XmlElement
    public String getHost() {
        return m_host;
    }

    public StandaloneGatewayType setHost(String host) {
        m_host = host;
        return this;
    }

    @XmlElement
    public Integer getPort() {
        return m_port;
    }

    public StandaloneGatewayType setPort(Integer port) {
        m_port = port;
        return this;
    }

    @XmlElement
    public String getProtocol() {
        return m_protocol;
    }

    public StandaloneGatewayType setProtocol(String protocol) {
        m_protocol = protocol;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof, unlike getClass, also accepts subclasses; a null argument fails this test
        // and returns false.
        if (!(obj instanceof StandaloneGatewayType)) {
            return false;
        }
        StandaloneGatewayType inst = (StandaloneGatewayType) obj;
        return Objects.equals(getId(), inst.getId())
            && Objects.equals(getHost(), inst.getHost())
            && Objects.equals(getPort(), inst.getPort())
            && Objects.equals(getProtocol(), inst.getProtocol());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getHost(), getPort(), getProtocol());
    }

    @Override
    public String toString() {
        // JSON style renders roughly as {"id":"g1","host":"h1","port":443,"protocol":"https"},
        // with unset fields shown as null.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append(ID, m_id)
                .append(HOST, m_host)
                .append(PORT, m_port)
                .append(PROTOCOL, m_protocol)
                .toString();
    }

    // These are compile-time constants, so the annotations above may use them even though they are
    // declared last.
    static final String ID = "id";
    static final String HOST = "host";
    static final String PORT = "port";
    static final String PROTOCOL = "protocol";
}
