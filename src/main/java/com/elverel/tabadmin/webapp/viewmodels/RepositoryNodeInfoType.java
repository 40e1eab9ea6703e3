/*
 * Describes one repository node by host name, port and a state string, each mapped to an XML
 * attribute.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "repositoryNodeInfoType")
public class RepositoryNodeInfoType
{
    private String m_hostName;
    private int m_port;
    private String m_nodeState;

    public RepositoryNodeInfoType(String hostName, int port, String nodeState)
    {
        m_hostName = hostName;
        m_port = port;
        m_nodeState = nodeState;
    }

    /**
     * This no-argument constructor lets JAXB and similar frameworks create an empty instance and
     * fill it through the setters.
     */
    public RepositoryNodeInfoType()
    {

    }

    @XmlAttribute
    public String getHostName()
    {
        return m_hostName;
    }

    public void setHostName(String hostName)
    {
        m_hostName = hostName;
    }

    /**
     * Validation accepts ports 1 to 65535. An instance built with the no-argument constructor and
     * never given a port keeps 0, so it fails validation.
     */
    @XmlAttribute
    @Min(1)
    @Max(65535)
    public int getPort()
    {
        return m_port;
    }

    public void setPort(int port)
    {
        m_port = port;
    }

    @XmlAttribute
    public String getNodeState()
    {
        return m_nodeState;
    }

    public void setNodeState(String nodeState)
    {
        m_nodeState = nodeState;
    }
}
